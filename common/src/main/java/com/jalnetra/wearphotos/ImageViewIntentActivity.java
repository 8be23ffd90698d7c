/*
 * Shows one image sent from the phone: it reads a file URI from the intent, asks MediaProviderApi
 * to import it, and opens ImageActivity on the imported image with the rest of its folder as the
 * browsable list. The activity finishes once the import result is handled, or right away when no
 * URI is given.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.activities.ViewIntentActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;

import java.util.ArrayList;

@UserClass
public class ImageViewIntentActivity extends ViewIntentActivityBase
{
    @Override
    protected void onLoadFromIntent(Intent intent)
    {
        Analytics.logPageView(this, "Gallery", "Show image intent");

        Uri fileUri = intent.getParcelableExtra("EXTRA_PHONE_FILE_URI");
        if( fileUri != null ) {
            // The callback runs after the import, and getContext hands this activity to the data
            // layer.
            MediaProviderApi.getInstance().importFile(fileUri, new PhoneData.PhoneDataCallback<MediaProviderApiBase.ImageImportResult>() {
                @Override
                public Context getContext() {
                    return ImageViewIntentActivity.this;
                }
                @Override
                public void onDataReceived(MediaProviderApiBase.ImageImportResult res) {
                    // Nothing opens unless both the folder and the image came back, but the
                    // activity still finishes.
                    if( res.folder != null && res.image != null ) {
                        // Images come before videos in the list, and each group keeps its folder
                        // order.
                        ArrayList<MediaProviderApiBase.Media> media = new ArrayList<>();
                        for(MediaProviderApiBase.MediaImage image : res.folder.images) media.add(image);
                        for(MediaProviderApiBase.MediaVideo video : res.folder.videos) media.add(video);

                        ImageActivity.start(ImageViewIntentActivity.this, media, res.image, 23332);
                    }

                    ImageViewIntentActivity.this.finish();
                }
            });
        } else {
            getIntent().getData();
            finish();
        }
    }

    @Override
    protected int getAppTheme() {
        return R.style.WearAppThemeDark;
    }
}
