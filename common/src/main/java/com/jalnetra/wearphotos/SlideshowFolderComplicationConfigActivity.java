/*
 * Lets the user choose a media folder for the slideshow folder complication. onCreate asks
 * MediaProviderApi for the folder list, and the callback keeps only the folders that hold images,
 * then calls refreshList. getPreferences turns the kept folders into one titled row each. A click
 * maps the row's title back to a folder, registers that folder as the complication's source, and
 * finishes with RESULT_OK.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@UserClass
public class SlideshowFolderComplicationConfigActivity extends WearPreferencesActivityBase {
	/**
	 * Stays null until the first non-empty reply arrives, so getPreferences returns an empty list
	 * before then.
	 */
	@FieldMetadata(field = -170659854568415472L) private ArrayList<MediaProviderApiBase.MediaFolder> folders;
	
	@Override
	@MethodMetadata(method = 76412571553165627L)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MediaProviderApi.getInstance().queryFolders(
			new PhoneData.PhoneDataCallback<ArrayList<MediaProviderApiBase.MediaFolder>>() {
				@Override
				@MethodMetadata(method = -2266843946811932308L)
				public Context getContext() {
					return SlideshowFolderComplicationConfigActivity.this;
				}
				
				@Override
				@MethodMetadata(method = 1175554242236014935L)
				public void onDataReceived(ArrayList<MediaProviderApiBase.MediaFolder> data) {
					// A null or empty reply leaves folders and the shown list unchanged.
					if (data != null && !data.isEmpty()) {
						folders = new ArrayList<MediaProviderApiBase.MediaFolder>();
						for (MediaProviderApiBase.MediaFolder folder : data) {
							// Folders with null or empty image lists are dropped. A reply of three
							// folders where one has no images gives two rows.
							if (folder != null && folder.images != null && !folder.images.isEmpty())
							{
								folders.add(folder);
							}
						}
						
						refreshList();
					}
				}
			}
		);
	}
	
	@Override
	@MethodMetadata(method = -1216965262112273008L)
	protected List<Preference> getPreferences() {
		if (folders != null) {
			List<Preference> preferences = new ArrayList<Preference>();
			for (MediaProviderApiBase.MediaFolder folder : folders) {
				Preference pref = new Preference(this);
				pref.setTitle(folder.name);
				pref.setIcon(R.drawable.action_select_folder);
				// The folder name serves as both title and key, and onPreferenceClick matches on
				// the title.
				pref.setKey(folder.name);
				preferences.add(pref);
			}
			
			return preferences;
		}
		
		return Collections.emptyList();
	}
	
	@Override
	@MethodMetadata(method = 6371421176833214544L)
	protected void onPreferenceClick(Preference preference) {
		super.onPreferenceClick(preference);
		
		for (MediaProviderApiBase.MediaFolder folder : folders) {
			// The first folder whose name equals the clicked title is picked, so among folders
			// with the same name only the first can ever be chosen.
			if (folder.name.equals(preference.getTitle())) {
				MediaProviderApi.getInstance().addSlideshowFolderComplication(folder);
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}
}
