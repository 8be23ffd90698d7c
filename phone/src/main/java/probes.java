/**
 * Static holder of fixed data with no methods: a long constant, an array of two class names and an
 * array of string keys, all public, static and non-final.
 */
public class probes
{
    public static long buildtime = 1579700173419L;
    /**
     * Both entries are bare names with no package prefix.
     */
    public static String[] classes = {
        "MyDefaultProbes", 
        "DefaultProbes"
    };
    /**
     * Entries are in no sorted order and include " " and "/" as items, so reordering or editing
     * one changes what every reader sees at that index.
     */
    public static String[] strings = {
        "app_version", "is_subscription", "language", "source", "session_start", "first_run", "activity_stop", 
        "crash", "notification", "features", "view", "in_app_product_impression", "user_info", "session_end", 
        " ", "build_app_id", "version_code", "window_hidden", "market_impression", "/", "market", "install", 
        "campaign", "other_app_uninstall", "sdk", "device", "build_variant", "market_click", "memory", "activity", 
        "android", "update", "medium", "locale", "currency_code", "manufacturer", "notification_shown", "is_update", 
        "term", "build_version_code", "other_app_impression", "activity_start", "process", "is_watch", "view_id", 
        "display", "in_app_product_purchase", "thread", "probes_time", "other_app_install", "url", "app_name", 
        "device_info", "version_name", "window_shown", "launch_action", "input_action", "notification_action", 
        "opt_in", "window", "touch_action"
    };
}
