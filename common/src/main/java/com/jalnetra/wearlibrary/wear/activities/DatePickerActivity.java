/*
 * Lets a watch user pick a day from a scrollable calendar and returns that day to the caller. show
 * packs the date, week start, format and any colors into the launch Intent, and onCreate reads the
 * date and calls showCalendar. Tapping a day plays touch feedback and calls showPickedDate, which
 * shows the formatted date for one second and then returns it with RESULT_OK. Tapping that text
 * within the second cancels the return and shows the calendar again at that day.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.views.CalendarViewActivityLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@UserClass()
public class DatePickerActivity extends WearActivityBase {

    /**
     * Public because callers read the picked date from the result Intent under this same key that
     * carries the starting date in.
     */
    public final static String EXTRA_DATE = "EXTRA_DATE";
    private final static String EXTRA_WEEK_START = "EXTRA_WEEK_START";
    private final static String EXTRA_SUNDAY_COLOR = "EXTRA_SUNDAY_COLOR";
    private final static String EXTRA_COLOR = "EXTRA_COLOR";
    private final static String EXTRA_SELECTED_FORMAT = "EXTRA_SELECTED_FORMAT";

    /**
     * Passes 0 for both colors, so neither color extra is put, and uses Sunday as the first day of
     * the week.
     */
    public static void show(Activity context, int requestCode, GregorianCalendar date, String selectedFormat) {
        show(context, requestCode, date, 0, 0, Calendar.SUNDAY, selectedFormat);
    }

    public static void show(Activity context, int requestCode, GregorianCalendar date, int color, int sundayColor, int weekStart, String selectedFormat) {
        Intent i = new Intent(context, DatePickerActivity.class);
        i.putExtra(EXTRA_DATE, date);
        i.putExtra(EXTRA_WEEK_START, weekStart);
        i.putExtra(EXTRA_SELECTED_FORMAT,selectedFormat);

        // A color of 0 means none was given, so the extra is left out and showCalendar falls back
        // to the theme's action color.
        if (color != 0) {
            i.putExtra(EXTRA_COLOR, color);
        }

        if (sundayColor != 0) {
            i.putExtra(EXTRA_SUNDAY_COLOR, sundayColor);
        }

        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidePurchaseButton();
        GregorianCalendar date = (GregorianCalendar) getIntent().getSerializableExtra(EXTRA_DATE);
        showCalendar(date);
    }

    /**
     * Builds a new layout and sets it as the content on every call, so it also serves to return
     * from the picked-date text.
     */
    private void showCalendar(GregorianCalendar date) {

        CalendarViewActivityLayout calendar = new CalendarViewActivityLayout(this);
        setContentView(calendar);

        calendar.setOnDateClickListener(new CalendarViewActivityLayout.OnDateClickListener() {
            @Override
            public void onDateClick(GregorianCalendar gregorianCalendar) {
                VibrationAndSound.playTouchFeedback(DatePickerActivity.this);
                showPickedDate(gregorianCalendar);
            }

            @Override
            public void onDateLongClick(GregorianCalendar gregorianCalendar) {}
        });

        if (getIntent().hasExtra(EXTRA_SUNDAY_COLOR)) {
            calendar.setSundayColor(getIntent().getIntExtra(EXTRA_SUNDAY_COLOR, 0));
        }

        // The week start read here defaults to Sunday, matching the short form of show.
        calendar.setZoom(7, 2, getIntent().getIntExtra(EXTRA_WEEK_START, Calendar.SUNDAY));

        // For example, show(..., color 0, ...) leaves EXTRA_COLOR unset, so the theme's
        // app_theme_action color marks the day.
        calendar.markDay(date, getIntent().getIntExtra(EXTRA_COLOR, AndroidHelper.getThemeColor(this, R.attr.app_theme_action)));

        calendar.scrollTo(date);
    }

    private void showPickedDate(final GregorianCalendar calendar) {
        final Runnable finishActivityRunnable = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent();
                i.putExtra(EXTRA_DATE, calendar);
                setResult(RESULT_OK, i);
                finish();
            }
        };

        // The runnable and the text's click listener share this handler, so the click can cancel
        // the pending finish.
        final Handler handler = new Handler();

        TextView textView = new TextView(this);
        textView.setTextColor(AndroidHelper.getThemeColor(this, R.attr.app_theme_text_dark));
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
        textView.setTextSize(48);

        String selectedFormat = getIntent().getStringExtra(EXTRA_SELECTED_FORMAT);
        // With no format extra, the locale's short date format is used.
        DateFormat dateFormat = selectedFormat != null?new SimpleDateFormat(selectedFormat):SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        textView.setText(dateFormat.format(calendar.getTime()));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the pending runnable first stops the activity from finishing with this
                // date after the user has gone back to the calendar.
                handler.removeCallbacks(finishActivityRunnable);
                showCalendar(calendar);
            }
        });

        setContentView(textView);


        // The result is sent 1000 ms after the date is shown, unless the text is tapped first.
        handler.postDelayed(finishActivityRunnable, 1000);
    }



}
