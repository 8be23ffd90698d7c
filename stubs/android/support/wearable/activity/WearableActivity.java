/*
 * Stand-in for the Wear support library's WearableActivity (not served by any registry): a small
 * working replacement with the members this project calls. A host has no ambient (always-on)
 * mode, so the activity records that ambient mode was asked for but never enters it; the ambient
 * hooks are there for subclasses to override.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;

    /** Asks for ambient mode; recorded only, since the host never goes ambient. */
    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    /** Always false: the host never enters ambient mode, even when it is enabled. */
    public boolean isAmbient() {
        return false;
    }

    /** Called when the activity enters ambient mode. */
    public void onEnterAmbient(Bundle ambientDetails) {
    }

    /** Called when the activity leaves ambient mode. */
    public void onExitAmbient() {
    }

    /** Called about once a minute while in ambient mode. */
    public void onUpdateAmbient() {
    }
}
