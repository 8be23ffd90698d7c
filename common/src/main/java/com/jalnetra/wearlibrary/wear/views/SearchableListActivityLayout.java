/*
 * Builds a watch screen that combines a scrolling item list, a search panel (voice or keyboard
 * input), swipe-to-refresh, a progress bar and an empty-state text, and forwards user actions to
 * one OnUserInteractionListener. Search state lives in searchFilter and searchFilterIsVoiceInput,
 * and every path (typing, speech result, setSearching, finishSearch) ends in updateSearchFilter or
 * the text watcher, which store the filter and notify the listener. Callers answer a filter change
 * by passing results to setListItems with the filter they were computed for, and results for a
 * stale filter are dropped. The hosting Context must be a WearActivityBase, because the keyboard
 * and action drawer come from it, and speech results arrive only if the activity forwards
 * onActivityResult here.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.wearable.view.WearableListView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * represents activity layout with a searchable list of items, a progress bar
 * and an empty text view. the progress bar and the empty text are mutually
 * exclusive.
 */
@UserClass
public class SearchableListActivityLayout extends WearLinearLayout implements AmbientView{

    private TextView emptyTextView;

    private ProgressBar progressBar;

    private WearListView listView;

    private EditText searchEditText;

    private ImageView searchIcon;

    private InputOptionsPanel searchInputOptionsPanel;

    private View searchPanel;

    private SwipeRefreshLayout searchableListRefreshLayout;

    /**
     * Last requested panel state; setSearchPanelVisible compares against it so a repeated request
     * does not restart the slide animation.
     */
    private boolean isSearchPanelVisible;

    public interface OnUserInteractionListener<T> {
	public void onItemClicked(T item);

	public void onItemLongClicked(T item);

	public void onSearchFilterChanged(String searchFilter);

	public void onSearchFilterEntered(String searchFilter);

	public void onSwipeRefreshed();
    }

    /**
     * Raw type so the same field can hold listeners of any item type; every callback site
     * null-checks it.
     */
    private OnUserInteractionListener listener;

    public SearchableListActivityLayout(Context context) {
	super(context);
	// Set before init so the search starts in voice mode until the user types.
	searchFilterIsVoiceInput = true;
	init();
    }

    public SearchableListActivityLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	searchFilterIsVoiceInput = true;
	init();
    }

    public SearchableListActivityLayout(Context context, AttributeSet attrs,
	    int defStyleAttr) {
	super(context, attrs, defStyleAttr);
	searchFilterIsVoiceInput = true;
	init();
    }

    private boolean hasEmptyProgressBar;
    private boolean hasEmptyText;
    private boolean hasSearchAction;
    private boolean searchEnabled;
    private int searchHint;
    /**
     * Lowercased, trimmed text or null when empty; it holds "" only between showSearchKeyboard and
     * the first keystroke.
     */
    private String searchFilter;
    /**
     * Raised while text is set programmatically so the text watcher does not treat it as typing.
     */
    private boolean silenceSearchEditTextEvents;
    private boolean searchFilterIsVoiceInput;

    private void init() {

	// The inflated layout fills this view; every findViewById below depends on the ids in that
	// layout.
	addView(LayoutInflater.from(getContext()).inflate(
		R.layout.searchablelist_layout, null), LayoutParams.MATCH_PARENT,
		LayoutParams.MATCH_PARENT);
	setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
	emptyTextView = (TextView) findViewById(R.id.searchableListEmptyText);
	progressBar = (ProgressBar) findViewById(R.id.searchablelistProgressBar);
	searchEditText = (EditText) findViewById(R.id.searchableListSearchText);
	searchIcon = (ImageView) findViewById(R.id.searchableListSearchIcon);
	listView = ((WearListView) findViewById(R.id.searchableList));
	searchInputOptionsPanel = (InputOptionsPanel)findViewById(R.id.searchableListInputOptionsPanel);
	searchPanel = findViewById(R.id.searchableListSearchPanel);
	searchableListRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.searchableListRefreshLayout);
	
	// set search panels
	searchHint = R.string.search_hint;
	searchEditText.setHint(searchHint);
	searchInputOptionsPanel.showSearchIcon(true);
	
	// The speech result comes back through onActivityResult under REQUEST_SPEECH, so the hosting
	// activity must forward it.
	searchInputOptionsPanel.setOnVoiceClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		((Activity) getContext()).startActivityForResult(new Intent(
			RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
			REQUEST_SPEECH);
	    }
	});

	searchInputOptionsPanel.setOnKeyboardClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		showSearchKeyboard();
	    }
	});
	
	searchEditText.addTextChangedListener(new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {
		// The hint is shown only while the field is empty so it never overlaps typed text.
		if (s.length() == 0){
		    searchEditText.setHint(searchHint);
		    
		}
		else{
		    searchEditText.setHint("");
		}
		if (!silenceSearchEditTextEvents) {
		    searchFilterIsVoiceInput = false;
		    // Normalised before comparing, e.g. "  Foo " becomes "foo", so changes in case or
		    // surrounding spaces alone do not renotify the listener.
		    String newSearchFilter = s.toString().trim()
			    .toLowerCase();
		    if (searchFilter == null
			    || !searchFilter.equals(newSearchFilter)) {
			if (newSearchFilter.length() != 0) {
			    searchFilter = newSearchFilter;
			} else {
			    searchFilter = null;
			}
			if (listener != null) {
			    listener.onSearchFilterChanged(searchFilter);
			    
			    // With these keyboards each keystroke also counts as entered; otherwise entry is
			    // reported when the keyboard hides.
			    if (getKeyboard().useAndroidIME() || getKeyboard().useThirdPartyKeyboardApp()){
				listener.onSearchFilterEntered(searchFilter);
			    }
			    
			}
		    }
		}
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});

	searchEditText.setOnLongClickListener(new OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
		// Long-pressing the field cancels an active search and always consumes the event.
		if (searchFilter != null){
		    searchCanceled();
		}
		return true;
	    }
	});
	
	searchEditText.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
		// Puts the cursor at the end so reopened keyboard input appends to the existing filter.
		searchEditText.setSelection(searchEditText.getText().length());
		getKeyboard().setVisible(true, searchEditText);
	    };
	});
	setSearchTextVisible(false);
	setSearchPanelVisible(false);

	listView.addOnScrollListener(new WearableListView.OnScrollListener() {
	    private int lastVisibleItem = 0;
	    @Override
	    public void onScroll(int i) {
	    }

	    @Override
	    public void onAbsoluteScrollChange(int i) {
	    }

	    @Override
	    public void onScrollStateChanged(int i) {
	    }

	    @Override
	    public void onCentralPositionChanged(int i) {
		isScrolled = i != 0;
		setSearchPanelVisible(searchEnabled && i==0);
		// Compares the previous position with the new one and stores the new one in the same
		// expression; moving from 3 to 2 (toward the top) peeks the action menu, while moving down
		// or staying closes it.
		if(lastVisibleItem > (lastVisibleItem = i)){
		    getDrawer().peekActionMenu();
		}else{
		    getDrawer().closeActionMenu();
		}
	    }
	});

	listView.setOnItemClickListener(new WearListView.OnItemClickListener() {
	    @Override
	    public void onItemClick(Object item) {
		if (listener != null) {
		    listener.onItemClicked(item);
		}
	    }

	    @Override
	    public void onItemLongClick(Object item) {
		if (listener != null) {
		    listener.onItemLongClicked(item);
		}
	    }

	    @Override
	    public void onTopEmptyRegionClick() {
		// A voice filter cannot be edited, so tapping cancels it; a typed filter reopens the
		// keyboard for editing.
		if (searchFilter != null)
		{
		    if (searchFilterIsVoiceInput){
			searchCanceled();
		    }
		    else{
			getKeyboard().setVisible(true, searchEditText);
		    }
		}
	    }

	    @Override
	    public void onTopEmptyRegionLongClick() {
		if (searchFilter != null){
		    VibrationAndSound.playTouchFeedback(getContext());
		    searchCanceled();
		}
	    }
	});
	
	// Finds the refresh spinner child by its class name and hides the search panel while the
	// spinner shows, so the two do not overlap.
	for (int i = 0; i < searchableListRefreshLayout.getChildCount(); i++) {
	    View child = searchableListRefreshLayout.getChildAt(i);
	    if ("android.support.v4.widget.CircleImageView"
		    .equals(child.getClass().getName())) {
		final View childView = child;
		childView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
				// if the refresh symbols are visible then hide
				// search panel
				if (childView.getVisibility() == View.VISIBLE) {
				    setSearchPanelVisible(false);
				} else if (!isScrolled) {
				    setSearchPanelVisible(searchEnabled);
				}
			    }
			});
	    }
	}

	searchableListRefreshLayout
		.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
			if (listener != null) {
			    listener.onSwipeRefreshed();
			} else {
			    // Without a listener nothing would ever call setListItems, so the spinner is
			    // stopped here instead.
			    searchableListRefreshLayout.setRefreshing(false);
			}
		    }
		});

	getKeyboard().setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
	    @Override
		public void onVisibilityChanged(boolean visible) {
		if (!visible){
		    // An empty-string filter means the keyboard was opened by showSearchKeyboard and
		    // closed without typing.
		    if (searchFilter != null && searchFilter.length() == 0){
			// keyboard closed without a filter entered so cancel the search
			finishSearch();
		    }	    
		}
		if (!visible && listener != null){
		    listener.onSearchFilterEntered(searchFilter);
		}
	    }
	});
	
	getKeyboard().setInputType(InputType.TYPE_CLASS_TEXT);
	getKeyboard().setAction(EditorInfo.IME_ACTION_SEARCH, null);
	
    }

    public Keyboard getKeyboard() {
	// Throws ClassCastException if the hosting Context is not a WearActivityBase; the same holds
	// for getDrawer.
	return ((WearActivityBase) getContext()).getKeyboard();
    }
 
    public ActivityDrawer getDrawer() {
	return ((WearActivityBase) getContext()).getDrawer();
    }
    
    /**
     * With a drawer search action the whole panel is switched off; without one, only the filter is
     * cleared and the panel stays.
     */
    private void searchCanceled(){
	if (hasSearchAction){
	    setSearchEnabled(false);
	}
	else{
	    finishSearch();
	}
    }

    /**
     * Marks that search was enabled from the drawer, which changes how searchCanceled behaves.
     */
    public ActivityActionDrawerItem addSearchAction() {
	hasSearchAction = true;
	ActivityActionDrawerItem item = getDrawer().addAction();
	item.setAction(R.drawable.action_search, R.string.search,
		new ActivityActionDrawerItem.OnActionListener() {
		    @Override
		    public boolean onInterceptDelay() {
			return false;
		    }

		    @Override
		    public void onClick() {
			setSearchEnabled(true);
			// Hides the search icon in the options panel once search is opened from the drawer.
			searchInputOptionsPanel.showSearchIcon(false);
		    }
		});

	getDrawer().peekActionMenu();
	return item;
    }

    public <T> void setOnCenterItemChangeListener(
	    WearListView.OnCenterItemChangeListener listener) {
	this.listView.setOnCenterItemChangeListener(listener);
    }

    public <T> T getCenterItem() {
	return (T)this.listView.getCenterItem();
    }

    public void scrollToTop() {
	this.listView.scrollToPosition(0);
    }

    public <T> void setOnUserInteractionListener(
	    OnUserInteractionListener<T> listener) {
	this.listener = listener;
    }

    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
	this.listView.setListAdapter(adapter);
    }

    public void notifyDataSetChanged() {
	this.listView.getListAdapter().notifyDataSetChanged();
    }

    public String getKeyboardLanguage(){
	return getKeyboard().getLanguage();
    }
    
    public String getSearchFilter() {
	return this.searchFilter;
    }
    
    public void setKeyboardInputType(int inputType){
	searchEditText.setInputType(inputType);
	getKeyboard().setInputType(inputType);
    }

    public void setEmptyProgressBarVisible(boolean hasEmptyProgressBar) {
	this.hasEmptyProgressBar = hasEmptyProgressBar;
    }

    public void setEmptyText(int resId) {
	hasEmptyText = true;
	this.emptyTextView.setText(resId);
    }

    public void setSearchHint(int hintId) {
	searchEditText.setHint(hintId);
	searchHint = hintId;
    }
    
    /**
     * The identifier must equal the current filter (both null for the unfiltered list); results
     * for any other filter are ignored, but the refresh spinner stops in every case.
     */
    public <T> void setListItems(String identifier, List<T> items) {
	String searchFilter = this.searchFilter;
	if ((identifier == null && searchFilter == null)
		|| (identifier != null && (identifier.equals(searchFilter)))) {
	    setListItems(items);
	    if (items.size() == 0) {
		// Example: with both empty views set, an unfiltered empty list (identifier null) keeps the
		// progress bar, while a search for "foo" that returns nothing shows the empty text.
		if (hasEmptyProgressBar &&
			(!hasEmptyText || identifier == null)) {
		    setProgressBarVisible(true);
		} else if (hasEmptyText) {
		    setEmptyTextVisible(true);
		} else {
		    // Neither empty view is set: the search's progress bar stops all the same.
		    setProgressBarVisible(false);
		}
	    } else {
		setProgressBarVisible(false);
		setEmptyTextVisible(false);
	    }
	}
	searchableListRefreshLayout.setRefreshing(false);
    }

    private <T> void setListItems(List<T> items) {
	if (items.size() == 0) {
	    // An empty list is passed to the list view as a one-element list holding null.
	    items = Arrays.asList((T)null);
	}
	this.listView.setListItems(items);
    }

    public void finishSearch() {
	setSearchTextVisible(false);
	// Notifies the listener with a null filter and keeps the current voice or typed mode.
	updateSearchFilter(null, true, searchFilterIsVoiceInput);
    }
    
    public void setSearching(String searchFilter) {
	// Search is enabled first: enabling resets the search, which would drop this filter.
	if (!searchEnabled){
	    setSearchEnabled(true);
	}
	// The listener is not notified here; the caller already knows the filter it is searching for.
	updateSearchFilter(searchFilter, false, searchFilterIsVoiceInput);
	setListItems(Collections.EMPTY_LIST);
	setProgressBarVisible(true);
	setSearchTextVisible(true);
    }

    public void setEmptyTextVisible(boolean visible) {
	this.emptyTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
	// Only showing one view hides the other; hiding one leaves the other as it is.
	if (visible) {
	    progressBar.setVisibility(View.GONE);
	}
    }

    public void setProgressBarVisible(boolean visible) {
	this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	if (visible) {
	    emptyTextView.setVisibility(View.GONE);
	}
    }
    
    public void updateSearchFilter(String searchFilter) {
	updateSearchFilter(searchFilter, true, searchFilterIsVoiceInput);
    }
    
    private void updateSearchFilter(String searchFilter,
	    boolean notifyListener, boolean searchFilterIsVoiceInput) {
	this.searchFilterIsVoiceInput = searchFilterIsVoiceInput;
	// A null filter, or one already shown in the field, updates only the field; a null filter
	// leaves the field's text untouched.
	if (searchFilter == null || searchFilter.equals(searchEditText.getText().toString())) {
	    this.searchFilter = searchFilter;
	} else {
	    this.searchFilter = searchFilter;
	    // The finally clause lowers the flag even if setText throws, so later typing is still seen
	    // by the watcher.
	    try {
		silenceSearchEditTextEvents = true;
		searchEditText.setText(searchFilter);
	        searchEditText.setSelection(searchFilter.length());
	    } finally {
		silenceSearchEditTextEvents = false;
	    }
	}
	// Unlike the text watcher, this path reports both changed and entered at once, whatever the
	// keyboard type.
	if (notifyListener) {
	    if (listener != null) {
		listener.onSearchFilterChanged(this.searchFilter);
		listener.onSearchFilterEntered(this.searchFilter);
	    }
	}
    }
    
    private void showSearchKeyboard(){
	setSearchTextVisible(true);
	// Starts an empty typed filter; the keyboard listener cancels the search if it closes while
	// the filter is still "".
	updateSearchFilter("", true, false);
	this.searchEditText.requestFocus();
	getKeyboard().setVisible(true, searchEditText);
    }

    public void onActivityDestroy() {
	getKeyboard().onActivityDestroy();
    }

    /**
     * Request code that onActivityResult matches to recognise the speech request started by the
     * voice button.
     */
    private static final int REQUEST_SPEECH = 4345;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
	    List<String> results = data
		    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	    // Only the first recognition result is used as the filter.
	    String spokenText = results.get(0);
	    setSearchTextVisible(true);
	    updateSearchFilter(spokenText, true, true);
	}
    }

    private void setSearchTextVisible(boolean visible) {
	if (!visible){
	    searchInputOptionsPanel.showSearchIcon(true);
	}
	// The input options panel and the text field swap places: options while idle, text while a
	// filter is shown.
	searchInputOptionsPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
	searchEditText.setVisibility(visible ? View.VISIBLE : View.GONE);
	searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @param searchEnabled
     *            whether or not search is enabled. if search disabled finishes
     *            search ui.
     */
    public void setSearchEnabled(boolean searchEnabled) {
	this.searchEnabled = searchEnabled;
	if (searchEnabled) {
	    // Enabling resets any active filter first and notifies the listener with null, which is
	    // why setSearching enables before applying its filter.
	    finishSearch();//reset search state in case called mid-search
	    setSearchPanelVisible(true);
	    this.listView.scrollToPosition(0);
	} else {
	    setSearchPanelVisible(false);
	    finishSearch();
	}
    }
    
    private void setSearchPanelVisible(boolean visible) {
	if (isSearchPanelVisible != visible){
	    isSearchPanelVisible = visible;
	    // The panel slides 60 dp converted to pixels, e.g. 120 px at density 2.0, over 500 ms.
	    float density = getResources().getDisplayMetrics().density;
	    if (visible) {
		Animation animation = new TranslateAnimation(0.0f, 0.0f,
			-60.0f*density, 0.0f);
			animation.setDuration(500);
			// Keeps the final offset after the animation, so a hidden panel stays translated above
			// its slot even though its visibility is not changed.
			animation.setFillAfter(true);
			searchPanel.startAnimation(animation);
			searchPanel.setVisibility(View.VISIBLE);
	    } else {
		Animation animation = new TranslateAnimation(0.0f, 0.0f,
			0.0f, -60.0f*density);
			animation.setDuration(500);
			animation.setFillAfter(true);
			searchPanel.startAnimation(animation);
	    }
	}
    }
    
    /**
     * True while the centre item is not the first one; the refresh spinner listener reads it
     * before showing the panel again.
     */
    private boolean isScrolled;

    public void disableRefreshing() {
        // Disables the swipe gesture, so onSwipeRefreshed is no longer triggered by swiping.
        this.searchableListRefreshLayout.setEnabled(false);
    }
    
    @Override
    protected void onApplyWatchLayout() {
	super.onApplyWatchLayout();
	// On round screens the search panel gets 40 dp margins on both sides.
	if (isRoundWatch()) {
		// add left and right margins
		AndroidHelper.setLayoutMarginLeftDp(searchPanel, 40);
		AndroidHelper.setLayoutMarginRightDp(searchPanel, 40);
	    }
    }

    @Override
    public void onEnterAmbient(Bundle bundle) {
	// Ambient mode uses a black background and passes the ambient call on to the list and the
	// input options panel; onExitAmbient restores the theme colour.
	setBackgroundColor(Color.BLACK);
	listView.onEnterAmbient(bundle);
	searchInputOptionsPanel.onEnterAmbient(bundle);
    }

    @Override
    public void onExitAmbient() {
	setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
	listView.onExitAmbient();
	searchInputOptionsPanel.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
	// Ambient updates are passed to the same two child views.
	listView.onUpdateAmbient();
	searchInputOptionsPanel.onUpdateAmbient();
    }
}
