package com.jalnetra.wearphotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch app's start command (README): starts WearActivity with WearApplication, prints what
 * the screen shows and saves a picture of it as target/watch-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchAppStart extends AppStart {

    @Test
    public void start() throws Exception {
        show("target/watch-screen.png");
    }
}
