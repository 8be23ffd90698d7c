/*
 * Runs the phone companion screen and routes the ways into it. Static helpers build intents or
 * pending intents for PhoneActivity, each carrying one marker extra. onCreate (after the storage
 * permission check, on a fresh start only) and onNewIntent both pass the incoming intent to
 * showDialogAfterStart, which picks one dialog from those extras. The options menu reads
 * full-version and sign-in state from the base class and MediaProviderApi each time it is
 * prepared. Settings, sign-in and sign-out all go through the standalone warning first.
 */
package com.jalnetra.wearphotos;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.features.CompanionApp;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewDialog;

import java.util.Random;

@UserClass
public class PhoneActivity extends CompanionAppActivityBase {

  @FieldMetadata(field = -925797326278563395L)
  private static final String EXTRA_SIGN_IN = "EXTRA_SIGN_IN";

  @FieldMetadata(field = 3939426074289260640L)
  private static final String EXTRA_UPGRADE_NOTIFICATION_CLICKED = "EXTRA_UPGRADE_NOTIFICATION_CLICKED";

  /**
   * The context may be a non-Activity context, which needs FLAG_ACTIVITY_NEW_TASK to start an
   * activity; CLEAR_TOP removes any activities above an existing PhoneActivity in its task.
   */
  public static void showSignInDialog(Context context) {
    Intent intent = new Intent(context, PhoneActivity.class);
    intent.putExtra(EXTRA_SIGN_IN, true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  /**
   * A fresh random request code makes each call likely yield a separate PendingIntent rather than
   * updating one already issued for an equal intent. Extras are not part of PendingIntent
   * matching, so without it an older notification's PendingIntent could be reused.
   */
  public static PendingIntent getPackageUpgradedNotificationClickedPendingIntent(Context context) {
    Intent intent = new Intent(context, PhoneActivity.class);
    intent.putExtra(EXTRA_UPGRADE_NOTIFICATION_CLICKED, true);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    return PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * The source string travels in the EXTRA_SHOW_SHOP extra. This literal key is read back in
   * showDialogAfterStart and passed on to showShop, so both spellings must match.
   */
  public static PendingIntent getShowShopPendingIntent(Context context, String source) {
    Intent intent = new Intent(context, PhoneActivity.class);
    intent.putExtra("EXTRA_SHOW_SHOP", source);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    return PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @MethodMetadata(method = -1044114048314151875L)
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registers the app name, launcher icon and the two screenshots with the base class. The
    // settings button below opens SettingsActivity only from the standalone warning's callback.
    setContent(R.string.app_name_watch, R.drawable.ic_launcher_wear, 120000, new int[]{R.drawable.screenshot1, R.drawable.screenshot2});
    addFloatingButton(R.drawable.ic_settings, new View.OnClickListener() {
      @MethodMetadata(method = -507839255604713825L)
      @Override
      public void onClick(View v) {
        CompanionApp.showStandaloneWarning(PhoneActivity.this, new Runnable() {
          @MethodMetadata(method = -1056748833897389808L)
          @Override
          public void run() {
            SettingsActivity.show(PhoneActivity.this);
          }
        });
      }
    });

    // The start dialogs are shown only from this callback, after the storage permission check,
    // and not again when the system creates the screen anew (after a rotation, say).
    checkPermissions(new Runnable() {
      @MethodMetadata(method = -558532538076918545L)
      @Override
      public void run() {
        if (savedInstanceState == null) {
          showDialogAfterStart(getIntent());
        }
      }
    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @MethodMetadata(method = -603190725900750463L)
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents delivered to an instance that is already running go straight to the dialog choice,
    // with neither the permission check nor the saved-state test that onCreate applies.
    showDialogAfterStart(intent);
  }

  @MethodMetadata(method = -11609037853460715L)
  private void showDialogAfterStart(Intent intent) {
    if (intent.hasExtra("EXTRA_SHOW_SHOP")) {
      showShop(intent.getStringExtra("EXTRA_SHOW_SHOP"));
    } else if (intent.hasExtra(EXTRA_UPGRADE_NOTIFICATION_CLICKED)) {
      WhatsNewDialog.show(this);
    } else if (intent.hasExtra(EXTRA_SIGN_IN)) {
      MediaProviderApi.getInstance().signIn(this);
    } else {
      WhatsNewDialog.showCrossPromoOnce(this, new Runnable() {
        @MethodMetadata(method = 1884846307543451000L)
        @Override
        public void run() {
          // nothing to do after the cross promo
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The purchase item shows only without the full version, and the bundle item only when
    // isSingleFullVersion holds. Sign-in and sign-out test the same isSignedIn value with opposite
    // results, so they appear in place of each other.
    menu.findItem(R.id.mainMenuPurchase).setVisible(!isFullVersion());
    menu.findItem(R.id.mainMenuBundlePurchase).setVisible(isSingleFullVersion());
    menu.findItem(R.id.mainMenuSignIn).setVisible(!MediaProviderApi.getInstance().isSignedIn());
    menu.findItem(R.id.mainMenuSignOut).setVisible(MediaProviderApi.getInstance().isSignedIn());
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Settings, sign-in and sign-out run only inside the standalone warning's callback. True is
    // returned for every item, listed or not, so the superclass never receives a selection.
    switch (item.getItemId()) {
      case R.id.mainMenuSettings:
        CompanionApp.showStandaloneWarning(this, new Runnable() {
          @MethodMetadata(method = 2060199245122270637L)
          @Override
          public void run() {
            SettingsActivity.show(PhoneActivity.this);
          }
        });
        break;

      case R.id.mainMenuPurchase:
        showShopFromFullVersionButton();
        break;

      case R.id.mainMenuBundlePurchase:
        showShopFromBundleButton();
        break;

      case R.id.mainMenuAbout:
        showAboutDialog("about.html");
        break;

      case R.id.mainMenuSignIn:
        CompanionApp.showStandaloneWarning(this, new Runnable() {
          @MethodMetadata(method = 2209158252905436560L)
          @Override
          public void run() {
            MediaProviderApi.getInstance().signIn(PhoneActivity.this);
          }
        });
        break;

      case R.id.mainMenuSignOut:
        CompanionApp.showStandaloneWarning(this, new Runnable() {
          @MethodMetadata(method = 947975297799781092L)
          @Override
          public void run() {
            MediaProviderApi.getInstance().signOut();
          }
        });
        break;

      case R.id.mainMenuCommunity:
        showCommunities();
        break;

      case R.id.mainMenuWhatsNew:
        WhatsNewDialog.show(this);
        break;
    }
    return true;
  }
}
