package com.jalnetra.wearlibrary.wear.complications;

import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

/**
 * A complication provider that shows the image ComplicationsData holds for its key, as a large
 * image or a small photo; with no image it answers "no data". Each update request also lets
 * ComplicationsData run the key's refresher when its period is up.
 */
public abstract class ComplicationProviderServiceBase extends ComplicationProviderService {

    /** The ComplicationsData key whose image this provider shows. */
    protected abstract String getComplication();

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        String key = getComplication();
        manager.updateComplicationData(complicationId, getComplicationData(key, type));
        ComplicationsData.onUpdateRequest(this, key, new ComponentName(this, getClass()));
    }

    private ComplicationData getComplicationData(String key, int type) {
        byte[] image = ComplicationsData.getImage(this, key);
        if (image != null) {
            Icon icon = Icon.createWithData(image, 0, image.length);
            if (type == ComplicationData.TYPE_LARGE_IMAGE) {
                return new ComplicationData.Builder(ComplicationData.TYPE_LARGE_IMAGE)
                        .setLargeImage(icon)
                        .build();
            }
            if (type == ComplicationData.TYPE_SMALL_IMAGE) {
                return new ComplicationData.Builder(ComplicationData.TYPE_SMALL_IMAGE)
                        .setSmallImage(icon)
                        .setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO)
                        .build();
            }
        }
        return new ComplicationData.Builder(ComplicationData.TYPE_NO_DATA).build();
    }
}
