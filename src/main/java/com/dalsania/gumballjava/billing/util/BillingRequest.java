/*
 * Wraps each market billing method as a request object. The constructor builds a Bundle holding
 * the method name, API version 1 and the package name; run sends it through IMarketBillingService
 * and returns the market's request ID; receievedResponse is called when a response code for that
 * ID comes back. Returning Consts.BILLING_RESPONSE_INVALID_REQUEST_ID tells the caller not to keep
 * the request; CheckBillingSupported always returns it and acts on its answer at once through two
 * callbacks. BuyRequest also launches the checkout UI, and the information and restore requests
 * carry a nonce.
 */
package com.dalsania.gumballjava.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.dalsania.gumballjava.Log;

public abstract class BillingRequest {

    /**
     * PACKAGE_NAME is left out for a null package name. Each call returns a new bundle, so
     * subclasses can add their own keys.
     */
    protected static Bundle makeRequestBundle(String method, String packageName) {
        final Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        if (packageName != null) {
            request.putString("PACKAGE_NAME", packageName);
        }
        return request;
    }

    /**
     * Must return the request ID from the market's reply, or the invalid ID when no response is to
     * be awaited. A RemoteException propagates to the caller.
     */
    public abstract long run(IMarketBillingService service)
        throws RemoteException;

    /**
     * Called from the service's onStart with the response code matched by request ID.
     */
    public abstract void receievedResponse(Consts.ResponseCode responseCode);

    /**
     * Wrapper class that checks if in-app billing is supported.
     */
    public static class CheckBillingSupported extends BillingRequest {
        Bundle request;
        Runnable onYes;
        Runnable onNo;

        public CheckBillingSupported(String packageName, Runnable onYes, Runnable onNo) {
            super();
            this.onYes = onYes;
            this.onNo = onNo;
            request = makeRequestBundle("CHECK_BILLING_SUPPORTED", packageName);
        }

        @Override
        public long run(IMarketBillingService service) throws android.os.RemoteException {
            Log.d("Running BuyRequest.");
            Bundle bundle = service.sendBillingRequest(request);
            // A reply without RESPONSE_CODE counts as RESULT_SERVICE_UNAVAILABLE and therefore
            // runs onNo.
            int respCode = bundle.getInt("RESPONSE_CODE",
                Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal());

            // The callbacks run synchronously inside run, so onYes can queue a follow-up request
            // while the queue is being drained.
            if (respCode == Consts.ResponseCode.RESULT_OK.ordinal()) {
                if (onYes != null) {
                    onYes.run();
                }
            } else {
                if (onNo != null) {
                    onNo.run();
                }
            }
            // Always the invalid ID: the answer has already been acted on, so no response is
            // awaited.
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        public void receievedResponse(Consts.ResponseCode responseCode) {
            Log.d("CheckBillingSupported response: "+responseCode.name()+" (this shouldn't happen?)");
        }
    }

    /**
     * Wrapper class for the REQUEST_PURCHASE method.
     */
    public static class BuyRequest extends BillingRequest {
        Activity activity;

        Bundle request;

        public BuyRequest(Activity activity, String productId, String developerPayload, String packageName) {
            super();
            this.activity = activity;
            request = makeRequestBundle("REQUEST_PURCHASE", packageName);
            request.putString("ITEM_ID", productId);
            if (developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", developerPayload);
            }
        }

        /**
         * Looks up a public startIntentSender(IntentSender, Intent, int, int, int) on the
         * activity's class; any lookup failure yields null.
         */
        public java.lang.reflect.Method getStartIntentSenderMethod() {
            Class[] START_INTENT_SENDER_SIG = new Class[] {
                IntentSender.class, Intent.class, int.class, int.class, int.class
            };
            java.lang.reflect.Method method = null;
            try {
                method = activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
            } catch (Exception e) {}
            return method;
        }

        // Prefers startIntentSender (looked up by reflection), else sends the pending intent directly.
        public void startCheckoutUI(PendingIntent pendingIntent) {
            java.lang.reflect.Method m = getStartIntentSenderMethod();
            Intent intent = new Intent();
            if (m != null) {
                try {
                    // The three zeros fill the flagsMask, flagsValues and extraFlags parameters.
                    // The empty intent adds no extras.
                    m.invoke(activity, pendingIntent.getIntentSender(), intent, 0, 0, 0);
                } catch (Exception e) {
                    Log.e("error starting activity", e);
                }
            } else {
                try {
                    // Fallback used when no such method is found.
                    pendingIntent.send(activity, 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.e("error starting activity", e);
                }
            }
        }

        @Override
        public long run(IMarketBillingService service) throws android.os.RemoteException {
            Log.d("Running BuyRequest.");
            Bundle bundle = service.sendBillingRequest(request);
            PendingIntent pendingIntent =
                (PendingIntent) bundle.getParcelable("PURCHASE_INTENT");
            // Without a PURCHASE_INTENT no checkout starts, and the invalid ID means nothing is
            // recorded.
            if (pendingIntent == null) {
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            } else {
                startCheckoutUI(pendingIntent);
                // If REQUEST_ID is missing, the invalid ID is returned even though checkout has
                // already started.
                return bundle.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            }
        }

        public void receievedResponse(Consts.ResponseCode responseCode){
            Log.d("BuyRequest response:"+responseCode.name());
        }
    }

    /**
     * Wrapper class for the CONFIRM_NOTIFICATIONS method.
     */
    public static class ConfirmNotificationRequest extends BillingRequest {
        private Bundle bundle;

        private long nonce;

        public ConfirmNotificationRequest(String[] notifyIds, String packageName) {
            super();
            // Reads notifyIds[0], so the array needs at least one entry; the service builds this
            // request only from a non-empty list.
            Log.d("Confirming "+notifyIds[0]+" (package: "+packageName+")");
            bundle = makeRequestBundle("CONFIRM_NOTIFICATIONS", packageName);
            bundle.putStringArray("NOTIFY_IDS", notifyIds);
        }

        @Override
        public long run(IMarketBillingService service) throws android.os.RemoteException {
            Log.d("Running ConfirmNotificationRequest.");
            Bundle reqbundle = service.sendBillingRequest(bundle);
            final long reqID = reqbundle.getLong("REQUEST_ID",
                Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            Log.d("ConfirmNotificationRequest reqID == "+reqID);
            return reqID;
        }

        public void receievedResponse(Consts.ResponseCode responseCode){
            Log.d("ConfirmNotificationRequest response:"+responseCode.name());
        }
    }

    /**
     * Wrapper class for the GET_PURCHASE_INFORMATION method.
     */
    public static class PurchaseInfoRequest extends BillingRequest {
        private String notifyID;
        private Bundle bundle;

        private long nonce;

        public PurchaseInfoRequest(String notifyID, String packageName) {
            super();
            this.notifyID = notifyID;
            // A fresh nonce is generated for each request and sent under NONCE.
            nonce = Security.generateNonce();
            bundle = makeRequestBundle("GET_PURCHASE_INFORMATION", packageName);
            bundle.putLong("NONCE", nonce);
            // Asks about exactly one notification per request.
            bundle.putStringArray("NOTIFY_IDS", new String[] { notifyID });
        }

        @Override
        public long run(IMarketBillingService service) throws android.os.RemoteException {
            Log.d("Running PurchaseInfoRequest.");
            Bundle reqbundle = service.sendBillingRequest(bundle);
            final long reqID = reqbundle.getLong("REQUEST_ID",
                Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            Log.d("PurchaseInfoRequest reqID == "+reqID);
            return reqID;
        }

        public void receievedResponse(Consts.ResponseCode responseCode) {
            Log.d("PurchaseInfoRequest response:"+responseCode.name());
        }
    }

    /**
     * Wrapper class for the RESTORE_TRANSACTIONS method.
     */
    public static class RestoreTransactionsRequest extends BillingRequest {
        private Bundle request;

        private long nonce;

        public RestoreTransactionsRequest(String packageName) {
            super();
            nonce = Security.generateNonce();
            request = makeRequestBundle("RESTORE_TRANSACTIONS", packageName);
            // Carries its own fresh nonce, like PurchaseInfoRequest.
            request.putLong("NONCE", nonce);
        }

        @Override
        public long run(IMarketBillingService service) throws android.os.RemoteException {
            Log.d("Running RestoreTransactionsRequest.");
            Bundle bundle = service.sendBillingRequest(request);
            final long reqID = bundle.getLong("REQUEST_ID",
                Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            Log.d("RestoreTransactionsRequest reqID == "+reqID);
            return reqID;
        }

        public void receievedResponse(Consts.ResponseCode responseCode) {
            Log.d("RestoreTransactionsRequest response: "+responseCode.name()+" (this shouldn't happen?)");
        }
    }
}
