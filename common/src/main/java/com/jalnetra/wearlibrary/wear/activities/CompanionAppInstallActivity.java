/*
 * Shows a wearable form asking the user to install the phone companion app. The form is started
 * for a result by show, which passes a message string resource and a required flag as extras.
 * onCreate reads those extras and uses the flag and the phone's Play Store availability to decide
 * which buttons to add. It also starts a connection check that closes the screen once the phone
 * reports connected. Each button logs its choice under the same analytics event name, and only the
 * cancel and continue buttons finish the screen themselves.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;
import com.google.android.wearable.playstore.PlayStoreAvailability;

@UserClass
public class CompanionAppInstallActivity extends WearActivityBase {
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE"; // int
    private static final String EXTRA_REQUIRED = "EXTRA_REQUIRED"; // bool

    /**
     * messageResId must name a real string resource, because onCreate passes it straight to
     * getString. Setting required swaps the title, skips the Play Store query and removes the
     * continue-standalone option.
     */
    public static void show(Activity activity, int requestCode, int messageResId, boolean required) {
        Intent intent = new Intent(activity, CompanionAppInstallActivity.class);
        intent.putExtra(EXTRA_MESSAGE, messageResId);
        intent.putExtra(EXTRA_REQUIRED, required);
        activity.startActivityForResult(intent, requestCode);
    }

    public CompanionAppInstallActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the purchase button
        hidePurchaseButton();

        // Close this screen as soon as the phone is connected
        Connection.checkConnection(this, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                if (isConnected) {
                    finish();
                }
            }
        });

        // Get extras and detect if required
        int messageResId = getIntent().getIntExtra(EXTRA_MESSAGE, 0);
        boolean required = getIntent().getBooleanExtra(EXTRA_REQUIRED, false);

        // Check if the companion app can be installed; the Play Store is only queried when not required
        boolean canInstall = required || (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(this) != PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE);

        // Layout
        FormActivityLayout view = new FormActivityLayout(this);
        setContentView(view);

        FormTitleView title = new FormTitleView(this);
        view.appendView(title);
        if (required) {
            title.setTitle(getResources().getString(R.string.install_companion_app_required));
        } else {
            title.setTitle(getResources().getString(R.string.install_companion_app));
        }

        FormTextView text = new FormTextView(this);
        view.appendView(text);
        text.setText(getResources().getString(messageResId));

        // With required true, canInstall is always true and the continue block below is skipped,
        // so the install button is the only action on the form.
        if (canInstall) {
            FormButton installApp = new FormButton(this);
            view.appendView(installApp);
            installApp.setAction(R.drawable.open_on_phone,
                    R.string.install_companion_app_install,
                    new FormButton.OnActionListener() {
                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        public void onClick() {
                            // Sends the install request to the phone but does not finish this
                            // screen, unlike the other two handlers.
                            PhoneIntents.installPhoneApp(CompanionAppInstallActivity.this);

                            Analytics.logEvent(CompanionAppInstallActivity.this, "Install_Companion_Choice", "install");
                        }
                    });
        } else {
            // Reached only when the app is not required and the phone reports the Play Store unavailable.
            FormButton cancel = new FormButton(this);
            view.appendView(cancel);
            cancel.setAction(R.drawable.action_cancel,
                    R.string.install_companion_app_install_cancel,
                    new FormButton.OnActionListener() {
                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        public void onClick() {
                            Analytics.logEvent(CompanionAppInstallActivity.this, "Install_Companion_Choice", "cancel");

                            finish();
                        }
                    });
        }

        // Continue
        if (!required) {
            FormButton continueStandalone = new FormButton(this);
            view.appendView(continueStandalone);
            continueStandalone.setAction(R.drawable.action_watch,
                    R.string.insttall_companion_app_standalone,
                    new FormButton.OnActionListener() {
                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        public void onClick() {
                            // Records the standalone choice through CompanionApp before logging
                            // the event and closing.
                            CompanionApp.setUserChoiceStandalone(CompanionAppInstallActivity.this);

                            Analytics.logEvent(CompanionAppInstallActivity.this,
                                    "Install_Companion_Choice", "standalone");

                            finish();
                        }
                    });
        }
    }
}
