package com.jalnetra.wearlibrary.wear.views;

import android.os.Bundle;

/**
 * A view that takes part in the watch's ambient (always-on) mode. The activity hands the calls of
 * WearableActivity to its drawer, and each layout passes them on to the content it holds.
 */
public interface AmbientView {
	void onEnterAmbient(Bundle ambientDetails);

	void onExitAmbient();

	void onUpdateAmbient();
}
