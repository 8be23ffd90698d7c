/*
 * Runs each library screen on a round 227dp watch configuration, with a plain host activity as the
 * caller and Robolectric shadows standing in for the system. open runs a screen's show helper, and
 * next then builds the activity the caller asked to start. start takes that activity through setup
 * and idles the main looper, result checks that it finished with RESULT_OK, and answer delivers
 * the result back to the caller. tapRow and click find views by their shown text and act on them
 * as a finger would. A Phone joined to DataLayer under the node name "phone" hears the watch's
 * messages, and fromPhone sends messages back.
 */
package com.jalnetra.wearlibrary.wear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.views.CalendarViewActivityLayout;
import com.jalnetra.wearlibrary.wear.views.ChromecastVideoView;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The screens the library offers to callers, each opened by its own start helper from a calling
 * screen, driven through its views, and answering with its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class LibraryScreensTest {

    /** A phone on the link that records the paths it hears. */
    private static class Phone implements DataLayer.Listener {
        /**
         * The list is synchronized because waitFor polls it while messages from the watch are
         * being added.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onPeerConnected(String nodeId) {
        }

        @Override
        public void onPeerDisconnected(String nodeId) {
        }

        @Override
        public void onMessageReceived(String sourceNodeId, String path, byte[] data) {
            heard.add(path);
        }

        @Override
        public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private Activity host;

    @Before
    public void openHost() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Leaves the link after every test so that a phone joined in one test is not present in
        // the next.
        DataLayer.leave("phone");
    }

    private static void idle() {
        // Runs the main looper tasks due within the next two seconds, including delayed ones such
        // as a screen closing after a pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Starts the screen the caller asked for (for a result) as the system would. */
    private static Activity next(Activity caller) throws Exception {
        // The caller must have started a screen for a result before this is called; otherwise the
        // assertion fails.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(request);
        return start(request.intent);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The class named in the intent's component is built with that intent and taken through
        // create, start and resume.
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    private static Activity open(Activity caller, Consumer<Activity> show) throws Exception {
        show.accept(caller);
        return next(caller);
    }

    /** The screen closed with RESULT_OK; its result. */
    private static Intent result(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** Hands the screen's result back to the caller that started it. */
    private static void answer(Activity caller, Activity screen) {
        // The screen was built from the caller's own request intent, so passing that intent back
        // lets Robolectric match the request code the caller started it with.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** The shown text view whose text is text, or is text followed by a second line. */
    private static View find(View view, String text) {
        // A hidden view and all its children are skipped, so text on a screen that is not shown is
        // never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // A row that shows a label over a second line still matches by its first line.
            if (shown.equals(text) || shown.startsWith(text + "\n")) {
                return view;
            }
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

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // The matched text is often a label inside a clickable row, so the click goes to the
        // nearest clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a list row as a finger would: a row off the centre first scrolls there, the centre row is clicked. */
    private static void tapRow(Activity activity, String text) {
        WearListView list = findView(activity.getWindow().getDecorView(), WearListView.class);
        // Eight tries bound the search; each try either swipes up or taps the row.
        for (int i = 0; i < 8; i++) {
            View row = find(list, text);
            float x = list.getWidth() / 2f;
            if (row == null) {
                // further down: swipe up slowly by half the screen
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, list.getHeight() * 0.75f, 0));
                for (int t = 1; t <= 10; t++) {
                    list.dispatchTouchEvent(MotionEvent.obtain(0, t * 100, MotionEvent.ACTION_MOVE, x, list.getHeight() * (0.75f - t * 0.05f), 0));
                }
                list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, list.getHeight() * 0.25f, 0));
                // Idling lets the scroll settle before the next look.
                idle();
                continue;
            }
            // The match may be text inside a row, so the code climbs to the list's direct child to
            // get the row's bounds and compare it with the centre item.
            while (row.getParent() != list) {
                row = (View) row.getParent();
            }
            // Whether the row is centred is read before the tap, since the tap changes which row
            // is centred.
            boolean center = row == list.getCenterItemView();
            x = row.getLeft() + row.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            // A tap on an off-centre row only scrolls it to the centre, so the loop runs again to
            // tap it there.
            if (center) {
                return;
            }
        }
        throw new AssertionError(text + " never reached the centre");
    }

    @Test
    public void thePickersReturnWhatIsTapped() throws Exception {
        // A range opens the numbers in it, a number is the answer.
        Activity numbers = open(host, caller -> NumberPickerActivity.show(caller, 99, 1, 250, 1));
        // Tapping a range opens the numbers inside it on the same screen, which stays open, and
        // 149 lies in the 100 to 199 range then shown.
        tapRow(numbers, "100\u2026199");
        assertFalse(numbers.isFinishing());
        tapRow(numbers, "149");
        assertEquals(149, result(numbers).getIntExtra(NumberPickerActivity.EXTRA_CURRENT, 0));

        Activity values = open(host, caller -> ValuePickerActivity.show(caller, 2, "b",
                Arrays.asList("a", "b", "c"), Arrays.asList("Alpha", "Beta", "Gamma"), R.drawable.action_check2));
        // Labels and values are matched by position, so the third label, Gamma, returns the third
        // value, "c".
        tapRow(values, "Gamma");
        assertEquals("c", result(values).getStringExtra(ValuePickerActivity.EXTRA_VALUE));

        Activity choices = open(host, caller -> KeyboardChoicesActivity.show(caller, 3, Arrays.asList("Yes", "No")));
        tapRow(choices, "No");
        assertEquals("No", result(choices).getStringExtra(KeyboardChoicesActivity.EXTRA_RESULT));

        Activity text = open(host, caller -> EditTextPreferenceActivity.show(caller, 4, "signature", "Bob"));
        EditText field = text.findViewById(R.id.wearEditText);
        assertEquals("Bob", field.getText().toString());
        field.setText("Alice");
        // Save is found by its string resource and clicked through its row; the result carries
        // both the edited text and the preference name the screen was opened with.
        click(text, text.getString(R.string.settings_edit_text_save));
        assertEquals("Alice", result(text).getStringExtra(EditTextPreferenceActivity.EXTRA_PREF_VALUE));
        assertEquals("signature", result(text).getStringExtra(EditTextPreferenceActivity.EXTRA_PREF_NAME));
    }

    @Test
    public void theDatePickerShowsTheTappedDayThenReturnsIt() throws Exception {
        GregorianCalendar wednesday = new GregorianCalendar();
        // Moving to Wednesday stays in the same week, so whether weeks start on Sunday or Monday,
        // the next cell in its row is Thursday.
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        Activity dates = open(host, caller -> DatePickerActivity.show(caller, 5, wednesday, "yyyy-MM-dd"));
        CalendarViewActivityLayout calendar = findView(dates.getWindow().getDecorView(), CalendarViewActivityLayout.class);
        View marked = null;
        // The cell with a ColorDrawable background is taken as the marked day; the loop keeps the
        // last such cell.
        for (View day : calendar.getTouchables()) {
            if (day.getBackground() instanceof ColorDrawable) {
                marked = day;
            }
        }
        assertNotNull(marked);
        ViewGroup week = (ViewGroup) marked.getParent();
        // The cell after the marked one in the same week row is the next day.
        week.getChildAt(week.indexOfChild(marked) + 1).performClick();

        GregorianCalendar thursday = (GregorianCalendar) wednesday.clone();
        thursday.add(Calendar.DAY_OF_MONTH, 1);
        String shown = new SimpleDateFormat("yyyy-MM-dd").format(thursday.getTime());
        assertNotNull(find(dates.getWindow().getDecorView(), shown));
        // Right after the tap the screen shows the new date but has not closed; the idle below
        // runs its delayed finish, after which the result holds the date.
        assertFalse(dates.isFinishing());
        idle();
        GregorianCalendar picked = (GregorianCalendar) result(dates).getSerializableExtra(DatePickerActivity.EXTRA_DATE);
        assertEquals(shown, new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()));
    }

    @Test
    public void theSoundScreenTakesItsValuesFromTheListPreferenceScreen() throws Exception {
        LicenseState.updateLicenseState(app, true, false);
        Activity sound = open(host, caller -> SoundPreferenceActivity.show(caller, 6, "sound", "volume", "click", "medium"));
        // Tapping the sound row opens the list preference screen for a result instead of choosing
        // the sound there.
        tapRow(sound, "Click");
        Activity list = next(sound);
        assertTrue(list instanceof ListPreferenceActivity);
        tapRow(list, "Beep");
        assertEquals("beep", result(list).getStringExtra(ListPreferenceActivity.EXTRA_PREF_VALUE));
        // The list's result goes back to the sound screen, whose own result then reports "beep"
        // with the volume it was opened with unchanged.
        answer(sound, list);

        // The user goes back with the new values.
        sound.finish();
        Intent chosen = result(sound);
        assertEquals("beep", chosen.getStringExtra(SoundPreferenceActivity.EXTRA_RESOURCE));
        assertEquals("medium", chosen.getStringExtra(SoundPreferenceActivity.EXTRA_VOLUME));
        assertEquals("sound", chosen.getStringExtra(SoundPreferenceActivity.EXTRA_RESOURCE_KEY));
    }

    @Test
    public void theFreeVersionMayOnlyRecordAVibration() throws Exception {
        Activity vibrate = open(host, caller -> VibratePreferenceActivity.show(caller, 7, "vibration", "off"));
        // Tapping a preset does not close the screen here.
        tapRow(vibrate, "Short");
        assertFalse(vibrate.isFinishing());
        // The shop asks the phone; with no phone the failure shows.
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so every poll drains the queue
        // into started, and the check looks across all of them for the confirmation screen.
        waitFor(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(intent.getComponent().getClassName());
            }
            return started.contains(ConfirmationActivity.class.getName());
        });

        tapRow(vibrate, "Record your own");
        Activity record = next(vibrate);
        View pad = find(record.getWindow().getDecorView(), record.getString(R.string.vibrate_record));
        // Two presses, from 1000 to 1200 ms and from 1500 to 1600 ms, are expected to give 0
        // delay, 200 on, 300 off and 100 on, which is the "0,200,300,100" pattern checked below.
        for (long[] press : new long[][] {{1000, 1200}, {1500, 1600}}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(press[0], press[0], MotionEvent.ACTION_DOWN, 100, 100, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(press[0], press[1], MotionEvent.ACTION_UP, 100, 100, 0));
        }
        idle();
        assertEquals("0,200,300,100", result(record).getStringExtra(VibrateRecordActivity.EXTRA_PATTERN));
        // Handing the recording back makes the vibrate screen finish with the same pattern under
        // its key.
        answer(vibrate, record);
        assertEquals("0,200,300,100", result(vibrate).getStringExtra(VibratePreferenceActivity.EXTRA_PATTERN));
        assertEquals("vibration", result(vibrate).getStringExtra(VibratePreferenceActivity.EXTRA_KEY));
    }

    @Test
    public void thePreferenceScreensStoreWhatIsTapped() throws Exception {
        Activity days = open(host, caller -> MultiSelectListPreferenceActivity.show(caller, 8, "days", "calendar",
                new HashSet<>(Arrays.asList("mon")), new String[] {"mon", "tue"}, new String[] {"Monday", "Tuesday"}, R.drawable.action_check2));
        // The tap writes straight to the "calendar" preferences, adding "tue" to the saved "mon",
        // before the screen is closed.
        tapRow(days, "Tuesday");
        assertEquals(new HashSet<>(Arrays.asList("mon", "tue")), app.getSharedPreferences("calendar", 0).getStringSet("days", null));
        days.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(days).getResultCode());

        KeyboardSettingsActivity.show(host, 9);
        Activity keyboard = next(host);
        // The row is found by the preference's own title string; tapping it stores
        // "keyboard_touch_feedback" as false, so the true default in the read below only applies
        // if nothing was stored.
        tapRow(keyboard, keyboard.getString(R.string.keyboard_pref_vibrate));
        assertFalse(com.jalnetra.util.DefaultSharedPreferences.get(app).getBoolean("keyboard_touch_feedback", true));
    }

    @Test
    public void thePickScreenAnswersWithThePhotoPickersResult() throws Exception {
        // The pick screen is started directly, as another app would start it with ACTION_PICK, and
        // not through a start helper.
        Activity pick = start(new Intent(Intent.ACTION_PICK).setClass(app, PickActivity.class).setType("image/*"));
        tapRow(pick, pick.getString(R.string.pick_photo));
        // The photo picker is requested with the same action and type that the pick screen
        // received.
        ShadowActivity.IntentForResult picker = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Intent photo = new Intent().putExtra("photo", 42);
        shadowOf(pick).receiveResult(picker.intent, Activity.RESULT_OK, photo);
        // Whatever the picker returns is passed on unchanged as the pick screen's result.
        assertEquals(42, result(pick).getIntExtra("photo", 0));
    }

    @Test
    public void theCompanionInstallScreenClosesWhenThePhoneIsThereElseOffersStandalone() throws Exception {
        DataLayer.join("phone", phone);
        // With a phone on the link, the install screen closes at once.
        Activity connected = open(host, caller -> CompanionAppInstallActivity.show(caller, 10, R.string.install_companion_app_message, false));
        assertTrue(connected.isFinishing());
        DataLayer.leave("phone");

        Activity install = open(host, caller -> CompanionAppInstallActivity.show(caller, 10, R.string.install_companion_app_message, false));
        assertFalse(install.isFinishing());
        assertFalse(CompanionApp.isUserChoiceStandalone(app));
        // Without a phone the screen stays open; choosing standalone records that choice and
        // closes the screen.
        click(install, install.getString(R.string.insttall_companion_app_standalone));
        assertTrue(install.isFinishing());
        assertTrue(CompanionApp.isUserChoiceStandalone(app));
    }

    /** A message as the phone writes it: the strings, or the int and the strings. */
    private static void fromPhone(String path, Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object value : values) {
                // An Integer is written as an int and anything else as a UTF string, so the
                // arguments must be Integers or Strings.
                if (value instanceof Integer) {
                    out.writeInt((Integer) value);
                } else {
                    out.writeUTF((String) value);
                }
            }
        }
        // The message is sent from node "phone" to node "watch", as the phone itself would send
        // it.
        DataLayer.sendMessage("phone", "watch", path, bytes.toByteArray());
    }

    @Test
    public void theVideoCastsToTheDeviceTappedInTheCastChooser() throws Exception {
        DataLayer.join("phone", phone);
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        ChromecastVideoView video = new ChromecastVideoView(host);
        video.startVideo("Beach", null, "http://127.0.0.1/beach.mp4", "video/mp4", new ChromecastVideoView.Callback() {
            @Override
            public void onCompleted() {
                events.add("completed");
            }

            @Override
            public void onNotCasting() {
                events.add("not casting");
            }

            @Override
            public void onCastingChanged(boolean isCasting, String deviceName) {
                events.add(isCasting ? "casting on " + deviceName : "stopped");
            }
        });
        // Starting the video makes the watch ask the phone for cast events, and the phone's reply
        // that casting stopped gives the two callbacks in order.
        waitFor(() -> phone.heard.contains("/cast_start_events"));
        fromPhone("/cast_stopped");
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("stopped", "not casting"), events);

        video.startCasting();
        // The chooser is started without a result request, so it is taken from the host's plain
        // started activities.
        Activity chooser = start(shadowOf(host).getNextStartedActivity());
        waitFor(() -> phone.heard.contains("/cast_start_devices"));
        // A count of 2 is followed by id and name pairs; the test relies on tv2 being the Kitchen
        // device.
        fromPhone("/cast_devices_changed", 2, "tv1", "Living room", "tv2", "Kitchen");
        waitFor(() -> find(chooser.getWindow().getDecorView(), "Kitchen") != null);
        tapRow(chooser, "Kitchen");
        assertTrue(chooser.isFinishing());
        // Tapping a device closes the chooser and makes the watch ask the phone to start casting.
        waitFor(() -> phone.heard.contains("/cast_start"));

        // Once the phone reports that casting started on tv2, the watch asks it to play the video
        // and reports the device by its name.
        fromPhone("/cast_started", "tv2");
        waitFor(() -> phone.heard.contains("/cast_play_video"));
        assertEquals("casting on Kitchen", events.get(2));
    }

}
