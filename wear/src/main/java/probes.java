/**
 * Holds three public static tables with no methods: a short array of class names, a longer array
 * of event and property key strings, and a fixed build time value, all set once when the class is
 * initialized.
 */
public class probes {
  /**
   * The field is not final and arrays are mutable, so any code can replace entries or the whole
   * array.
   */
  public static String [] classes = {
"MyDefaultProbes",
"Wear",
"DefaultProbes",
  };
  /**
   * Entries include single-character separators, a space and a slash, alongside the key names.
   */
  public static String [] strings = {
"app_version",
"is_subscription",
"language",
"setUserChoiceStandalone",
"source",
"session_start",
"first_run",
"activity_stop",
"crash",
"notification",
"features",
"view",
"in_app_product_impression",
"user_info",
"session_end",
" ",
"build_app_id",
"version_code",
"window_hidden",
"playstore_available",
"market_impression",
"/",
"market",
"install",
"standalone_mode",
"campaign",
"other_app_uninstall",
"sdk",
"device",
"build_variant",
"market_click",
"memory",
"activity",
"android",
"update",
"medium",
"locale",
"currency_code",
"manufacturer",
"notification_shown",
"is_update",
"term",
"build_version_code",
"other_app_impression",
"activity_start",
"process",
"is_watch",
"view_id",
"display",
"in_app_product_purchase",
"thread",
"probes_time",
"other_app_install",
"url",
"setUserChoiceCompanion",
"app_name",
"device_info",
"version_name",
"window_shown",
"launch_action",
"input_action",
"notification_action",
"opt_in",
"window",
"touch_action",
  };
  /**
   * Stored as a long literal; like the arrays, it can be reassigned.
   */
  public static long buildtime = 1579700173419L;
}
