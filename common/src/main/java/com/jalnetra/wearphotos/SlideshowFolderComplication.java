/*
 * Names the slideshow folder complication by returning "SLIDESHOW_FOLDER_COMPLICATION" from
 * getComplication, and leaves the rest of the provider work to its base class.
 */
package com.jalnetra.wearphotos;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;

@UserClass
public class SlideshowFolderComplication extends ComplicationProviderServiceBase {
	@Override
	@MethodMetadata(method = -6313663435000464425L)
	protected String getComplication() {
		return "SLIDESHOW_FOLDER_COMPLICATION";
	}
}
