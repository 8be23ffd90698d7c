/*
 * Builds a scrolling grid of day cells covering 52 weeks before and after the current week, row by
 * row, starting on firstDayOfWeek. Each cell is kept in dayViews under a year-and-day key so that
 * markDay and scrollTo can find it later. setSundayColor and setZoom rebuild the whole grid, which
 * throws away earlier marks, so markDay has to be called again after them.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A scrolling calendar of weeks, one row per week. A tap on a day reports that day; days can be
 * marked with a colour.
 */
public class CalendarViewActivityLayout extends ScrollView {

	public interface OnDateClickListener {
		void onDateClick(GregorianCalendar date);

		void onDateLongClick(GregorianCalendar date);
	}

	/** Weeks shown before and after the week of today. */
	private static final int WEEKS_AROUND = 52;

	private final LinearLayout weeks;
	private final Map<Long, TextView> dayViews = new HashMap<Long, TextView>();
	private OnDateClickListener onDateClickListener;
	private int sundayColor;
	private int daysPerRow = 7;
	private int firstDayOfWeek = Calendar.SUNDAY;

	public CalendarViewActivityLayout(Context context) {
		this(context, null);
	}

	public CalendarViewActivityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		weeks = new LinearLayout(context);
		weeks.setOrientation(LinearLayout.VERTICAL);
		addView(weeks);
		build();
	}

	private static long dayKey(Calendar date) {
		// The day of the year never exceeds 366, so the key is unique per date; e.g. day 60 of
		// 2024 gives 2024060.
		return date.get(Calendar.YEAR) * 1000L + date.get(Calendar.DAY_OF_YEAR);
	}

	private void build() {
		// Old cells go, along with their background marks and map entries.
		weeks.removeAllViews();
		dayViews.clear();
		GregorianCalendar day = new GregorianCalendar();
		// Goes back 52 weeks, then steps back day by day to firstDayOfWeek, so the first row
		// begins on it.
		day.add(Calendar.WEEK_OF_YEAR, -WEEKS_AROUND);
		while (day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		// With 105 weeks of days, 7 per row gives 735 / 7 = 105 rows; the division is on integers.
		int rows = (2 * WEEKS_AROUND + 1) * 7 / daysPerRow;
		for (int row = 0; row < rows; row++) {
			LinearLayout week = new LinearLayout(getContext());
			for (int column = 0; column < daysPerRow; column++) {
				// A clone is needed because day keeps moving forward; the zero width with weight 1
				// splits the row equally, and the height is 32 dp.
				week.addView(makeDay((GregorianCalendar) day.clone()), new LinearLayout.LayoutParams(0, Math.round(32 * getResources().getDisplayMetrics().density), 1));
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
			weeks.addView(week);
		}
	}

	private TextView makeDay(final GregorianCalendar date) {
		TextView view = new TextView(getContext());
		view.setGravity(Gravity.CENTER);
		view.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
		// A colour of 0 means none was set, and the cell keeps its default text colour.
		if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && sundayColor != 0) {
			view.setTextColor(sundayColor);
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDateClickListener != null) {
					onDateClickListener.onDateClick(date);
				}
			}
		});
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onDateClickListener != null) {
					onDateClickListener.onDateLongClick(date);
				}
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		dayViews.put(dayKey(date), view);
		return view;
	}

	public void setOnDateClickListener(OnDateClickListener onDateClickListener) {
		this.onDateClickListener = onDateClickListener;
	}

	public void setSundayColor(int color) {
		sundayColor = color;
		build();
	}

	/** Shows daysPerRow days a row, each row starting on firstDayOfWeek. */
	public void setZoom(int daysPerRow, int zoom, int firstDayOfWeek) {
		this.daysPerRow = daysPerRow;
		this.firstDayOfWeek = firstDayOfWeek;
		build();
	}

	public void markDay(GregorianCalendar date, int color) {
		TextView view = dayViews.get(dayKey(date));
		if (view != null) {
			view.setBackgroundColor(color);
			view.setTextColor(Color.WHITE);
		}
	}

	/** Scrolls so that the row of the date is shown. */
	public void scrollTo(GregorianCalendar date) {
		final TextView view = dayViews.get(dayKey(date));
		if (view != null) {
			post(new Runnable() {
				@Override
				public void run() {
					// Posted so that layout has run and the row's top, inside weeks, is a real
					// offset.
					scrollTo(0, ((View) view.getParent()).getTop());
				}
			});
		}
	}

	/** Told by the pager whether this page is the one shown; only that one takes the focus. */
	public void setIsUserVisibleHint(boolean userVisibleHint) {
		setFocusable(userVisibleHint);
	}
}
