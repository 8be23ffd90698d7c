package com.jalnetra.util;

import android.content.Context;

/**
 * Work that needs a context when it runs, e.g. once the user is present.
 */
public interface ContextRunnable {
	void run(Context context);
}
