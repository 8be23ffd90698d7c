/*
 * Stand-in for the Wear support library's ComplicationProviderUpdateRequester (not served by any
 * registry): a small working replacement with the members this project calls. It asks the provider
 * to update its complications by sending it one update request Intent
 * (ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST, with the complication's id and
 * type) per complication known to be active for it; a complication is known once the provider has
 * had an update request for it. With none known, nothing is sent.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class ComplicationProviderUpdateRequester {
    private final Context context;
    private final ComponentName provider;

    public ComplicationProviderUpdateRequester(Context context, ComponentName provider) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.provider = provider;
    }

    public void requestUpdateAll() {
        for (Map.Entry<Integer, Integer> complication : ComplicationManager.getActive(provider).entrySet()) {
            Intent intent = new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST);
            intent.setComponent(provider);
            intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, (int) complication.getKey());
            intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_TYPE, (int) complication.getValue());
            context.startService(intent);
        }
    }
}
