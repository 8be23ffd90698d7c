package com.jalnetra.wearlibrary.phone.googleservices;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks that a purchase comes from Google Play: the purchase data (JSON) must carry a valid
 * SHA1withRSA signature (Base64) made with the key whose X.509 encoding is the app's public key.
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * The purchaseState values of the purchase data, in order (0, 1, 2).
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		private static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			return (index >= 0 && index < values.length) ? values[index] : CANCELED;
		}
	}

	/**
	 * A purchase whose signature checked out.
	 */
	public static class VerifiedPurchase {
		public final PurchaseState purchaseState;
		public final String productId;
		public final String orderId;
		public final long purchaseTime;
		public final String purchaseToken;
		public final String developerPayload;

		public VerifiedPurchase(PurchaseState purchaseState, String productId, String orderId,
				long purchaseTime, String purchaseToken, String developerPayload) {
			this.purchaseState = purchaseState;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.purchaseToken = purchaseToken;
			this.developerPayload = developerPayload;
		}
	}

	/**
	 * @return the purchase, or null when the data is missing or not JSON, or the signature does
	 * not verify with publicKey (an unusable key verifies nothing)
	 */
	public static VerifiedPurchase verifyPurchase(String data, String signature, byte[] publicKey) {
		if (data == null || TextUtils.isEmpty(signature)) {
			GoogleServicesLog.e("Purchase data or signature missing");
			return null;
		}
		if (!verify(data, signature, publicKey)) {
			GoogleServicesLog.e("Purchase signature does not verify");
			return null;
		}
		try {
			JSONObject json = new JSONObject(data);
			return new VerifiedPurchase(
					PurchaseState.valueOf(json.optInt("purchaseState", PurchaseState.CANCELED.ordinal())),
					json.optString("productId", null),
					json.optString("orderId", ""),
					json.optLong("purchaseTime", 0),
					json.optString("purchaseToken", json.optString("token", "")),
					json.optString("developerPayload", ""));
		} catch (JSONException e) {
			GoogleServicesLog.e("Purchase data is not JSON", e);
			return null;
		}
	}

	private static boolean verify(String data, String signature, byte[] publicKey) {
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(publicKey));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A bad key, a bad signature encoding or a missing algorithm: nothing is verified.
			GoogleServicesLog.e(e);
			return false;
		}
	}
}
