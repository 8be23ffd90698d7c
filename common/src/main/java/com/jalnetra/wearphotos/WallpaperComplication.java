/*
 * Names the wallpaper complication by returning "WALLPAPER_COMPLICATION" from getComplication, and
 * leaves the rest of the provider work to its base class.
 */
package com.jalnetra.wearphotos;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;

@UserClass
public class WallpaperComplication extends ComplicationProviderServiceBase {
	@Override
	@MethodMetadata(method = 4311705270080526388L)
	protected String getComplication() {
		return "WALLPAPER_COMPLICATION";
	}
}
