/*
 * Presents a list of text choices handed in by the caller and returns the one the user taps as an
 * activity result. show() packs the choices into the launching intent, and onCreate() reads them
 * back into ListItem rows. It adds one more row at the end that opens the choices settings on the
 * phone, then wires the adapter and click listener. A tapped choice ends the activity through
 * finishWithResult(), while the configure row leaves it open.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UserClass
public class KeyboardChoicesActivity extends WearActivityBase {
	@FieldMetadata(field = 2814332382118051476L)
	private static final String EXTRA_CHOICES = "EXTRA_CHOICES";
	/**
	 * Key under which finishWithResult() stores the chosen text, for the caller to read back in
	 * onActivityResult.
	 */
	public static final String EXTRA_RESULT = "EXTRA_RESULT";

	@FieldMetadata(field = 1125506858371069941L)
	private ListActivityLayout layout;

	public static void show(Activity activity, int requestCode, List<String> choices) {
		Intent intent = new Intent(activity, KeyboardChoicesActivity.class);
		// The list is copied because the extra must be an ArrayList; a null list leaves the extra
		// unset, so the screen then shows only the configure row.
		if (choices != null)
			intent.putStringArrayListExtra(EXTRA_CHOICES, new ArrayList<String>(choices));
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	@MethodMetadata(method = -37357601722338645L)
	protected void onCreate(Bundle savedInstanceState) {
				RT.onContext(this, 1583824381454L, "photosWearRelease", "7f16e7a2", true, "https://probes-direct.vendor.example/project/PROJECT_ID/variant/photosWearRelease/audience/dev/probes.zip", "https://probes-cdn.vendor.example/project/PROJECT_ID/variant/photosWearRelease/audience/public/probes.zip", "https://ingest.vendor.example/api/report/v1alpha1/data/project/PROJECT_ID");
								
		super.onCreate(savedInstanceState);
		
		layout = new ListActivityLayout(this);
		setContentView(layout);
		hidePurchaseButton();

		layout.setListAdapter(new WearListViewAdpater<ListItem>() {
			
			@Override
			@MethodMetadata(method = 375803739345335584L)
			public CharSequence getText(ListItem item) {
				return item.choice;
			}
			
			@Override
			@MethodMetadata(method = 3724693134857303840L)
			public int getBulletIcon(ListItem item) {
				// The configure row gets the "more" icon and every plain choice the choices icon,
				// so the two kinds look different.
				return item.isConfigureAction ? R.drawable.action_more_horizontal : R.drawable.action_choices;
			}
		});
		layout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
			
			@Override
			@MethodMetadata(method = 345581261684208449L)
			public void onItemClick(ListItem item) {
				// The configure row does not finish: it plays the open-on-phone animation and asks
				// the phone to start its PhoneActivity with the settings extra, leaving this list
				// on screen.
				if (item.isConfigureAction) {
					ConfirmAnimation.showOpenOnPhone(KeyboardChoicesActivity.this, R.string.settings_choices_configure_on_phone);
					Map<String, String> extras = new HashMap<String, String>();
					extras.put("EXTRA_SETTINGS", "Settings");
					PhoneIntents.openActivity(KeyboardChoicesActivity.this, getPackageName() + ".PhoneActivity", extras);
				} else
					finishWithResult(item.choice);
			}
			
			@Override
			@MethodMetadata(method = -1170230481375304675L)
			public void onItemLongClick(ListItem item) {
				
			}
			
			@Override
			@MethodMetadata(method = -4839692456058737200L)
			public void onTopEmptyRegionClick() {
				
			}
			
			@Override
			@MethodMetadata(method = -207822040635025176L)
			public void onTopEmptyRegionLongClick() {
				
			}
		});
		// Rows keep the order of the passed list, and duplicate strings become separate rows that
		// return the same text; for example ["Yes", "No"] yields Yes, No, then the configure row.
		List<ListItem> items = new ArrayList<KeyboardChoicesActivity.ListItem>();
		List<String> extraChoices = getIntent().getStringArrayListExtra(EXTRA_CHOICES);
		if (extraChoices != null) 
			for (String choice : extraChoices) 
				items.add(new ListItem(choice));
		// last entry opens the choices settings on the phone
		ListItem configureAction = new ListItem(getString(R.string.settings_choices_configure));
		configureAction.setConfigureAction();
		items.add(configureAction);
		layout.setListItems(items);
		layout.disableRefreshing();
	}
	
	/**
	 * One list row. Plain choices carry the text returned on tap, and the single configure row is
	 * marked only through setConfigureAction().
	 */
	@UserClass
	private static class ListItem {
		@FieldMetadata(field = -44205616546226029L)
		public String choice;
		@FieldMetadata(field = -5139214844713362304L)
		public boolean isConfigureAction = false;

		public ListItem(String choice) {
			this.choice = choice;
		}
		
		@MethodMetadata(method = -6626528051974656399L)
		public void setConfigureAction() {
			isConfigureAction = true;
		}
	}
	
	@MethodMetadata(method = 4512565826142239968L)
	private void finishWithResult(String choice) {
		// RESULT_OK with the choice under EXTRA_RESULT; backing out without a tap leaves
		// RESULT_CANCELED, so callers should check the result code.
		Intent result = new Intent();
		result.putExtra(EXTRA_RESULT, choice);
		setResult(RESULT_OK, result);
		finish();
	}
	
	
}
