/*
 * Drives the watch app's screens under Robolectric on a round watch display, checking what each
 * screen shows and what it hands back. Every screen opened through start is set up, recorded in
 * started, and given two seconds of main-looper time. tearDown later finishes and destroys each
 * recorded screen. A screen launched "for result" is only captured by its shadow; the test then
 * starts it itself from the captured intent and feeds its result back with receiveResult, which is
 * how the drawer, settings and list screens are chained. Rows of a WearListView are reached with
 * synthetic swipes and taps.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.ListPreferenceActivity;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The watch screens as a user meets them: the folder screen, its drawer, the settings and a confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class WatchScreensTest {

    /**
     * Runs main-looper tasks due within the next two seconds, so delayed posts and scroll settling
     * finish before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Each controller that start opened, in order. The host activity in the confirmation test is
     * built directly and is not kept here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Closed as the user leaves them, so nothing they started (the account chooser) stays pending.
        for (ActivityController<?> controller : started) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        T activity = controller.get();
        idle();
        return activity;
    }

    /** The shown view whose text starts with text (a list row's text holds its title, then its value). */
    private static View find(View view, String text) {
        // Hidden or gone subtrees are skipped. The search is depth-first, so the first visible
        // match in child order wins, and null means no visible match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String statusText(Activity activity) {
        TextView status = activity.findViewById(R.id.mainStatusText);
        assertEquals(View.VISIBLE, status.getVisibility());
        return status.getText().toString();
    }

    /** Taps a row of a watch list as a finger would: a row off the centre first scrolls there, the centre row is clicked. */
    private static void tapRow(Activity activity, String text) {
        WearListView list = findList(activity.getWindow().getDecorView());
        // At most six passes; each pass either swipes once or taps the row, and tapping an
        // off-centre row only moves it, so the next pass taps again.
        for (int i = 0; i < 6; i++) {
            View row = find(list, text);
            if (row == null) {
                // further down: swipe up slowly by half the screen
                float x = list.getWidth() / 2f;
                // For a list 200 tall the finger goes down at 150, moves in ten steps of 10
                // pixels, 100 ms apart, to 50, and lifts there.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, list.getHeight() * 0.75f, 0));
                for (int t = 1; t <= 10; t++) {
                    list.dispatchTouchEvent(MotionEvent.obtain(0, t * 100, MotionEvent.ACTION_MOVE, x, list.getHeight() * (0.75f - t * 0.05f), 0));
                }
                list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, list.getHeight() * 0.25f, 0));
                idle();
                continue;
            }
            // Climbs from the matching TextView to the list's direct child, because the centre
            // item and the row bounds belong to that child.
            while (row.getParent() != list) {
                row = (View) row.getParent();
            }
            // Read before the tap, since the tap may scroll this row into the centre.
            boolean center = row == list.getCenterItemView();
            float x = row.getLeft() + row.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            if (center) {
                return;
            }
        }
        // Six passes were spent without clicking the row at the centre.
        throw new AssertionError(text + " never reached the centre");
    }

    /**
     * Depth-first search for the first WearListView; returns null when the tree holds none.
     */
    private static WearListView findList(View view) {
        if (view instanceof WearListView) {
            return (WearListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WearListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void theFolderScreenWaitsForThePhoneAndStandaloneSaysNotSignedIn() {
        // With no companion-app choice made, the folder screen shows the loading text and a
        // visible spinner.
        WearActivity waiting = start(WearActivity.class, null);
        assertEquals(waiting.getString(R.string.loading_photos), statusText(waiting));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.mainProgress).getVisibility());

        // Once standalone is chosen, a newly started folder screen reports not signed in.
        CompanionApp.setUserChoiceStandalone(RuntimeEnvironment.getApplication());
        WearActivity standalone = start(WearActivity.class, null);
        assertEquals(standalone.getString(R.string.not_signed_in), statusText(standalone));
    }

    @Test
    public void theDrawersSettingsChangeWhatSettingsReturns() {
        WearActivity folders = start(WearActivity.class, null);
        ShadowActivity foldersShadow = shadowOf(folders);
        ((View) find(folders.getWindow().getDecorView(), folders.getString(R.string.settings)).getParent()).performClick();
        // The launch is only recorded, so the test starts SettingsActivity itself with the same
        // intent.
        ShadowActivity.IntentForResult forSettings = foldersShadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), forSettings.intent.getComponent().getClassName());

        SettingsActivity settings = start(SettingsActivity.class, forSettings.intent);
        ShadowActivity settingsShadow = shadowOf(settings);
        // Before any change the layout preference reads foldersOnTop.
        assertEquals("foldersOnTop", Settings.getLayoutPreference(settings));
        tapRow(settings, settings.getString(R.string.settings_layout));
        ShadowActivity.IntentForResult forList = settingsShadow.getNextStartedActivityForResult();
        assertEquals(ListPreferenceActivity.class.getName(), forList.intent.getComponent().getClassName());

        ListPreferenceActivity list = start(ListPreferenceActivity.class, forList.intent);
        tapRow(list, settings.getString(R.string.settings_layout_dates_on_top));
        assertTrue(list.isFinishing());
        // Delivers the list's result to settings as the system would; only after that does the
        // stored layout read datesOnTop.
        settingsShadow.receiveResult(forList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("datesOnTop", Settings.getLayoutPreference(settings));

        assertTrue(Settings.showCameraAlwaysOnTop(settings));
        // Tapping the camera row flips its stored value from true to false.
        tapRow(settings, settings.getString(R.string.settings_camera_on_top));
        assertFalse(Settings.showCameraAlwaysOnTop(settings));

        settings.finish();
        // Leaving settings answers RESULT_OK.
        assertEquals(Activity.RESULT_OK, settingsShadow.getResultCode());
        foldersShadow.receiveResult(forSettings.intent, settingsShadow.getResultCode(), settingsShadow.getResultIntent());
    }

    @Test
    public void aConfirmationAnswersOkOnYesOnly() {
        // A plain activity that only launches the confirmation.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The same question is asked twice; Ok must answer RESULT_OK and Cancel RESULT_CANCELED.
        for (int button : new int[] {R.id.dialogButtonOk, R.id.dialogButtonCancel}) {
            ConfirmActivity.show(host, 7, "Hide the folder?", "Hide?");
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            ConfirmActivity confirm = start(ConfirmActivity.class, intent);
            // The last argument of show is the text shown in dialogQuestion.
            assertEquals("Hide?", ((TextView) confirm.findViewById(R.id.dialogQuestion)).getText().toString());
            confirm.findViewById(button).performClick();
            assertTrue(confirm.isFinishing());
            assertEquals(button == R.id.dialogButtonOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    shadowOf(confirm).getResultCode());
        }
    }
}
