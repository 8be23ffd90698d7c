/*
 * Lets the user pick an integer between a minimum and a maximum by narrowing ranges in a list, and
 * is started for a result through show. addItems builds the list by splitting the span into blocks
 * sized in powers of a hundred and refining only the block that holds current. Tapping a range
 * rebuilds the list around its midpoint. Tapping a single number returns it as EXTRA_CURRENT and
 * finishes.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class NumberPickerActivity extends WearActivityBase {
    // setResult sets (int) EXTRA_CURRENT
    public static final String EXTRA_CURRENT = "EXTRA_CURRENT"; // [in] int
    private static final String EXTRA_MIN = "EXTRA_MIN"; // [in] int
    private static final String EXTRA_MAX = "EXTRA_MAX"; // [in] int

    public static void show(Activity activity, int current, int min, int max, int requestCode) {
    	Intent intent = new Intent(activity, NumberPickerActivity.class);
        intent.putExtra(EXTRA_CURRENT, current);
        intent.putExtra(EXTRA_MIN, min);
        intent.putExtra(EXTRA_MAX, max);
        activity.startActivityForResult(intent, requestCode);
    }

	private ListActivityLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    hidePurchaseButton();
	    // A missing extra falls back to 1 for each bound and for the start value.
	    int min = getIntent().getIntExtra(EXTRA_MIN, 1);
	    int max = getIntent().getIntExtra(EXTRA_MAX, 1);
	    int current = getIntent().getIntExtra(EXTRA_CURRENT, 1);

	    layout = new ListActivityLayout(this);
	    setContentView(layout);
	    layout.setListAdapter(new WearListViewAdpater<NumberItem>() {
	            @Override
	            public CharSequence getText(NumberItem item) {
	            	// A single number shows plainly, and a range shows as start…end with an
	            	// ellipsis character.
	            	if (item.start==item.end) return Integer.toString(item.start);
	            	else
	            		return Integer.toString(item.start)+"\u2026"+Integer.toString(item.end);
	            }

	            @Override
	            public int getBulletIcon(NumberItem item) {
	                if (item.start==item.end) {
	                    return R.drawable.action_check2;
	                }
	                return R.drawable.action_more_horizontal;
	            }
	    });

	    layout.setOnItemClickListener(new WearListView.OnItemClickListener<NumberItem>() {

	        @Override
	        public void onItemClick(NumberItem item) {
	            if (item.start == item.end) {
	                Intent intent = new Intent();
	                intent.putExtra(EXTRA_CURRENT, item.start);
	                setResult(Activity.RESULT_OK, intent);
	                finish();
	            } else {
	                // Refines into the tapped range by making its midpoint the new current. For
	                // example, 100…199 gives current 149, which expands 100 to 199 into single
	                // numbers.
	                refreshList(min, max, (item.end+item.start)/2);
	            }
	        }

	        @Override
	        public void onItemLongClick(NumberItem item) {
	        }

	        @Override
	        public void onTopEmptyRegionClick() {
	        }

	        @Override
	        public void onTopEmptyRegionLongClick() {
	        }
	    });

	    layout.disableRefreshing();
	    refreshList(min, max, current);
	}

	private void refreshList(int min, int max, int current) {
	      ArrayList<NumberItem> items = new ArrayList<NumberItem>();
	      // Top-level block size. Each recursion level divides it by 100, giving blocks of
	      // 100000000, 1000000, 10000, 100 and 1.
	      final int N = 100000000;
          addItems(items, N, min, max, min, max, current);
          int currentIndex = findCurrentItem(items, current);
          layout.setListItems(items);
          layout.setItem(currentIndex);
	}

    private int findCurrentItem(List<NumberItem> items, int current) {
        for (int i=0; i<items.size(); i++) {
            NumberItem item = items.get(i);
            if (item.start==current && item.end == current) {
                return i;
            }
        }
        // Falls back to the first row when current has no single-number row, as when it lies
        // outside min to max.
        return 0;
    }

    /**************** implementation of Hierarchical View *************/
    private static class NumberItem {
	    public int start, end;
	    public NumberItem(int start, int end) {
	        this.start = start;
	        this.end = end;
	    }
	}

	// Splits [from, to] into interval-sized ranges; the range holding current
	// is expanded recursively into finer ranges down to single numbers.
	private void addItems(List<NumberItem> list,
			int interval, int from, int to, int min, int max, int current) {
        final int base = 100;
        // For a non-negative from, this rounds down so that blocks line up on multiples of
        // interval.
        int a = (from / interval) * interval;
        int b, from2, to2;
        for(; a<=to; a=b) {
	        b = a + interval;
	        from2 = a;
	        to2 = b - 1;
	        // Only the block containing current is split further. At interval 1 every block is one
	        // number, so current's whole hundred appears as single rows. For example, min 1, max
	        // 250 and current 37 give rows 1 to 99, then 100…199 and 200…250.
	        if (interval>1 && (a<=current && current<=b-1)) {
	        	addItems(list, interval/base, from2, to2, min, max, current);
	        } else {
	        	// Blocks wholly outside min to max are dropped and partly overlapping ones are
	        	// clamped. So 0 is dropped and 200 to 299 becomes 200…250.
	        	if (from2>max || to2<min) continue;
	        	list.add(
	        	 new NumberItem(Math.max(min, from2), Math.min(max, to2)));
	        }
	    }
	}
}
