package com.jalnetra.wearphotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone app's start command (README): starts PhoneActivity with PhoneApplication (on the
 * TestPhoneApplication phone), prints what the screen shows and saves a picture of it as
 * target/phone-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAppStart extends AppStart {

    @Test
    public void start() throws Exception {
        show("target/phone-screen.png");
    }
}
