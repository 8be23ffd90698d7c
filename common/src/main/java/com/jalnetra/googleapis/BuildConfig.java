package com.jalnetra.googleapis;

import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalnetra.googleapis";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public BuildConfig() {
        try {
            if ($ON_ENTER_TOGGLE) {
                RT.onEnter(3697404212603939712L, null);}
        } catch (Throwable $ae$) {
            if ($ON_THROW_TOGGLE) {
                RT.onThrow($ae$, 3697404212603939712L, null);}
            throw $ae$;
        }
    }

    @OnEnterToggle
    static private boolean $ON_ENTER_TOGGLE;
    @OnThrowToggle
    static private boolean $ON_THROW_TOGGLE;
    static {RT.onClassInit(BuildConfig.class, -1436598421935165636L, -1436598421935165636L);}
}
