/*
 * Names the slideshow complication by returning "SLIDESHOW_COMPLICATION" from getComplication, and
 * leaves the rest of the provider work to its base class.
 */
package com.jalnetra.wearphotos;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;

@UserClass
public class SlideshowComplication extends ComplicationProviderServiceBase {
	@Override
	@MethodMetadata(method = 5596502775252230400L)
	protected String getComplication() {
		return "SLIDESHOW_COMPLICATION";
	}
}
