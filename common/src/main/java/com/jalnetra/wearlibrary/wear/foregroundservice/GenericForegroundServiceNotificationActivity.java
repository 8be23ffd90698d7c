/*
 * Target of the foreground notification's tap; onCreate finishes it at once, so it shows no
 * content of its own.
 */
package com.jalnetra.wearlibrary.wear.foregroundservice;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class GenericForegroundServiceNotificationActivity extends Activity {
    @MethodMetadata(method = -198382197751275099L)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
