package com.jalnetra.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands other apps content:// addresses for files under the app's files folder (res/xml/share_paths.xml).
 * Declared in the manifest with the authority <package>.shareprovider.
 */
public class ShareFileProvider extends FileProvider {

	public static Uri getUriForFile(Context context, File file) {
		return getUriForFile(context, context.getPackageName() + ".shareprovider", file);
	}
}
