package com.jalnetra.wearphotos;

import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@UserClass
public final class BuildConfig {

    @OnEnterToggle
    private static boolean $ON_ENTER_TOGGLE;

    @OnThrowToggle
    private static boolean $ON_THROW_TOGGLE;

    static
    {
        RT.onClassInit( BuildConfig.class, 2205699762986928224l, 2205699762986928224l );
    }


    /**
     * The application ID.
     */
    public static final String APPLICATION_ID = "com.jalnetra.wearphotos";

    /**
     * Build type.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Flavor.
     */
    public static final String FLAVOR = "";

    /**
     * Version code.
     */
    public static final int VERSION_CODE = 2003100010;

    /**
     * Version name.
     */
    public static final String VERSION_NAME = "1.0.200310";

    /**
     * The Debug State
     */
    public static final boolean DEBUG = false;

    public BuildConfig()
    {
        try
        {
            if( BuildConfig.$ON_ENTER_TOGGLE )
                RT.onEnter( -3441269800026811820l, null );
        }
        catch( Throwable t )
        {
            if ( BuildConfig.$ON_THROW_TOGGLE )
                RT.onThrow( t, -3441269800026811820l, null );
            throw t;
        }
    }
}
