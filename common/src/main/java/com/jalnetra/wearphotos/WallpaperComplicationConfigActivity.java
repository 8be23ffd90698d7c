/*
 * Lets the user pick a single photo for the wallpaper complication. getPreferences offers one
 * action row that opens the photo picker with REQUEST_PHOTO. onActivityResult takes the picked
 * image out of the returned intent, asks MediaProviderApi for its bytes, and stores them with
 * ComplicationsData under the wallpaper key before finishing with RESULT_OK.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.ActionPreference;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class WallpaperComplicationConfigActivity extends WearPreferencesActivityBase {
	/**
	 * Ties the picker's result back to this screen in onActivityResult.
	 */
	@FieldMetadata(field = -3151947756668809785L) private static final int REQUEST_PHOTO = 4387;
	
	@Override
	@MethodMetadata(method = -1181980300019062489L)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other request codes and cancelled picks are ignored, and the screen stays open.
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			MediaProviderApiBase.MediaImage mediaImage = (MediaProviderApiBase.MediaImage) IntentHelper.getObject(data, "EXTRA_PICKED_PHOTO");
			MediaProviderApi.getInstance().queryImage(mediaImage,
				new PhoneData.PhoneDataCallback<byte[]>() {
					@Override
					@MethodMetadata(method = 300642607668597304L)
					public Context getContext() {
						return WallpaperComplicationConfigActivity.this;
					}
					
					@Override
					@MethodMetadata(method = 3777177035072833952L)
					public void onDataReceived(byte[] data) {
						// The key matches the string that WallpaperComplication.getComplication
						// returns.
						ComplicationsData.setImage(WallpaperComplicationConfigActivity.this,
								"WALLPAPER_COMPLICATION", data);
						
						// The result is set and the screen closed only once the bytes arrive, not
						// as soon as the picker returns.
						setResult(RESULT_OK);
						finish();
					}
				}
			);
		}
	}
	
	@Override
	@MethodMetadata(method = -1035070040613458640L)
	protected List<Preference> getPreferences() {
		List<Preference> preferences = new ArrayList<Preference>(1);
		ActionPreference preference = new ActionPreference(this);
		preferences.add(preference);
		// The row does no work of its own beyond starting the picker, and the outcome comes back
		// through onActivityResult.
		preference.setAction(new Runnable() {
			@Override
			@MethodMetadata(method = -2389618510722682785L)
			public void run() {
				WearActivity.startPicker(WallpaperComplicationConfigActivity.this, REQUEST_PHOTO);
			}
		});
		
		preference.setIcon(R.drawable.action_image);
		preference.setTitle(R.string.complication_choose_photo);
		
		return preferences;
	}
}
