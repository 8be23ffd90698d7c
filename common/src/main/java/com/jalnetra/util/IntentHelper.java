/*
 * Stores a Serializable object in an Intent as a Java-serialized byte array extra and reads it
 * back by deserializing that array.
 */
package com.jalnetra.util;

import android.content.Intent;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@UserClass
public class IntentHelper {
	
	public static Object getObject(Intent i, String name) {
		if (i == null) {
			return null;
		}
		return toObject(i.getByteArrayExtra(name));
	}
	
	
	/**
	 * Returns null both when the extra is missing and when reading the object throws, so callers
	 * cannot tell the two cases apart.
	 */
	@MethodMetadata(method = 13640042121316443L)
	private static Object toObject( byte[] bytes){
	     Object obj = null;
	     if(bytes!=null) { 
	         try {
	             ByteArrayInputStream bis = new ByteArrayInputStream (bytes);
	             ObjectInputStream ois = new ObjectInputStream (bis);
	             obj = ois.readObject();
	         } catch (Exception e) {
	             // conversion/deserialization exception
	         }
	     }
	    return obj;
	}
	
	public static void putExtra(Intent i, String name, Serializable o) {
		i.putExtra(name, toByteArray(o));
	}
	
	/**
	 * On any serialization failure this returns null, so putExtra then stores a null extra under
	 * the name.
	 */
	@MethodMetadata(method = 1946298248576707896L)
	private static Serializable toByteArray(Serializable o) {    
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos); 
			oos.writeObject(o);
			// Closing flushes the object stream into bos before its bytes are taken.
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
