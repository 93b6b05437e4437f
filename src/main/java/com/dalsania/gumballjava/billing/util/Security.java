/*
 * Checks in-app purchase data from the store before the app acts on it. generateNonce makes a
 * random nonce and records it in a static set, and the app sends it with its request.
 * verifyPurchase accepts signed data only if an RSA SHA1 signature over the exact data string
 * verifies against the app's public key and the data's nonce is in the set. An accepted nonce is
 * removed, so a second call with the same data returns null. Each order in the data becomes a
 * VerifiedPurchase.
 */
package com.dalsania.gumballjava.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import com.dalsania.gumballjava.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The purchase check: a purchase counts only when the store's signature verifies against the
 * app's public key and the signed data carries a nonce that this app made.
 */
public class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Base64 of an X.509 public key, decoded again on every verifyPurchase call.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Static and shared for the life of the process; a nonce leaves the set only when
     * verifyPurchase accepts data carrying it.
     */
    private static HashSet<Long> knownNonces = new HashSet<Long>();

    /**
     * One order from the signed data; notificationId and developerPayload may be null, and orderId
     * is empty when absent.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
                String productId, String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }

    // The nonce is remembered until a verified purchase uses it.
    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    public static boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

    /**
     * Returns the purchases in signedData, or null when the signature is missing or does not
     * verify, the data can't be read, or its nonce was not made here.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        // TextUtils.isEmpty covers both null and "", so an empty signature is rejected like a
        // missing one.
        if (signedData == null || TextUtils.isEmpty(signature)) {
            Log.e("Purchase data or signature missing.");
            return null;
        }
        try {
            byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The signature covers the bytes of signedData in the platform default charset, so the
            // string must arrive exactly as the store signed it.
            sig.update(signedData.getBytes());
            // Bad base64 in the key or the signature throws and reaches the catch below, which
            // also returns null.
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e("Signature verification failed.");
                return null;
            }
        } catch (Exception e) {
            Log.e("Signature can't be verified.", e);
            return null;
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            JSONObject json = new JSONObject(signedData);
            // A missing nonce reads as 0, which must also be in the set to pass.
            long nonce = json.optLong("nonce");
            if (!isNonceKnown(nonce)) {
                Log.e("Nonce not found: " + nonce);
                return null;
            }
            // Removed before the orders are parsed, so the nonce is spent even if a later order
            // can't be read and null is returned.
            knownNonces.remove(nonce);
            JSONArray orders = json.optJSONArray("orders");
            // A missing orders array gives an empty list, not null.
            int count = (orders == null) ? 0 : orders.length();
            for (int i = 0; i < count; i++) {
                JSONObject order = orders.getJSONObject(i);
                // purchaseState maps by ordinal (0 PURCHASED, 1 CANCELED, 2 REFUNDED, any other
                // number CANCELED); productId and purchaseTime are required, so an order lacking
                // either throws and the whole call returns null.
                purchases.add(new VerifiedPurchase(
                    Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                    order.has("notificationId") ? order.getString("notificationId") : null,
                    order.getString("productId"),
                    order.optString("orderId", ""),
                    order.getLong("purchaseTime"),
                    order.optString("developerPayload", null)));
            }
        } catch (JSONException e) {
            Log.e("Purchase data can't be read.", e);
            return null;
        }
        return purchases;
    }
}
