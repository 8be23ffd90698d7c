package com.jalnetra.wearphotos;

import com.jalnetra.wearlibrary.wear.features.CompanionApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch app's start command (README): starts WearActivity with WearApplication, prints what
 * the screen shows and saves a picture of it as target/watch-screen.png; with
 * -Dwatch.standalone=true the watch runs standalone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchAppStart extends AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("watch.standalone")) {
            // as if the user had chosen to go on without the phone app
            CompanionApp.setUserChoiceStandalone(RuntimeEnvironment.getApplication());
        }
        show("target/watch-screen.png");
    }
}
