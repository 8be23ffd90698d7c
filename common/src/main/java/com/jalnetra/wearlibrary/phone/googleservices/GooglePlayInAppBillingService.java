/*
 * Connects to the Google Play Store in-app billing service, verifies signed purchases against a
 * key the subclass supplies, and marks the app licensed when an accepted product is owned. The
 * constructor requests a bind; once onServiceConnected stores the remote interface it sets
 * initComplete, wakes any thread waiting in getInAppBillingService and queues a check of existing
 * purchases. All remote billing calls run one after another on a single-thread executor, while
 * purchase screens, licence updates and toasts are posted to the handler of the constructing
 * thread. The hosting activity must pass its activity results to onShopActivityResult so a
 * completed purchase is verified and reported to analytics. Subclasses decide which product ids
 * unlock the app and what happens when the licence changes.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jalnetra.wearlibrary.phone.features.LicenseManager;
import com.google.android.gms.analytics.HitBuilders;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service verifies purchases and supports in-app billing.
 */
public abstract class GooglePlayInAppBillingService {
    private Context context;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that ran the
     * constructor; purchase screens, licence updates and toasts all go through it.
     */
    private Handler handler;
    /**
     * One core and one maximum thread with an unbounded queue, so billing tasks run one at a time
     * in submission order, and the blocking wait in getInAppBillingService happens here rather
     * than on the posting thread.
     */
    private ThreadPoolExecutor executor;

    private static final boolean IN_APP_PURCHASE_ENABLED = true;
    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built
     * service, or null before any.
     */
    protected static GooglePlayInAppBillingService instance;

    /**
     * Guards inAppBillingService, initComplete and the Play Store availability flags, and is the
     * monitor getInAppBillingService waits on until the bind attempt has finished one way or
     * another.
     */
    private Object syncLock = new Object();
    private IInAppBillingService inAppBillingService;
    private ServiceConnection serviceConnection;
    private String packageName;
    /**
     * Fresh random developer payload for the current buy intent; processInAppPurchaseData compares
     * it with the payload inside a just-returned purchase.
     */
    private AtomicReference<String> payload = new AtomicReference<String>("");
    /**
     * Written by executor threads in processInAppPurchaseData and read from any thread, hence
     * volatile; once set true nothing in this class sets it back.
     */
    private volatile boolean licensed;
    private boolean bindRequestedSuccessfully;
    /**
     * True once binding has either connected or been found impossible; reset to false on
     * disconnect so later callers wait again.
     */
    private boolean initComplete;
    /**
     * Set while a purchase check is queued or running, so repeated requests collapse into a single
     * task.
     */
    private boolean checkAlreadyPurchasedPending;
    /**
     * These three flags are set during the bind attempt and read by checkBillingSupported to tell
     * the user why billing cannot start.
     */
    private boolean isGooglePlayStoreInstalled;
    private boolean isGooglePlayStoreIabServiceAvailable;
    private boolean isGooglePlayStoreIabServiceBindRequestedSuccessfully;
    /**
     * Source string from the last startPurchaseProcessAsync call, sent with the conversion event.
     */
    private String purchaseSource;

    // Debugging
    private static final boolean DEBUG = true;
    /**
     * Sized one above LOG_CAPACITY because log adds an entry before trimming, so the deque briefly
     * holds LOG_CAPACITY + 1 entries.
     */
    private ArrayDeque<String> lastLogEntries = new ArrayDeque<String>(
    		LOG_CAPACITY + 1);
    private Object logLock = new Object();
    private static final int LOG_CAPACITY = 2000;
    
    // Constants
    private static final int REQUEST_IN_APP_PURCHASE = 1194684;
    private static final String COMMUNICATION_ERROR =
    		"Error communicating with Play Store service.";
    private static final int MINIMUM_API_VERSION = 3;
    
    // Share of the price that remains after Google's cut, and the assumed
    // number of billing periods a subscription is worth.
    private static final double REVENUE_AFTER_GOOGLE_FACTOR = 0.7;
	private static final double SUBSCRIPTION_LIFETIME_VALUE_FACTOR = 2.0;
    
    /**
     * Constants are declared in the order of the numeric codes the billing service returns, so a
     * constant's ordinal is its code; reordering them would misread every response.
     */
    private enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        /**
         * Maps a raw code by position: 0 gives RESULT_OK, 7 gives RESULT_ITEM_ALREADY_OWNED, and
         * anything outside 0 to 8, such as -1 or 12, falls back to RESULT_ERROR instead of
         * throwing.
         */
        private static ResponseCode valueOf(int index) {
        	ResponseCode values[] = ResponseCode.values();
            return (index >= 0 && index < values.length) ?
            		values[index] : RESULT_ERROR;
        }
    }

    /**
     * Outcome of the purchase screen: a new purchase, an item the store reports as already owned,
     * or anything else, including a purchase that failed verification.
     */
    private enum InAppPurchaseActivityResultState {
    	OK_PURCHASED,
    	OK_ALREADY_OWNED,
    	ERROR
    }
    
    /**
     * The two-argument constructor is used only for the two OK states, always with a verified
     * non-null purchase; ERROR results carry a null purchase.
     */
    private static class InAppPurchaseActivityResult {
    	public final InAppPurchaseActivityResultState state;
    	public final Security.VerifiedPurchase purchase;
    	
    	private InAppPurchaseActivityResult(
    			InAppPurchaseActivityResultState state,
    			Security.VerifiedPurchase purchase) {
    		this.state = state;
    		this.purchase = purchase;
    	}
    	
    	private InAppPurchaseActivityResult(
    			InAppPurchaseActivityResultState state) {
    		this.state = state;
    		this.purchase = null;
    	}
    }

    public interface GetSkuDetailsCallback {
    	void onSuccess(Map<String,SkuDetails> skuDetails);
    	void onError(String error);
    }
    
    /**
     * price is the store's formatted display text, while priceInMicros is the amount times one
     * million, for example 2990000 for 2.99.
     */
    public static class SkuDetails {
    	public final String type;
    	public final String id;
    	public final String title;
    	public final String description;
    	public final String price;
    	public final long priceInMicros;
    	public final String currencyCode;
    	
    	public SkuDetails(String type, String id, String title,
    			String description, String price, long priceInMicros,
    			String currencyCode) {
    		this.type = type;
    		this.id = id;
    		this.title = title;
    		this.description = description;
    		this.price = price;
    		this.priceInMicros = priceInMicros;
    		this.currencyCode = currencyCode;
		}
    }

    /**
     * Its message is meant for the user; startPurchaseProcessAsync shows it as a toast.
     */
    private static class InAppBillingException extends Exception {
		public InAppBillingException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InAppBillingException(String detailMessage) {
			super(detailMessage);
		}
    }

    /**
     * Separates RESULT_USER_CANCELED from real errors so callers can drop a cancellation without
     * showing anything.
     */
    private static class InAppBillingUserCancelledException extends Exception {
    }

	/**
	 * Must run on a thread with a Looper because the Handler is created here. Without the billing
	 * permission nothing is bound and the availability flags stay false, so a later purchase
	 * attempt fails in checkBillingSupported with the not-installed message.
	 */
	public GooglePlayInAppBillingService(Context context) {
		this.context = context;

		// Registered before binding, so getInstance already works while the connection is pending.
		GooglePlayInAppBillingService.instance = this;
		
		// Initially, IAP is not licensed
		licensed = false;
		purchaseSource = "";
		
		handler = new Handler();
		executor = new ThreadPoolExecutor(
				1, 1, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());

		if (IN_APP_PURCHASE_ENABLED &&
				hasInAppBillingPermission()) {
			// Only if IAP is enabled and if app has billing permission -
			// otherwise we would get a security exception
	    	packageName = context.getPackageName();
	        ensureBindToMarketServiceRequested();
		}
	}

	/**
	 * Call from the hosting activity's onActivityResult; other request codes are ignored, so the
	 * activity can share it with its own requests. resultCode is not read, because the outcome is
	 * taken from the response code inside data.
	 */
	public void onShopActivityResult(
			int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IN_APP_PURCHASE) {
			onInAppPurchaseResult(data);
		}
	}

	public static GooglePlayInAppBillingService getInstance() {
		return instance;
	}

	/**
	 * Asks the package manager for the Play Store package; a NameNotFoundException means it is not
	 * installed.
	 */
	private boolean isGooglePlayStoreInstalled() {
	    PackageManager pm = this.context.getPackageManager();
	    try {
	        pm.getPackageInfo("com.android.vending", 0);
	        return true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }    
	}

	/**
	 * Unbinds only if bindService returned true, because unbinding a connection that was never
	 * registered throws IllegalArgumentException.
	 */
	public void shutdown() {
		if (serviceConnection != null) {
			if (bindRequestedSuccessfully) {
				context.unbindService(serviceConnection);
			}

			synchronized(syncLock) {
				inAppBillingService = null;
			}

			bindRequestedSuccessfully = false;
			serviceConnection = null;
		}
	}
	
	protected boolean isLicensed() {
		return licensed;
	}
	
	/**
	 * A missing RESPONSE_CODE extra reads as 0, which is RESULT_OK. For OK and ITEM_ALREADY_OWNED
	 * the data is verified with justPurchased true, so its payload must match the one sent with
	 * getBuyIntent, and verification unlocks the app as a side effect. Every path that is not a
	 * verified success yields ERROR.
	 */
	private InAppPurchaseActivityResult processInAppPurchaseActivityResult(
    		Intent data) {
		if (data == null) {
			log("Null data in activity result");
			return new InAppPurchaseActivityResult(
					InAppPurchaseActivityResultState.ERROR);
		} else {
			ResponseCode responseCode = ResponseCode.valueOf(
					data.getIntExtra("RESPONSE_CODE", 0));
			log("Received activity result - response code: " +
					data.getIntExtra("RESPONSE_CODE", 0));
	    	if (responseCode == ResponseCode.RESULT_OK ||
	    			responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
	    		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	    		Security.VerifiedPurchase purchase = processInAppPurchaseData(
	    				purchaseData, dataSignature, true);
	    		if (purchase == null) {
	    			log("Null purchase in activity result");
	    			return new InAppPurchaseActivityResult(
	    					InAppPurchaseActivityResultState.ERROR);
	    		}
    	    	if (responseCode == ResponseCode.RESULT_OK) {
    	    		return new InAppPurchaseActivityResult(
    	    				InAppPurchaseActivityResultState.OK_PURCHASED, purchase);
    	    	} else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
    	    		log("Item already owned");
    	    		// Also re-reads all owned purchases in the background so the licence state
    	    		// follows the store.
    	    		checkAlreadyPurchasedAsync();
    	    		return new InAppPurchaseActivityResult(
    	    				InAppPurchaseActivityResultState.OK_ALREADY_OWNED,
    	    				purchase);
    	    	}
	    	} else {
		        try {
		            // Only a user cancellation is logged here; any other billing error is
		            // swallowed without a message.
		            checkResponseCode(responseCode);
		        } catch (InAppBillingUserCancelledException e) {
					GoogleServicesLog.e(e);
		        } catch (InAppBillingException e) {
				}
    	    }
	    	return new InAppPurchaseActivityResult(
	    			InAppPurchaseActivityResultState.ERROR);
    	}
    }

    /**
     * Queries subscriptions and one-time products separately with the same id list and merges both
     * answers into one map keyed by product id. Every requested id must turn up in one of the two
     * lists: asking for two ids and getting one back throws a RuntimeException. It calls the
     * remote service directly, so it must run off the main thread after the service has connected.
     */
    private Map<String,SkuDetails> getSkuDetails(Set<String> productIds)
    		throws RemoteException, JSONException, InAppBillingException,
    		InAppBillingUserCancelledException {
		final ArrayList<String> skusToGet = new ArrayList<String>(productIds);
    	final Bundle skusToGetBundle = new Bundle();
    	skusToGetBundle.putStringArrayList("ITEM_ID_LIST", skusToGet);

    	Map<String,SkuDetails> res = new HashMap<String,SkuDetails>();

    	Bundle bundleRes = inAppBillingService.getSkuDetails(
    			3, packageName, "subs", skusToGetBundle);
    	processSkuDetails(bundleRes, res);
    	
    	Bundle bundleRes2 = inAppBillingService.getSkuDetails(
    			3, packageName, "inapp", skusToGetBundle);
    	processSkuDetails(bundleRes2, res);
    	
		if (res.size() != productIds.size()) {
			GoogleServicesLog.e("Internal error in in-app billing " +
					"(SKU details not found - expected: " +
					productIds.size() + " actual: " + res.size() + ").");
			throw new RuntimeException("SKU Details not found");
		}

		return res;
    }
    
    /**
     * Throws on a non-OK response before reading anything; a missing DETAILS_LIST adds nothing. A
     * missing field in any JSON entry makes getString or getLong throw JSONException, and a later
     * entry with the same productId replaces an earlier one.
     */
    private void processSkuDetails(Bundle bundleRes, Map<String,SkuDetails> res)
			throws InAppBillingUserCancelledException, InAppBillingException,
    		JSONException {
        ResponseCode responseCode =
        		ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));
        checkResponseCode(responseCode);

        ArrayList<String> data = bundleRes.getStringArrayList("DETAILS_LIST");
        if (data != null) {
	        for (String s : data) {
	        	GoogleServicesLog.d("SKU: " + s);
	        	JSONObject jObject = new JSONObject(s);
				String type = jObject.getString("type");
				String id = jObject.getString("productId");
				String title = jObject.getString("title");
				String description = jObject.getString("description");
				String price = jObject.getString("price");
	        	long priceInMicros = jObject.getLong("price_amount_micros");
	        	String currencyCode = jObject.getString("price_currency_code");
	        	res.put(
	        			id,
	        			new SkuDetails(type, id, title, description, price,
	        					priceInMicros, currencyCode));
	        }
        }
    }

    /**
     * Does nothing without the billing permission. The pending flag is tested and set under
     * syncLock so only one check is queued at a time, and the finally block clears it even after
     * an exception so later requests are not shut out.
     */
    private void checkAlreadyPurchasedAsync() {
		if (hasInAppBillingPermission()) {
	    	synchronized (syncLock) {
	    		if (checkAlreadyPurchasedPending) {
	    			return;
	    		}
	    		
	    		checkAlreadyPurchasedPending = true;
	    	}
	    	executor.execute(new Runnable() {
				@Override
				public void run() {
		    		try {
		    	    	// Checks availability first so a missing store or service surfaces as an
		    	    	// InAppBillingException that is logged.
		    	    	checkBillingSupported();
						checkAlreadyPurchased();
		    		} catch (InterruptedException e) {
		    			GoogleServicesLog.e(e);
		    		} catch (RemoteException e) {
		    			GoogleServicesLog.e(e);
		    		} catch (InAppBillingException e) {
		    			GoogleServicesLog.e(e);
		    		} catch (InAppBillingUserCancelledException e) {
		    			GoogleServicesLog.e(e);
		    		} finally {
			    		synchronized (syncLock) {
			    			checkAlreadyPurchasedPending = false;
			    		}
		    		}
				}
	    	});
		}
    }
		
    // Processes existing in-app and subscription purchases
    private void checkAlreadyPurchased() throws RemoteException,
			InterruptedException {
		// Blocks in getInAppBillingService until binding has finished, so this only runs on the
		// executor.
		final Bundle bundleRes = getInAppBillingService().getPurchases(
				3 /* apiVersion */, packageName, "inapp", null);
		// The boolean result is ignored: a non-OK response only logs, and subscriptions are still
		// checked afterwards.
		handleGetPurchasesResult(bundleRes, "inapp");

		final Bundle bundleResSubs = getInAppBillingService().getPurchases(
				3 /* apiVersion */, packageName, "subs", null);
		handleGetPurchasesResult(bundleResSubs, "subs");
	}

	/**
	 * Does nothing once licensed. It sends two analytics events from the calling thread, then on
	 * the executor checks billing, re-reads owned purchases and, only if still unlicensed, asks
	 * for a buy intent tagged with a fresh random payload. The purchase screen is started through
	 * the handler; any InAppBillingException reaches the user as a toast, while a cancellation
	 * stays silent.
	 */
	protected void startPurchaseProcessAsync(final Activity activity,
			final String productId, final boolean isSubscription,
			String source) {
        if (!isLicensed()) {
            purchaseSource = source;
        	GoogleAnalyticsService.getTracker().send(
                    new HitBuilders.EventBuilder(
                    		"Conversions", "ShowShop: " + productId)
                              .build());
        	GoogleAnalyticsService.getTracker().send(
                    new HitBuilders.EventBuilder(
                    		"Conversions", "ShowShopFrom: " + source)
                              .build());
        	executor.execute(new Runnable() {
				@Override
				public void run() {
		        	try {
				    	checkBillingSupported();
						checkAlreadyPurchased();
			            if (!isLicensed()) {
			    			// We are asynchronous - may just already be processed
			                payload.set(Long.toString(
			                		new SecureRandom().nextLong()));
			                // The payload stored just before travels with the buy intent and comes
			                // back inside the purchase data, where processInAppPurchaseData
			                // compares it.
			                Bundle bundleRes = getInAppBillingService()
			                		.getBuyIntent(
			                				3 /* apiVersion*/, packageName,
			                				productId,
			                				isSubscription ? "subs" : "inapp",
			                						payload.get());
			                ResponseCode responseCode =
			                		ResponseCode.valueOf(
			                				bundleRes.getInt("RESPONSE_CODE"));
			                log("resp code for intent getting: " + responseCode);
			    	        if (responseCode == ResponseCode.RESULT_OK) {
			    	            final PendingIntent pendingIntent =
			    	            		bundleRes.getParcelable("BUY_INTENT");
			    	            handler.post(new Runnable() {
			    	            	@Override
			    	            	public void run() {
			    	            		startInAppPurchaseIntent(
			    	            				activity, pendingIntent);
			    	            	}
			    	            });
			    	        } else if (responseCode ==
			    	        		ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
			    	        	// The store says the item is owned although the earlier check did
			    	        	// not unlock, so another purchase check is queued.
			    	        	checkAlreadyPurchasedAsync();
			    	        } else {
			    	        	// Every remaining code throws here, ending in the toast below or,
			    	        	// for a cancellation, in nothing.
			    	        	checkResponseCode(responseCode);
			    	        }
			            }
		        	} catch (RemoteException e) {
		        		// A failed remote call gives the user a generic message rather than the
		        		// raw exception text.
		        		reportServiceCommunicationErrorToUI();
		    			GoogleServicesLog.e(e);
		        	} catch (InterruptedException e) {
		    			GoogleServicesLog.e(e);
		    		} catch (InAppBillingUserCancelledException e) {
		    		} catch (InAppBillingException e) {
						GoogleServicesLog.e(e);
						reportErrorToUI(e.getMessage());
					}
				}
			});
        }
    }

    /**
     * Opens the store's purchase screen; its result comes back through the activity's
     * onActivityResult under REQUEST_IN_APP_PURCHASE. A failure to send the intent is only logged.
     */
    private void startInAppPurchaseIntent(
    		Activity activity, PendingIntent pendingIntent) {
		try {
			activity.startIntentSenderForResult(
					pendingIntent.getIntentSender(), REQUEST_IN_APP_PURCHASE,
					new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			GoogleServicesLog.e(e);
		}

	}

    /**
     * Only a fresh purchase of an accepted product is reported to analytics; already-owned and
     * failed results are not.
     */
    private void onInAppPurchaseResult(Intent data) {
    	final InAppPurchaseActivityResult res =
    			processInAppPurchaseActivityResult(data);
    	if (res.state == InAppPurchaseActivityResultState.OK_PURCHASED &&
    			isUnlockKeyProductId(res.purchase.productId)) {
    		logConversionToECommerceAnalyticsInBackground(res);
    	}
    }

	/**
	 * Runs on the executor because getSkuDetails makes blocking remote calls. Revenue is the micro
	 * price divided by one million times REVENUE_AFTER_GOOGLE_FACTOR, then multiplied by
	 * SUBSCRIPTION_LIFETIME_VALUE_FACTOR for subscriptions: 2990000 micros gives 2.99 * 0.7 =
	 * 2.093, or 4.186 for a subscription. Exceptions are only logged, so a failed lookup drops the
	 * conversion.
	 */
	private void logConversionToECommerceAnalyticsInBackground(
			final InAppPurchaseActivityResult res) {
    	executor.execute(new Runnable() {
			@Override
			public void run() {
	    		// The store order id, prefixed with the store name, becomes the analytics
	    		// transaction id.
	    		String transactionId = "GooglePlay:" + res.purchase.orderId;
	    		String affiliation = "Google Play";
	    		String productId = res.purchase.productId;
	    		try {
					Map<String,SkuDetails> skuDetails =
							getSkuDetails(getAcceptedProductIds());
					SkuDetails productSkuDetails = skuDetails.get(productId);
					
					String productName = res.purchase.productId;
					boolean isSubscription =
							"subs".equals(productSkuDetails.type);
					String s = isSubscription ?
							"Subscription" : "In-app purchase";
					double price = (productSkuDetails.priceInMicros / 1000000.0)
							* REVENUE_AFTER_GOOGLE_FACTOR;
					if (isSubscription) {
						price *= SUBSCRIPTION_LIFETIME_VALUE_FACTOR;
					}
					String currencyCode = productSkuDetails.currencyCode;
		    		logConversion(context, transactionId, affiliation, productId,
		    				productName, s, price, currencyCode);
	    		} catch (RemoteException e) {
	    			GoogleServicesLog.e(e);
				} catch (JSONException e) {
	    			GoogleServicesLog.e(e);
				} catch (InAppBillingException e) {
	    			GoogleServicesLog.e(e);
				} catch (InAppBillingUserCancelledException e) {
	    			GoogleServicesLog.e(e);
				}
			}
		});
	}

	/**
	 * Sends three hits: the purchase-source event, a transaction with the revenue and zero tax and
	 * shipping, and one item line with quantity 1 at the same price, linked by transactionId.
	 */
	private void logConversion(
    		Context context, String transactionId, String affiliation,
    		String productId, String productName, String productCategory,
    		double price, String currencyCode) {
    	// Log directly to Google Analytics
        GoogleAnalyticsService.getTracker().send(
                new HitBuilders.EventBuilder(
                		"Conversions", "PurchasedFrom: " + purchaseSource)
     			       .build());
        GoogleAnalyticsService.getTracker().send(
                new HitBuilders.TransactionBuilder()
                .setTransactionId(transactionId)
                .setAffiliation(affiliation)
                .setCurrencyCode(currencyCode)
                .setRevenue(price)
                .setTax(0)
                .setShipping(0)
                .build());
        GoogleAnalyticsService.getTracker().send(
                new HitBuilders.ItemBuilder()
                .setTransactionId(transactionId)
                .setName(productName)
                .setSku(productId)
                .setCategory(productCategory)
                .setPrice(price)
                .setQuantity(1)
                .setCurrencyCode(currencyCode)
                .build());
	}

	/**
	 * checkCallingOrSelfPermission also covers this app's own grant; without the permission the
	 * constructor skips binding and checkAlreadyPurchasedAsync does nothing.
	 */
	private boolean hasInAppBillingPermission() {
    	int res = context.checkCallingOrSelfPermission(
    			"com.android.vending.BILLING");
    	return res == PackageManager.PERMISSION_GRANTED;
	}
    
    /**
     * The checks run in order: store package installed, billing service resolvable, bind request
     * accepted. Every early exit and a SecurityException set initComplete and notify under
     * syncLock, so threads waiting in getInAppBillingService wake up and get a null service, while
     * the flags set here let checkBillingSupported report the reason.
     */
    private void ensureBindToMarketServiceRequested() {
    	boolean bindResult;
    	
    	try {
	    	synchronized(syncLock) {
	    		isGooglePlayStoreInstalled = isGooglePlayStoreInstalled();
	    		if (!isGooglePlayStoreInstalled) {
	    			initComplete = true;
	    			syncLock.notify();
	    			log("Google Play Store not installed.");
	    			return;
	    		}
	    	}
	    	
	    	// Android delivers these callbacks on the main thread. A disconnect clears the service
	    	// and initComplete so later callers wait for a reconnection; a connection stores the
	    	// interface, wakes all waiters and then queues a purchase check.
	    	serviceConnection = new ServiceConnection() {
	    	    @Override
				public void onServiceDisconnected(ComponentName name) {
	    	       log("service disconnected.");
	    	       bindRequestedSuccessfully = false;
	    	       synchronized(syncLock) {
	    	    	   inAppBillingService = null;
	    	    	   initComplete = false;
	    	       }
	    	   }
	
	    	   @Override
			public void onServiceConnected(ComponentName name, IBinder service) {
					log("service connected.");
	    	       synchronized(syncLock) {
	    	    	   inAppBillingService =
	    	    			   IInAppBillingService.Stub.asInterface(service);
	    	    	   initComplete = true;
	    	    	   syncLock.notifyAll();
	    	       }
	
	    	       // Check whether the user is found to have a correct license key
	    	       checkAlreadyPurchasedAsync();
	    	   }
	    	};
	
	    	Intent serviceIntent =
	        		new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    	serviceIntent.setPackage("com.android.vending");
	
	    	// Resolving the intent first tells a store without the billing service apart from a
	    	// failed bind.
	    	synchronized(syncLock) {
	    		isGooglePlayStoreIabServiceAvailable =
	    				!this.context.getPackageManager()
		    			.queryIntentServices(serviceIntent, 0).isEmpty();
	    		if (!isGooglePlayStoreIabServiceAvailable) {
	    			log("Google Play Store IAB Service not found.");
	    			initComplete = true;
	    			syncLock.notifyAll();
	    			return;
	    		}
	    	}
	    		
	    	// A true result only means the request was accepted; the service itself arrives later
	    	// in onServiceConnected.
	    	bindResult = context.bindService(serviceIntent,
	    			serviceConnection, Context.BIND_AUTO_CREATE);
			synchronized(syncLock) {
	    		isGooglePlayStoreIabServiceBindRequestedSuccessfully =
	    				bindResult;
				if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
					log("Google Play Store IAB Service bind request failed.");
	    			initComplete = true;
	    			syncLock.notifyAll();
					return;
				}
			}
	    	log("Google Play Store IAB bind requested.");
	    	if (bindResult) {
	    		bindRequestedSuccessfully = true;
	    	}
    	} catch (SecurityException e) {
    		GoogleServicesLog.e(e);
    		
    		synchronized(syncLock) {
        		isGooglePlayStoreIabServiceBindRequestedSuccessfully = false;
    			initComplete = true;
    			syncLock.notifyAll();
    		}
    	}
    }

	/**
	 * Verifies a purchase and unlocks the full version for a valid unlock key.
	 * @return the verified purchase, or null if it is not accepted
	 */
	private Security.VerifiedPurchase processInAppPurchaseData(
			String data, String signature, boolean justPurchased) {
		// Security.verifyPurchase checks the data and signature with the subclass key, and a null
		// result is rejected. After that a purchase is accepted only if its token is not all
		// digits, the payload matches when justPurchased is true, its state is PURCHASED and its
		// product id is accepted. Acceptance sets licensed at once and posts the LicenseManager
		// update and onUpdateLicense to the handler thread; rejection leaves licensed unchanged.
		log("Processing data: " + data);
		log("...with signature: " + signature);

		// Verify signature
		final Security.VerifiedPurchase purchase = Security.verifyPurchase(
				data, signature, getPublicKeyBytes());
		boolean ok = false;
		if (purchase != null) {
			if (purchase.purchaseToken.matches("[0-9]*")) {
				// Purchase tokens consisting only of digits are rejected
			} else {
				log("Purchase verified");
				// justPurchased is false for purchases listed by getPurchases, whose payload
				// belongs to an earlier buy, so only fresh results are compared with the current
				// payload.
				if (!justPurchased || payload.get().equals(
						purchase.developerPayload)) {
					if (purchase.purchaseState ==
							Security.PurchaseState.PURCHASED) {
			        	if (isUnlockKeyProductId(purchase.productId)) {
			        		log("Unlock key found - unlocking...");
			        		licensed = true;
			    			handler.post(new Runnable() {
			    				@Override
			    				public void run() {
			    					LicenseManager.setFullVersion(
			    							context, isLicensed());
			    					onUpdateLicense();
			    				}
			    			});
			    			ok = true;
			        	} else {
			        		log("Unknown product id");
			        	}
					}
				} else {
					log("Invalid payload");
				}
			}
		}
		
		return ok ? purchase : null;
	}

	/**
	 * Asks the subclass's accepted set on every call, so a change in that set takes effect
	 * immediately.
	 */
	private boolean isUnlockKeyProductId(String productId) {
		return getAcceptedProductIds().contains(productId);
	}

	/**
	 * Returns false and ignores the lists on a non-OK code. The data and signature lists are
	 * parallel, so entry i of one is signed by entry i of the other, and each pair is verified
	 * with justPurchased false. Any accepted pair unlocks the app.
	 */
	private boolean handleGetPurchasesResult(Bundle bundleRes,
			final String type) {
        ResponseCode responseCode =
        		ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));
        if (responseCode != ResponseCode.RESULT_OK) {
			log("Response code for checking purchases (" + type + "): " + 
					responseCode);
        	return false;
        }
        
        final ArrayList<String> datas =
        		bundleRes.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        final ArrayList<String> signatures =
        	bundleRes.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

		log("Response code for checking purchases(" + type + "): " + 
				responseCode + " - number of datas: " + datas.size());
		for (int i = 0; i < datas.size(); ++i) {
			String data = datas.get(i);
			String signature = signatures.get(i);
			processInAppPurchaseData(data, signature, false);
		}
		return true;
	}

	/**
	 * Waits until initComplete, meaning connected or binding given up, then returns the service,
	 * which is null in the given-up cases. It must not be called on the main thread, because
	 * onServiceConnected, which sets initComplete, also runs there.
	 */
	private IInAppBillingService getInAppBillingService()
			throws InterruptedException {
		synchronized(syncLock) {
	    	if (!initComplete) {
	    		log("Waiting for bound service");
	    		syncLock.wait();
	    	}
	    	return inAppBillingService;
		}
	}

	/**
	 * The three flags are set synchronously by the constructor, so by the time this runs on the
	 * executor they reflect the bind attempt. Billing support is then asked for both one-time
	 * products and subscriptions, and either failure throws with a message for the user.
	 */
	private void checkBillingSupported() throws InterruptedException,
			InAppBillingException, InAppBillingUserCancelledException,
			RemoteException {
		if (!isGooglePlayStoreInstalled) {
			throw new InAppBillingException(
					"Google Play store is not installed. Please install it " +
					"and restart the app.");
		}

		if (!isGooglePlayStoreIabServiceAvailable) {
			throw new InAppBillingException(
					"Google Play store IAB service is not available. " +
					"Please install the latest version of the Google Play " +
					"Store and restart your device.");
		}
		
		if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
			throw new InAppBillingException(
					"Google Play store IAB service bind requested failed. " +
					"Please install the latest version of the Google Play " +
					"Store and restart your device.");
		}

		ResponseCode resInapp =
				ResponseCode.valueOf(getInAppBillingService().isBillingSupported(3, packageName, "inapp"));
		checkResponseCode(resInapp);
		
		ResponseCode resSubs =
				ResponseCode.valueOf(getInAppBillingService().isBillingSupported(3, packageName, "subs"));
		checkResponseCode(resSubs);
	}

	/**
	 * Turns every non-OK code into an exception: a cancellation gets its own type with no message,
	 * and every other code an InAppBillingException whose text startPurchaseProcessAsync shows to
	 * the user.
	 */
	private static void checkResponseCode(ResponseCode res)
			throws InAppBillingUserCancelledException,
			InAppBillingException {
		switch (res) {
		case RESULT_OK:
			return;
		case RESULT_USER_CANCELED:
			throw new InAppBillingUserCancelledException();
		case RESULT_BILLING_UNAVAILABLE:
			throw new InAppBillingException(
					"In-app billing not supported. Upgrade to a newer version of the Play Store.");
		case RESULT_SERVICE_UNAVAILABLE:
			throw new InAppBillingException(
					"In-app billing not available. Check your network connection!");
		case RESULT_DEVELOPER_ERROR:
			throw new InAppBillingException(
					"Internal error in in-app billing (DEVELOPER_ERROR).");
		case RESULT_ERROR:
			throw new InAppBillingException(
					"Error in in-app billing. Check your network connection!");
		case RESULT_ITEM_ALREADY_OWNED:
			throw new InAppBillingException(
					"Error in in-app billing (ITEM_ALREADY_OWNED).");
		case RESULT_ITEM_NOT_OWNED:
			throw new InAppBillingException(
					"Error in in-app billing (ITEM_NOT_OWNED).");
		case RESULT_ITEM_UNAVAILABLE:
			throw new InAppBillingException(
					"Error in in-app billing (ITEM_UNAVAILABLE).");
		default:
			throw new InAppBillingException(
					"Internal error in in-app billing (unexpected response code).");
		}
	}

	/**
	 * Posts a long toast to the handler thread, so it can be called from the executor.
	 */
	private void reportErrorToUI(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    private void reportServiceCommunicationErrorToUI() {
        reportErrorToUI(COMMUNICATION_ERROR);
    }
    
    /**
     * Called on the handler thread after a purchase unlocks the app and LicenseManager has been
     * updated.
     */
    protected abstract void onUpdateLicense();
    /**
     * Key bytes passed to Security.verifyPurchase for every purchase signature.
     */
    protected abstract byte[] getPublicKeyBytes();
    /**
     * Product ids that unlock the full version; conversion logging also looks up their prices, and
     * getSkuDetails throws unless the store knows each one.
     */
    protected abstract Set<String> getAcceptedProductIds();
    
	/**
	 * Writes to the debug log and keeps an in-memory history under logLock. A message equal to the
	 * newest entry is skipped, so a, a, b is stored as a, b; once the size passes LOG_CAPACITY the
	 * oldest entries are removed, so the 2001st stored message pushes out the first.
	 */
	public void log(final String msg) {
        if (DEBUG) {
    		GoogleServicesLog.d("In-app Billing: " + msg);
    	}

        if (DEBUG) {
        	synchronized(logLock) {
		        if (lastLogEntries.isEmpty() ||
		        		!msg.equals(lastLogEntries.getLast())) {
			        lastLogEntries.addLast(msg);
			        while (lastLogEntries.size() > LOG_CAPACITY) {
			        	lastLogEntries.removeFirst();
			        }
		        }
	        }
        }
    }

    /**
     * Returns a copy taken under logLock, oldest first, so callers can read it while logging
     * continues.
     */
    public List<String> getLastLogEntries() {
    	synchronized(logLock) {
    		return new ArrayList<String>(lastLogEntries);
    	}
    }
}
