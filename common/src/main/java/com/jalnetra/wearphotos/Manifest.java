/*
 * Exposes the app's custom permission name as a string constant under a nested permission class.
 */
package com.jalnetra.wearphotos;

import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public final class Manifest
{
    @UserClass
    public static final class permission
    {
        public static final String iab = "com.jalnetra.wearphotos.permission.iab";
    }
}
