/*
 * Keeps one shared instance that registers PhoneClipboardTextSelector with PhoneData when built,
 * then asks the phone for its clipboard text by querying with a new selector, with the String
 * result going to the callback. getInstance stays null until init runs, and each new construction
 * overwrites it.
 */
package com.jalnetra.wearlibrary.apis;

import android.content.Context;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.io.Serializable;

@UserClass
public class ClipboardApi
{
	private Context context;

	private static ClipboardApi instance;
	public static ClipboardApi getInstance()
	{
		return instance;
	}
	public static void init(Context context)
	{
		new ClipboardApi(context);
	}
	public ClipboardApi(Context context)
	{
		instance = this;
		this.context = context;
		PhoneData.register(context, PhoneClipboardTextSelector.class, false, 0, 0, 0);
	}
	
	//query the current clipboard text of the phone
	public void queryPhoneClipboardText(PhoneData.PhoneDataCallback<String> callback)
	{
		PhoneData.query(context, new PhoneClipboardTextSelector(), callback);
	}
	
	@UserClass
	public static class PhoneClipboardTextSelector implements Serializable {	}
}
