/*
 * Builds a wearable list screen by inflating a layout into this LinearLayout and wiring up a list,
 * an empty-state text and spinner, a header icon and title, and a swipe-to-refresh container.
 * Callers push data through setListItems, which uses the list size to decide whether the empty
 * text and spinner show, and which ends any refresh in progress. The listIsEmpty and
 * emptyProgressVisible flags are shared by setListItems, setEmptyText and setEmptyProgressVisible,
 * so the empty-state views reflect whichever of these ran last. Ambient callbacks swap the
 * background to black and back to the theme color, and forward the event to the list.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.List;

@UserClass
public class ListActivityLayout extends LinearLayout implements AmbientView {

    public interface OnListLayoutRefreshedListener {
        void onSwipeRefreshed();
    }

    @FieldMetadata(field = 3664052096815300320L)
    private boolean emptyProgressVisible;
    @FieldMetadata(field = 367105491759738835L)
    private WearListView listView;
    @FieldMetadata(field = 1913649506049011109L)
    private TextView emptyTextView;
    @FieldMetadata(field = 2115312034435783932L)
    private ProgressBar emptyProgress;
    @FieldMetadata(field = 1925276361380133440L)
    private ImageView headerIcon;
    @FieldMetadata(field = 1950808766544071104L)
    private TextView headerText;
    @FieldMetadata(field = 393048780106421720L)
    private OnListLayoutRefreshedListener listener;
    /**
     * Starts true so the empty-state methods treat the list as empty before the first setListItems
     * call.
     */
    @FieldMetadata(field = -4708246367956727745L)
    private boolean listIsEmpty = true;
    @FieldMetadata(field = 545418456535370439L)
    private SwipeRefreshLayout listLayoutRefreshLayout;

    public ListActivityLayout(Context context) {
        super(context);
        init();
    }

    public ListActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @MethodMetadata(method = -1313476707704046215L)
    private void init() {
        // The inflated layout is added first because the findViewById lookups below search this
        // view's children. With no parent given to inflate, its size is set here to fill this
        // layout in both directions.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.list_layout, null),
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView = findViewById(R.id.listLayoutList);
        emptyTextView = findViewById(R.id.listLayoutEmptyText);
        emptyProgress = findViewById(R.id.listLayoutProgressBar);
        headerIcon = findViewById(R.id.listLayoutTopIcon);
        headerText = findViewById(R.id.listLayoutTopText);
        listLayoutRefreshLayout = findViewById(R.id.listLayoutRefreshLayout);
        listView.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onScroll(int i) {
            }

            @Override
            public void onAbsoluteScrollChange(int i) {
                // The header is only shown while the list is scrolled to the top
                setHeaderIconVisible(i <= 0);
                setHeaderTextVisible(i <= 0);
            }

            @Override
            public void onScrollStateChanged(int i) {

            }

            @Override
            public void onCentralPositionChanged(int i) {

            }
        });

        listLayoutRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a listener, the spinner is stopped at once so a swipe never leaves it
                // spinning. With a listener, it keeps spinning until setListItems calls
                // setRefreshing(false).
                if (listener != null) listener.onSwipeRefreshed();
                else listLayoutRefreshLayout.setRefreshing(false);
            }
        });

        // Uses the same overridable color that onExitAmbient restores, so a subclass's color
        // applies in both places.
        setBackgroundColor(getLayoutBackgroundColor());
    }

    public void setOnListLayoutRefreshedListener(OnListLayoutRefreshedListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        headerText.setText(title);
    }

    @MethodMetadata(method = -98905407479154440L)
    protected int getLayoutBackgroundColor() {
        return AndroidHelper.getThemeColor(this.getContext(), R.attr.app_theme_background);
    }

    public void setHeaderIcon(int icon) {
        headerIcon.setImageResource(icon);
    }

    public ActivityDrawer getDrawer() {
        // Casts the context, so this throws ClassCastException if the layout was created with a
        // context that is not a WearActivityBase.
        return ((WearActivityBase) getContext()).getDrawer();
    }

    @MethodMetadata(method = 4974847158957390600L)
    private void setHeaderTextVisible(boolean visible) {
        headerText.setVisibility(visible ? VISIBLE : GONE);
    }

    @MethodMetadata(method = 4909546505668986000L)
    private void setHeaderIconVisible(boolean visible) {
        headerIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setEmptyProgressVisible(boolean emptyProgressVisible) {
        this.emptyProgressVisible = emptyProgressVisible;
        // The spinner shows only while the list is empty and the flag is set. Calling this with
        // true before any items arrive shows it, but after a non-empty list it stays GONE until an
        // empty list is set.
        emptyProgress.setVisibility(listIsEmpty && this.emptyProgressVisible ? VISIBLE : GONE);
        // Clears any empty message so it does not appear alongside the spinner.
        if(emptyProgressVisible) emptyTextView.setText("");
    }

    public void setEmptyText(int textId) {
        emptyTextView.setText(textId);
        // The spinner goes, and the flag keeps it hidden on the next setListItems.
        emptyProgressVisible = false;
        emptyProgress.setVisibility(GONE);
        // The message shows only while the last list set was empty; a later setListItems
        // re-evaluates this.
        emptyTextView.setVisibility(listIsEmpty ? VISIBLE : GONE);
    }

    public void refreshList() {
        // Requires an adapter to be present; it rebinds the items already held rather than taking
        // new ones.
        listView.getListAdapter().notifyDataSetChanged();
    }

    public <T> void setListItems(List<T> list) {
        listView.setListItems(list);
        listIsEmpty = list.size() == 0;
        emptyTextView.setVisibility(listIsEmpty ? VISIBLE : GONE);
        emptyProgress.setVisibility(listIsEmpty && emptyProgressVisible ? VISIBLE : GONE);
        // Ends a refresh started by a swipe, so the refresh listener is expected to finish by
        // calling this method.
        listLayoutRefreshLayout.setRefreshing(false);
    }
    
    public void disableRefreshing() {
        // Blocks the swipe gesture, so onSwipeRefreshed is no longer triggered.
        listLayoutRefreshLayout.setEnabled(false);
    }

    public void setItem(int position) {
        // Negative positions are ignored, so a -1 meaning "no selection" leaves the scroll where
        // it is.
        if(position >= 0) listView.scrollToPosition(position);
    }

    public <T> void setOnItemClickListener(WearListView.OnItemClickListener<T> listener) {
        listView.setOnItemClickListener(listener);
    }

    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        listView.setListAdapter(adapter);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Black background for ambient mode; onExitAmbient restores the theme color.
        this.setBackgroundColor(Color.BLACK);
        listView.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        this.setBackgroundColor(getLayoutBackgroundColor());
        listView.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        listView.onUpdateAmbient();
    }
}
