/*
 * Runs the market in-app billing protocol. Requests are queued, the market billing service is
 * bound on demand, and once connected the queue is drained by running each request against the
 * remote interface. Requests that return a usable request ID are kept in a static map, so a later
 * RESPONSE_CODE intent delivered to onStart can be matched back to them. For a purchase-state
 * change, onStart verifies the signed data, records each purchase through SimplePurchaseDatabase
 * and the surface on worker threads, then queues a confirmation of the notification IDs. The
 * remote interface, surface, activity and request map are static, so the instance built by
 * InAppPurchase and the instance the system starts share them.
 */
package com.dalsania.gumballjava.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.dalsania.gumballjava.JNIGLSurface;
import com.dalsania.gumballjava.Log;
import com.dalsania.gumballjava.billing.util.BillingRequest;
import com.dalsania.gumballjava.billing.util.Consts;
import com.dalsania.gumballjava.billing.util.Security;
import com.dalsania.gumballjava.billing.util.SimplePurchaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class GumballBillingService extends Service implements ServiceConnection
{
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect or after a failed
     * request; makeRequest uses null to choose between binding and draining.
     */
    private static IMarketBillingService service;
    private static InAppPurchase purchaser;
    private static JNIGLSurface surface;
    private static Activity activity;
    /**
     * Keyed by the request ID the market returned. Entries are added in processRequests and are
     * looked up, but never removed, when onStart receives the response.
     */
    private static HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();
    /**
     * Guards processRequests against re-entry. For example, CheckBillingSupported's onYes calls
     * makeRequest while the loop is running: the BuyRequest is appended, the nested call returns
     * true at once, and the outer loop runs it next.
     */
    private static boolean processingRequests = false;
    ArrayList<BillingRequest> pendingRequests = new ArrayList<BillingRequest>();


    public GumballBillingService() {
        super();
        Log.d("GumballBillingService() called", new Exception("Stacktrace for debugging purposes."));
    }

    /**
     * Used by InAppPurchase. Attaching the activity as base context lets getPackageName and
     * getApplicationContext work on an instance the system did not create.
     */
    public GumballBillingService(Activity context, JNIGLSurface surface, InAppPurchase purchaser) {
        super();
        Log.d("GumballBillingService(,,) called", new Exception("Stacktrace for debugging purposes."));
        activity = context;
        GumballBillingService.purchaser = purchaser;
        GumballBillingService.surface = surface;
        this.attachBaseContext(context);
    }

    /**
     * Queues a support check first. Only when the check reports RESULT_OK is the purchase request
     * queued; otherwise an alert is shown. The return value reflects binding or draining for the
     * check, not whether anything was bought.
     */
    public boolean buy(final String name, final String payload) {

        return makeRequest(new BillingRequest.CheckBillingSupported(getPackageName(),
            new Runnable() { public void run() {
                makeRequest(new BillingRequest.BuyRequest(
                    activity, name, payload,
                    getPackageName()
                ));
            }},
            new Runnable() { public void run() {

                // The failure callback runs on whichever thread drains the queue, so the dialog is
                // posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() { public void run() {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Billing not available.  Check you are signed in to Android Market.");
                    alertDialog.show();
                }});
            }}));
    }

    public IBinder onBind(Intent arg0)
    {
        Log.d("onBind() called", new Exception("Stacktrace for debugging purposes."));
        return null;
    }

    //-----------------------------------------------------

    protected boolean makeRequest(BillingRequest req) {
        // The request is always queued first. With no connection, the bind result is returned and
        // onServiceConnected drains the queue later; otherwise the queue is drained now.
        Log.d("Making request.");
        pendingRequests.add(req);
        return (null == service) ? bindToMarketBillingService()
            : processRequests();
    }

    /**
     * Binds to the MarketBillingService and returns true if the bind
     * succeeded.
     */
    private boolean bindToMarketBillingService() {
        Log.d("Binding to market service.");
        try {
            // Binds through the application context with BIND_AUTO_CREATE. A true result only
            // means the bind was accepted; the interface arrives later in onServiceConnected.
            boolean bindResult = getApplicationContext().bindService(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                this, Context.BIND_AUTO_CREATE);

            if (bindResult) {
                return true;
            } else {
                Log.e("Billing - Could not bind to service.");
            }
        } catch (SecurityException e) {
            Log.e("Security exception: " + e);
        }
        return false;
    }

    /**
     * Returns false only when there is no connection, in which case the queued requests wait for
     * onServiceConnected. Returns true both after draining and when a drain is already in
     * progress.
     */
    public boolean processRequests() {
        if (null != service) {
            if (!processingRequests) {
                processingRequests = true;
                while (pendingRequests.size() > 0) {
                    BillingRequest req = pendingRequests.get(0);
                    try {
                        Log.d("Processing request...");
                        final long requestID = req.run(service);
                        Log.d("Returned requestID == "+requestID);
                        // Requests that return the invalid ID, such as CheckBillingSupported, are
                        // not recorded, since no response will be matched to them.
                        if (Consts.BILLING_RESPONSE_INVALID_REQUEST_ID != requestID) {
                            Log.d("Adding request.");
                            sentRequests.put(requestID, req);
                        }
                    } catch (Exception e) {
                        Log.e("Exception processing request.", e);
                        // On failure the connection is dropped and a new bind is started. The
                        // failed request is still removed below and is not retried.
                        service = null;
                        bindToMarketBillingService();
                    }
                    // Removal comes after run, so requests appended during run sit behind the
                    // current one and index 0 is still the request just run.
                    pendingRequests.remove(0);
                }
                processingRequests = false;
                return true;
            }
            return true;
        }
        return false;
    }

    public void onServiceConnected(ComponentName name, IBinder _service) {
        Log.d("Service connected.");
        // Wraps the binder in the AIDL interface, then drains whatever was queued while unbound.
        service = IMarketBillingService.Stub.asInterface(_service);
        processRequests();
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.d("Service disconnected.");
        service = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("Service started.");

        String message = "";
        String action = intent.getAction();
        message += action;

        final String data;
        final String sig;

        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            data = intent.getStringExtra("inapp_signed_data");
            sig = intent.getStringExtra("inapp_signature");
            message += " data:"+data+" sig:"+sig;

            // On a null result onStart returns early, so nothing is recorded and no confirmation
            // is queued.
            final ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(data, sig);
            if (null == purchases) {
                Log.d("Purchases null");
                return;
            }

            ArrayList<String> notifyList = new ArrayList<String>();

            for (final Security.VerifiedPurchase vp : purchases) {
                // Only purchases carrying a notification ID are confirmed below.
                if (vp.notificationId != null) {
                    notifyList.add(vp.notificationId);
                }
                Log.d("Verified     state: "+vp.purchaseState.name());
                Log.d("Verified productId: "+vp.productId);
                Log.d("Verified      time: "+vp.purchaseTime);
                Log.d("Verified   payload: "+vp.developerPayload);
                Log.d("Verified     notid: "+vp.notificationId);
                Log.d("Verified   orderid: "+vp.orderId);

                // Each purchase is recorded on its own new thread, so the order of databank writes
                // and surface updates across purchases is not fixed.
                new Thread(new Runnable() { public void run() {

                    (new SimplePurchaseDatabase(surface)).setBought(vp.productId, vp.purchaseState == Consts.PurchaseState.PURCHASED);

                    if (vp.purchaseState == Consts.PurchaseState.PURCHASED) {
                        // Only PURCHASED and REFUNDED states reach the surface; every other state
                        // only updates the stored flag.
                        surface.storeStateChanged(3, vp.productId, "Purchased.");
                    } else if (vp.purchaseState == Consts.PurchaseState.REFUNDED) {
                        surface.storeStateChanged(-1, vp.productId, "Refunded.");
                    }

                }}).start();
            }

            if (!notifyList.isEmpty()) {
                String notifyIds[] = notifyList.toArray(new String[notifyList.size()]);
                Log.d("NotifyIDs length:"+notifyIds.length);
                // The confirmation is queued once the worker threads have started, without waiting
                // for them to finish.
                makeRequest(new BillingRequest.ConfirmNotificationRequest(
                    notifyIds, this.getPackageName()
                ));
            } else {
                Log.d("NotifyList empty");
            }

        } else  if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notid = intent.getStringExtra("notification_id");
            message += " notid: "+notid;

            // This branch only queues a request; purchases are recorded in the
            // PURCHASE_STATE_CHANGED branch above.
            makeRequest(new BillingRequest.PurchaseInfoRequest(notid, this.getPackageName()));

        } else  if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long reqid = intent.getLongExtra("request_id", -1L);
            int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
            message += " reqid:"+reqid+" respcode:"+responseCodeIndex;

            // Unknown IDs are only logged. This includes the -1 default used when the extra is
            // missing.
            BillingRequest request = sentRequests.get(reqid);
            if (request != null) {
                request.receievedResponse(Consts.ResponseCode.valueOf(responseCodeIndex));
            } else {
                Log.d("Couldn't find a BillingRequest matching "+reqid);
            }

        }
        Log.d("GumballBillingService: "+message);
    }

    public void restoreTransactions() {
        // Queued like any other request; its returned ID is stored so that its response code can
        // be matched.
        makeRequest(new BillingRequest.RestoreTransactionsRequest(this.getPackageName()));
    }
}
