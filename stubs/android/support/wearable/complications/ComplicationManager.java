/*
 * Stand-in for the Wear support library's ComplicationManager (not served by any registry): a small
 * working replacement with the members this project calls. On a watch it passes a provider's answer
 * to the system; on the host it is also that "system" half: it keeps, per provider, which
 * complications were asked for (id and type, from the update requests delivered to the provider)
 * and the last data served for each, for ComplicationProviderUpdateRequester and for tests.
 */
package android.support.wearable.complications;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComplicationManager {
    /** Per provider: the complications asked for so far, id to requested type. */
    private static final Map<ComponentName, Map<Integer, Integer>> activeComplications = new HashMap<>();
    /** Per provider: the last data served, by complication id. */
    private static final Map<ComponentName, Map<Integer, ComplicationData>> servedData = new HashMap<>();

    private final ComponentName provider;

    ComplicationManager(ComponentName provider) {
        this.provider = provider;
    }

    /** The provider's answer for one complication: the system shows this data. */
    public void updateComplicationData(int complicationId, ComplicationData data) {
        if (data == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        synchronized (servedData) {
            Map<Integer, ComplicationData> byId = servedData.get(provider);
            if (byId == null) {
                byId = new HashMap<>();
                servedData.put(provider, byId);
            }
            byId.put(complicationId, data);
        }
    }

    /**
     * The system side: the last data the provider served for the complication, or null when it
     * served none.
     */
    public static ComplicationData getServedData(ComponentName provider, int complicationId) {
        synchronized (servedData) {
            Map<Integer, ComplicationData> byId = servedData.get(provider);
            return byId == null ? null : byId.get(complicationId);
        }
    }

    /** Records that the system asked the provider for the complication, so it counts as active. */
    static void recordActive(ComponentName provider, int complicationId, int type) {
        synchronized (activeComplications) {
            Map<Integer, Integer> byId = activeComplications.get(provider);
            if (byId == null) {
                byId = new LinkedHashMap<>();
                activeComplications.put(provider, byId);
            }
            byId.put(complicationId, type);
        }
    }

    /** The complications known to be active for the provider, id to type (a copy). */
    static Map<Integer, Integer> getActive(ComponentName provider) {
        synchronized (activeComplications) {
            Map<Integer, Integer> byId = activeComplications.get(provider);
            return byId == null ? new LinkedHashMap<Integer, Integer>() : new LinkedHashMap<>(byId);
        }
    }
}
