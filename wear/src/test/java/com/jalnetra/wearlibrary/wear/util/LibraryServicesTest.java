/*
 * Robolectric tests that start the library's services, receivers and overlay screens the way the
 * system would, and check what reaches a phone on DataLayer. Phone records each message path and
 * payload; tap runs the service behind a PendingIntent, optionally merged with remote input
 * results, while activityClass and startedActivities turn recorded intents into classes or names.
 * The tests cover store-page actions from notifications, a phone action's progress and failure
 * toasts, ActivityRunningReceiver tracking a shown screen, the boot, connectivity and wake-up
 * receivers, the foreground service's starter screen, and the delayed-action overlay. Most steps
 * advance the main looper with idleFor, while waitFor covers work done on the link's threads.
 */
package com.jalnetra.wearlibrary.wear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.wearable.activity.ConfirmationActivity;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.util.PeriodicalWakeUpReceiver;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.NumberPickerActivity;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.foregroundservice.GenericForegroundService;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The library's services, receivers and their helper screens, started as the system starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class LibraryServicesTest {

    /** A phone on the link that records what it hears. */
    private static class Phone implements DataLayer.Listener {
        /**
         * Paths and payloads are parallel lists: entry i of each belongs to the same message.
         */
        final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

        @Override
        public void onPeerConnected(String nodeId) {
        }

        @Override
        public void onPeerDisconnected(String nodeId) {
        }

        @Override
        public void onMessageReceived(String sourceNodeId, String path, byte[] bytes) {
            // The payload is added before the path, so any path already visible has its data at
            // the same index.
            data.add(bytes);
            paths.add(path);
        }

        @Override
        public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
        }

        /** The package names the phone was asked to open the store page of. */
        List<String> storePages() throws Exception {
            List<String> packages = new ArrayList<>();
            // Iterating a synchronized list needs the list's own lock, since messages may still
            // arrive on the link's threads.
            synchronized (paths) {
                for (int i = 0; i < paths.size(); i++) {
                    if (paths.get(i).equals(PhoneIntents.OPEN_GOOGLE_PLAY)) {
                        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data.get(i)))) {
                            // An OPEN_GOOGLE_PLAY payload is read as one UTF string, the package
                            // name.
                            packages.add(in.readUTF());
                        }
                    }
                }
            }
            return packages;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @After
    public void tearDown() {
        // Removes the phone from the link so the next test starts without it.
        DataLayer.leave("phone");
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running whatever falls due; idleFor(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the service the pending intent starts, as the system does when the user taps it. */
    private static void tap(PendingIntent pendingIntent, Intent fillIn) throws Exception {
        // The saved intent is copied so that fillIn leaves the recorded one unchanged.
        Intent intent = new Intent(shadowOf(pendingIntent).getSavedIntent());
        if (fillIn != null) {
            // With flags 0, fillIn merges the fill-in's extras, here the remote input results, and
            // keeps the component already set.
            intent.fillIn(fillIn, 0);
        }
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static NotificationCompat.Action wearAction(Notification notification) {
        // Takes the first action from the notification's wearable extender.
        return new NotificationCompat.WearableExtender(notification).getActions().get(0);
    }

    private List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        // Each read removes the intent from the recorded list, so this drains every activity
        // started since the last call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void notificationActionsOpenTheStorePageOnThePhone() throws Exception {
        DataLayer.join("phone", phone);

        tap(WatchNotificationIntentsService.getOpenGooglePlayIntent(app, R.string.open_on_phone, "com.jalnetra.wearmail"), null);
        // A tap on the open-on-phone action sends OPEN_GOOGLE_PLAY to the phone.
        waitFor(() -> phone.paths.contains(PhoneIntents.OPEN_GOOGLE_PLAY));

        // The rate notification (the watch app inits it with id 93283): only a like opens the store.
        RateNotification.mayShowRateNotification(app, "photos");
        Notification rate = shadowOf(notifications).getNotification(93283);
        NotificationCompat.Action choice = wearAction(rate);
        // Dislike first, then like: only the like adds a store request, bringing the total to two.
        for (int answer : new int[] {R.string.rate_dislike, R.string.rate_like}) {
            Intent results = new Intent();
            Bundle text = new Bundle();
            text.putCharSequence(Intent.EXTRA_TEXT, app.getString(answer));
            // The chosen answer's text is attached as remote input results, as a reply picked on
            // the watch would be.
            RemoteInput.addResultsToIntent(choice.getRemoteInputs(), results, text);
            tap(choice.getActionIntent(), results);
        }
        waitFor(() -> phone.paths.stream().filter(PhoneIntents.OPEN_GOOGLE_PLAY::equals).count() == 2);
        // Answering removes the rate notification.
        assertNull(shadowOf(notifications).getNotification(93283));

        // The keyboard promo shows once in 30 days; its action installs the keyboard.
        KeyboardPromoNotification.mayShowKeyboardPromoNotification(app);
        // The promo is kept before cancelAll so its action can still be tapped afterwards.
        Notification promo = shadowOf(notifications).getNotification(30001);
        notifications.cancelAll();
        KeyboardPromoNotification.mayShowKeyboardPromoNotification(app);
        // A second call within the window posts nothing.
        assertEquals(0, shadowOf(notifications).size());
        tap(wearAction(promo).getActionIntent(), null);
        waitFor(() -> phone.paths.stream().filter(PhoneIntents.OPEN_GOOGLE_PLAY::equals).count() == 3);

        // The store pages come in tap order: the given package, the app's own package from the
        // like, then the keyboard.
        assertEquals(List.of("com.jalnetra.wearmail", app.getPackageName(), KeyboardPromoNotificationIntentsService.KEYBOARD_PACKAGE),
                phone.storePages());
        List<String> started = new ArrayList<>();
        // Started activities are gathered across polls, because each drain empties the recorded
        // list.
        waitFor(() -> {
            started.addAll(startedActivities());
            return started.size() >= 3;
        });
        // Each of the three store requests showed one ConfirmationActivity.
        assertEquals(Collections.nCopies(3, ConfirmationActivity.class.getName()), started);
    }

    @Test
    public void aPhoneActionFromAServiceShowsItsProgressAndFailure() throws Exception {
        IntentService service = Robolectric.buildService(WatchNotificationIntentsService.class).create().get();
        List<String> outcome = new ArrayList<>();
        IntentServicePhoneAction.execute(service, R.string.rate, R.string.open_on_phone, new IntentServicePhoneAction.OnPhoneActionListener() {
            @Override
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                // When onExecute runs, the latest toast is the progress text, open_on_phone.
                outcome.add("shown " + ShadowToast.getTextOfLatestToast());
                // Failing at once with no message takes the failure path.
                callback.onFail(null);
            }

            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onTimeout() {
                outcome.add("timeout");
            }

            @Override
            public void onFail(String errorMessage) {
                outcome.add("fail " + errorMessage);
            }
        });
        // Runs what the failure posted to the main looper.
        idleFor(0);
        assertEquals(List.of("shown " + app.getString(R.string.open_on_phone), "fail null"), outcome);
        // The failure toast is R.string.failed formatted with the action's title, R.string.rate.
        assertEquals(app.getString(R.string.failed, app.getString(R.string.rate)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServiceSeesWhetherAScreenOfTheAppIsShown() throws Exception {
        ServiceController<WatchNotificationIntentsService> service = Robolectric.buildService(WatchNotificationIntentsService.class).create();
        List<Boolean> changes = new ArrayList<>();
        // A one-element array lets the anonymous subclass reach the receiver it belongs to.
        ActivityRunningReceiver[] receiver = new ActivityRunningReceiver[1];
        receiver[0] = new ActivityRunningReceiver(service.get()) {
            @Override
            protected void onActivityRunningChange() {
                changes.add(receiver[0].isActivityRunning());
            }
        };
        // setup resumes the screen, the first change (true).
        ActivityController<NumberPickerActivity> screen = Robolectric.buildActivity(NumberPickerActivity.class).setup();
        idleFor(0);
        // Pausing gives false, resuming gives true again.
        screen.pause();
        idleFor(0);
        screen.resume();
        idleFor(0);
        receiver[0].onDestroy();
        assertEquals(List.of(true, false, true), changes);
        // Its five-second recheck ends with it.
        Thread.sleep(5500);
        idleFor(0);
        assertEquals(List.of(true, false, true), changes);
    }

    @Test
    public void theReceiversOfTheManifestDoTheirWork() throws Exception {
        // Boot
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(0);
        // The boot receiver logs under the tag BootReceiver.
        assertTrue(ShadowLog.getLogsForTag("BootReceiver").stream().anyMatch(log -> log.msg.equals("Boot received")));

        // Connectivity: the phone hears the watch's own network state when it joins and when it changes.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network reports Wi-Fi before the phone joins, so the first state sent is
        // true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        DataLayer.join("phone", phone);
        // Joining alone sends the watch's state, with no broadcast needed.
        waitFor(() -> phone.paths.contains(ConnectivityStatus.WATCH_CONNECTIVITY));
        // Removing the transport makes the next state false.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // The test expects exactly two receivers registered for the connectivity broadcast.
        assertEquals(2, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> phone.paths.stream().filter(ConnectivityStatus.WATCH_CONNECTIVITY::equals).count() == 2);
        // The pause gives any extra message time to arrive, so a third state would show up in the
        // check below.
        Thread.sleep(200);
        List<Boolean> states = new ArrayList<>();
        synchronized (phone.paths) {
            for (int i = 0; i < phone.paths.size(); i++) {
                if (phone.paths.get(i).equals(ConnectivityStatus.WATCH_CONNECTIVITY)) {
                    // Each WATCH_CONNECTIVITY payload starts with a boolean, the watch's connected
                    // state.
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(phone.data.get(i)))) {
                        states.add(in.readBoolean());
                    }
                }
            }
        }
        assertEquals(List.of(true, false), states);

        // The periodical wake-up: once a second after start, then at each alarm.
        List<String> runs = new ArrayList<>();
        // A 60_000 ms period, that is one minute.
        PeriodicalWakeUpReceiver.start(app, 60_000, () -> runs.add("run"));
        // One second after start the task has run once.
        idleFor(1000);
        assertEquals(1, runs.size());
        // Sending the next scheduled alarm's operation does what the system does when the alarm
        // fires, and the task runs again.
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idleFor(0);
        assertEquals(2, runs.size());
    }

    @Test
    public void theForegroundServiceStartsThroughItsStarterScreenWhenNoScreenIsShown() throws Exception {
        GenericForegroundService.init(app, R.string.app_name, R.string.open_on_phone, R.mipmap.ic_launcher, "other");
        GenericForegroundService.enable(app);
        // Within a second of enable a starter screen is started, not the service directly.
        idleFor(1000);
        Intent starterIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<Activity> starter = Robolectric.buildActivity(activityClass(starterIntent), starterIntent).setup();
        // Setting up the starter screen is what starts the service, with a foreground
        // notification.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> service = Robolectric.buildService(GenericForegroundService.class, serviceIntent).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);

        // The starter screen stays until the system runs the service in the foreground.
        idleFor(1000);
        // A second later the starter is still open, as the service is not yet reported in the
        // foreground.
        assertFalse(starter.get().isFinishing());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GenericForegroundService.class);
        running.foreground = true;
        // The shadow ActivityManager now reports the service in the foreground; within half a
        // second the starter finishes.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        idleFor(500);
        assertTrue(starter.get().isFinishing());

        // A tap on the notification opens a screen that closes at once.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(Robolectric.buildActivity(activityClass(tapped), tapped).setup().get().isFinishing());

        // Within a second of disable the service is stopped.
        GenericForegroundService.disable(app);
        idleFor(1000);
        assertEquals(GenericForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theOverlayRunsTheDelayedActionUnlessTappedAndHidesOnRequest() throws Exception {
        List<String> done = new ArrayList<>();
        // The caller's cancel window, three seconds
        OverlayActionAnimation.showDelayedAction(app, R.drawable.action_check, R.string.rate, 3000, () -> done.add("done"));
        Intent delayed = shadowOf(app).getNextStartedActivity();
        Activity overlay = Robolectric.buildActivity(activityClass(delayed), delayed).setup().get();
        // At 2000 of 3000 ms nothing has run; at 3000 the action runs and the overlay closes.
        idleFor(2000);
        assertEquals(List.of(), done);
        idleFor(1000);
        assertEquals(List.of("done"), done);
        assertTrue(overlay.isFinishing());

        // Created anew by the system while it counts down: the action runs once, and both close.
        OverlayActionAnimation.showDelayedAction(app, R.drawable.action_check, R.string.rate, 2000, () -> done.add("again"));
        Intent again = shadowOf(app).getNextStartedActivity();
        ActivityController<Activity> recreated = Robolectric.buildActivity(activityClass(again), again).setup();
        // recreate destroys the overlay and builds a new one from the same intent while the
        // countdown runs.
        recreated.recreate();
        idleFor(2000);
        // Only one "again" despite the recreated overlay.
        assertEquals(List.of("done", "again"), done);
        assertTrue(recreated.get().isFinishing());

        // A drawer action disabled while its overlay counts down runs nothing.
        NumberPickerActivity screen = Robolectric.buildActivity(NumberPickerActivity.class).setup().get();
        ActivityActionDrawerItem item = screen.getDrawer().addAction();
        item.setDelayedAction(R.drawable.action_check, R.string.rate, R.string.rate, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                done.add("clicked");
            }
        });
        // The click starts a countdown overlay, which is set up so its countdown runs.
        item.click();
        Intent countdown = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(activityClass(countdown), countdown).setup();
        // Disabling the item during the countdown stops the click: after two seconds done has no
        // "clicked".
        item.setDisabledAction(R.drawable.action_check, R.string.rate);
        idleFor(2000);
        assertEquals(List.of("done", "again"), done);

        // A processing overlay has no countdown and stays open until hide.
        OverlayActionAnimation.showProcessing(app, R.drawable.action_check, R.string.rate);
        Intent processing = shadowOf(app).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(activityClass(processing), processing).setup().get();
        assertFalse(shown.isFinishing());
        // hide finishes the shown overlay at once, with no idling.
        OverlayActionAnimation.hide(app);
        assertTrue(shown.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the intent's component class as an activity class; the cast is unchecked.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
