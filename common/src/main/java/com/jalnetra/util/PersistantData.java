package com.jalnetra.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Serializable value per key, each in its own file under the app's files folder.
 */
public class PersistantData {

	private static final String TAG = "PersistantData";

	private static File getFile(Context context, String key) {
		return new File(new File(context.getFilesDir(), "persistant"), key);
	}

	/**
	 * Returns the value saved under key, or defaultValue when there is none or it can't be read.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T load(Context context, String key, T defaultValue) {
		File file = getFile(context, key);
		if (!file.exists()) {
			return defaultValue;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (T) in.readObject();
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + key, e);
			return defaultValue;
		}
	}

	/**
	 * Saves value under key; a null value removes the key. The value must be Serializable.
	 */
	public static synchronized void save(Context context, String key, Object value) {
		File file = getFile(context, key);
		if (value == null) {
			file.delete();
			return;
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(value);
		} catch (Exception e) {
			Log.w(TAG, "cannot save " + key, e);
			tmp.delete();
			return;
		}
		tmp.renameTo(file);
	}
}
