/*
 * Reports a round screen only when Build.MODEL exactly matches one of a fixed list of model
 * strings; any other model, or a null one, gives false.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.os.Build;

public class Model {
    public static boolean isRoundWatch() {
        if (Build.MODEL == null) return false;
        switch (Build.MODEL) {
            case "Moto 360":
            case "LG Watch Urbane":
            case "G Watch R":
            case "G Watch R2":
            case "HUAWEI WATCH":
            case "TAG Heuer":
            case "Ticwatch":
                return true;
            default:
                return false;
        }
    }
}
