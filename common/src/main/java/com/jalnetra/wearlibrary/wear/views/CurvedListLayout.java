/*
 * Wraps a curved list in a frame that is filled with the theme background, and lays two optional
 * round icon buttons over it, one above the first item and one below the last. init inflates the
 * list and adds it first, then adds the two hidden buttons so they draw on top. A scroll listener
 * on the list moves both buttons on every scroll change, so they travel with the items. Callers
 * show a button through setHeaderButton or setFooterButton, and reach the list through
 * getListView.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;

@UserClass
public class CurvedListLayout extends FrameLayout implements AmbientView {

    @FieldMetadata(field = -965655730057004089L)
    private ImageView headerButtonView;
    @FieldMetadata(field = 1743841381529092023L)
    private ImageView footerButtonView;
    @FieldMetadata(field = -2966172346442863748L)
    private CurvedListView listView;

    public CurvedListLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public CurvedListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedListLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CurvedListLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int
            defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this. It creates all three children, which the public methods use
     * without null checks. Sizes are given in dp and converted with the display density.
     */
    @MethodMetadata(method = 1344176716009697500L)
    private void init() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr
                .app_theme_background));

        final float density = getResources().getDisplayMetrics().density;

        // The list is inflated with no parent, so the layout attributes on its XML root are not
        // applied. The addView call below gives it match-parent params instead.
        listView = (CurvedListView) LayoutInflater.from(getContext()).inflate(R.layout
                .curved_list_view, null);
        // Keep the header and footer buttons moving along with the list content
        listView.setOnScrollChangeListener(new CurvedListView.OnScrollChangeListener() {
            @Override
            public void onScrollChange() {
                // The listener reads the button fields that are assigned further down in init. It
                // only runs on scroll callbacks, so it never sees them unset.
                int scrollOffset = listView.computeVerticalScrollOffset();

                // The header moves up by the scroll offset and keeps a 5dp gap from the top.
                headerButtonView.setTranslationY(-scrollOffset + density * 5);
                // Range minus offset minus extent is how far the end of the content lies below the
                // viewport. Adding the screen height minus 45dp then sets the footer's top.
                // Example at density 2 with a 400px screen, range 1000 and extent 400: at offset
                // 600 (the end of the list) the footer sits at 0 + 400 - 90 = 310px, and at offset
                // 200 it sits at 710px.
                footerButtonView.setTranslationY(listView
                        .computeVerticalScrollRange()
                        - scrollOffset
                        - listView.computeVerticalScrollExtent()
                        + getContext()
                        .getResources()
                        .getDisplayMetrics()
                        .heightPixels
                        - density *
                        45);
            }
        });
        // The list is added before the buttons, so the buttons are drawn over it.
        addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT);

        // The button stays hidden until setHeaderButton runs. The 10dp padding insets the icon
        // inside the bullet background.
        headerButtonView = new ImageView(getContext());
        headerButtonView.setVisibility(GONE);
        headerButtonView.setBackground(ActionBulletDrawable.getPrefAction(getContext()));
        headerButtonView.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density)
                , (int) (10 * density));

        // Both buttons share this 40dp square, for example 80px at density 2. Only horizontal
        // gravity is set, so their vertical position comes from the translations that the scroll
        // listener sets.
        int size = (int) (40 * density);
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(size, size);
        headerLp.gravity = Gravity.CENTER_HORIZONTAL;

        addView(headerButtonView, headerLp);

        footerButtonView = new ImageView(getContext());
        footerButtonView.setVisibility(GONE);
        footerButtonView.setBackground(ActionBulletDrawable.getPrefAction(getContext()));

        footerButtonView.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density)
                , (int) (10 * density));
        FrameLayout.LayoutParams footerLp = new FrameLayout.LayoutParams(size, size);
        footerLp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(footerButtonView, footerLp);
    }

    /**
     * Each call sets the icon, makes the button visible and replaces the earlier click listener.
     */
    public void setHeaderButton(int icon, OnClickListener onClickListener) {
        headerButtonView.setImageResource(icon);
        headerButtonView.setVisibility(VISIBLE);
        headerButtonView.setOnClickListener(onClickListener);
    }

    /**
     * Works like setHeaderButton, for the button that follows the end of the list.
     */
    public void setFooterButton(int icon, OnClickListener onClickListener) {
        footerButtonView.setImageResource(icon);
        footerButtonView.setVisibility(VISIBLE);
        footerButtonView.setOnClickListener(onClickListener);
    }

    public CurvedListView getListView() {
        return listView;
    }

    /**
     * The background is black while ambient, and onExitAmbient reads the theme color again.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr
                .app_theme_background));
    }

    @Override
    public void onUpdateAmbient() {

    }
}
