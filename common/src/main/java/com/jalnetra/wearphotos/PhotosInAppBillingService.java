/*
 * Sets up the shared billing service for one unlock product and times a one-day discount from the
 * app's first start. The constructor saves the first-start time in the "IAP" preferences once,
 * then may schedule a discount notification. getInstance casts the inherited static instance to
 * this class. Example with first start T: showShop offers the half-price product only between T+1h
 * and T+24h. The notification is scheduled for T+1h and only on a start before T+1h.
 */
package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.jalnetra.wearlibrary.phone.googleservices.GooglePlayInAppBillingService;
import com.jalnetra.wearlibrary.phone.util.AlarmNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PhotosInAppBillingService extends GooglePlayInAppBillingService {

	private static final long NON_SALE_PERIOD = DateUtils.HOUR_IN_MILLIS;
	/**
	 * 24 hours in ms
	 */
	private static final long SALE_PERIOD = DateUtils.HOUR_IN_MILLIS * 24;
	private static final long SALES_NOTIFICATION_TIME = DateUtils.HOUR_IN_MILLIS;

	private static final String IAP_PREFERENCES_FILE = "IAP";
	private static final String WAS_LICENSED_PREFERENCE_KEY = "WasLicensed";
	private static final String FIRST_START_TIME_PREFERENCES_KEY = "FirstStartTime";

	private static final String UNLOCK_KEY_PRODUCT_ID = "full_unlock_key";
	private static final String UNLOCK_KEY_SPECIAL_50_PERCENT_OFF_PRODUCT_ID = "full_unlock_key_special_50_percent_off";

	/**
	 * Buying either product counts as an unlock.
	 */
	private static final Set<String> ACCEPTED_UNLOCK_KEY_PRODUCTIDS = new HashSet<String>(Arrays.asList(
	        UNLOCK_KEY_PRODUCT_ID, UNLOCK_KEY_SPECIAL_50_PERCENT_OFF_PRODUCT_ID));

	// Placeholder for the encoded public key bytes
	private static final byte[] PUBLIC_KEY_BYTES = {0};

	private Context context;

	public static void init(Context context) {
		new PhotosInAppBillingService(context);
	}

	private PhotosInAppBillingService(Context context) {
		super(context);
		this.context = context;
		SharedPreferences sp = context.getSharedPreferences(IAP_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (!sp.contains(FIRST_START_TIME_PREFERENCES_KEY)) {
			// Written only on the first run, so later starts keep the original time; commit is
			// synchronous, so mayShowSaleNotification below reads it back.
			sp.edit().putLong(FIRST_START_TIME_PREFERENCES_KEY, System.currentTimeMillis()).commit();
		}
		mayShowSaleNotification();
	}

	public static PhotosInAppBillingService getInstance() {
		return (PhotosInAppBillingService)instance;
	}

	private void mayShowSaleNotification() {
		// Skipped once the user has ever held the license, even if it is now gone.
		if (!isLicensed() && !wasLicensed()) {
			long salesNotificationStartTime = getFirstStartTime() + SALES_NOTIFICATION_TIME;
			// Scheduling only before T+1h keeps the alarm in the future; a start at T+2h schedules
			// nothing.
			if (isInSalePeriod() && System.currentTimeMillis() < salesNotificationStartTime) {
				AlarmNotification.schedule(context, salesNotificationStartTime, R.drawable.ic_launcher_wear,
				        R.string.fifty_percent_off_notification_message, R.string.fifty_percent_off_notification_title,
				        R.string.fifty_percent_off_notification_text, PhoneActivity.getShowShopPendingIntent(context, "notification"));
			}
		}
	}

	@Override
	protected Set<String> getAcceptedProductIds() {
		return ACCEPTED_UNLOCK_KEY_PRODUCTIDS;
	}

	@Override
	protected void onUpdateLicense() {
		// Records the first licensing so sale notifications stop for good, and clears any pending
		// one.
		if (isLicensed() && !wasLicensed()) {
			context.getSharedPreferences(IAP_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
			        .putBoolean(WAS_LICENSED_PREFERENCE_KEY, true).commit();
			AlarmNotification.clear(context);
		}
	}

	@Override
	protected byte[] getPublicKeyBytes() {
		return PUBLIC_KEY_BYTES;
	}

	private boolean wasLicensed() {
		return context.getSharedPreferences(IAP_PREFERENCES_FILE, Context.MODE_PRIVATE).getBoolean(
		        WAS_LICENSED_PREFERENCE_KEY, false);
	}

	private long getFirstStartTime() {
		return context.getSharedPreferences(IAP_PREFERENCES_FILE, Context.MODE_PRIVATE).getLong(
		        FIRST_START_TIME_PREFERENCES_KEY, System.currentTimeMillis());
	}

	public void showShop(Activity activity, String tag) {
		String productId;
		// At T+30min the regular product is offered, at T+5h the discounted one, and at T+25h the
		// regular one again.
		if (isAfterInitialNonSaleTime() && isInSalePeriod()) {
			productId = UNLOCK_KEY_SPECIAL_50_PERCENT_OFF_PRODUCT_ID;
		} else {
			productId = UNLOCK_KEY_PRODUCT_ID;
		}
		startPurchaseProcessAsync(activity, productId, false, tag);
	}

	private boolean isInSalePeriod() {
		return System.currentTimeMillis() < getFirstStartTime() + SALE_PERIOD;
	}

	private boolean isAfterInitialNonSaleTime() {
		// The comparison is strict, so exactly T+1h is still outside the sale offer.
		return getFirstStartTime() + NON_SALE_PERIOD < System.currentTimeMillis();
	}
}
