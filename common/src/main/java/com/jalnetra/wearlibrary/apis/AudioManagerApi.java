/*
 * Keeps one shared instance that registers MusicActiveSelector with PhoneData when built, and
 * queryMusicActive sends a new selector through PhoneData, which hands a Boolean answer to the
 * callback. getInstance returns null until init or the constructor has run, and each new
 * construction replaces the instance.
 */
package com.jalnetra.wearlibrary.apis;

import android.content.Context;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.io.Serializable;

@UserClass
public class AudioManagerApi
{
	private Context context;

	private static AudioManagerApi instance;
	public static AudioManagerApi getInstance()
	{
		return instance;
	}
	public static void init(Context context)
	{
		new AudioManagerApi(context);
	}
	public AudioManagerApi(Context context)
	{
		instance = this;
		this.context = context;
		PhoneData.register(context, MusicActiveSelector.class, true, 0, 0, 0);
	}
	
	public void queryMusicActive(PhoneData.PhoneDataCallback<Boolean> callback)
	{
		PhoneData.query(context, new MusicActiveSelector(), callback);
	}
	
	@UserClass
	public static class MusicActiveSelector implements Serializable { }
}
