/*
 * Drives the in-app billing flow under Robolectric, with Game.market bound as the store's billing
 * service. It records each request Bundle and replies with whatever answerWith set. storeSends
 * delivers a store broadcast and then runs the service that the broadcast started. The tests cover
 * the billing-not-available alert, checkout and its response code, rejection of badly signed data,
 * the nonce in a purchase information request, the owned record read at start, and that a second
 * start sends no restore request.
 */
package com.dalsania.gumballjava;

import static com.dalsania.gumballjava.Game.engine;
import static com.dalsania.gumballjava.Game.gl;
import static com.dalsania.gumballjava.Game.market;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.dalsania.gumballjava.billing.GumballBillingService;
import com.dalsania.gumballjava.billing.util.SimplePurchaseDatabase;
import com.dalsania.gumballjava.billing.util.Security;
import com.dalsania.gumballpaid.GumballPaidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** In-app purchase through the store's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** Sends the store's broadcast and runs the service that BillingReceiver starts, as Android would. */
    private static void storeSends(GumballPaidActivity activity, Intent notification) {
        activity.sendBroadcast(notification);
        // The broadcast is delivered on the main looper, which must be idled before the started
        // service can be read.
        Game.idle();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GumballBillingService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the test creates it and calls
        // startCommand with the captured intent.
        Robolectric.buildService(GumballBillingService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void buyOnUnpaidStoreSaysBillingNotAvailable() throws Exception {
        JNIGLSurface surface = Game.start().get().getSurface();
        // Game.start set a null answer, and buy ends at the alert with CHECK_BILLING_SUPPORTED as
        // the last request.
        surface.purchaser.buy("item", "why");
        Game.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Billing not available.  Check you are signed in to Android Market.",
            shadowOf(alert).getMessage());
        assertEquals("CHECK_BILLING_SUPPORTED", market.requests.get(market.requests.size() - 1).getString("BILLING_REQUEST"));
    }

    @Test
    public void paidAnswerReachesCheckoutAndItsResponseComesBack() throws Exception {
        GumballPaidActivity activity = Game.start().get();
        Bundle paid = new Bundle();
        // RESPONSE_CODE 0 is RESULT_OK by Consts.ResponseCode's ordinals, and the PendingIntent is
        // what gets launched as checkout.
        paid.putInt("RESPONSE_CODE", 0);
        paid.putLong("REQUEST_ID", 42L);
        paid.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(activity, 0,
            new Intent("store.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
        market.answerWith(paid);
        activity.getSurface().purchaser.buy("item", "why");
        Game.idle();
        Bundle buy = market.requests.get(market.requests.size() - 1);
        assertEquals("REQUEST_PURCHASE", buy.getString("BILLING_REQUEST"));
        assertEquals("item", buy.getString("ITEM_ID"));
        assertEquals("store.CHECKOUT", shadowOf(activity).getNextStartedActivity().getAction());

        Intent response = new Intent("com.android.vending.billing.RESPONSE_CODE");
        response.putExtra("request_id", 42L);
        // request_id 42 matches the purchase answer's REQUEST_ID, and response_code 1 maps to
        // RESULT_USER_CANCELED, which the log shows.
        response.putExtra("response_code", 1);
        storeSends(activity, response);
        assertTrue(Game.log("Gumball").contains("BuyRequest response:RESULT_USER_CANCELED"));
    }

    @Test
    public void purchaseWithBadSignatureBuysNothing() throws Exception {
        GumballPaidActivity activity = Game.start().get();
        // A freshly generated nonce, so the signature is the only thing that fails in each send.
        String data = "{\"nonce\":" + Security.generateNonce() + ",\"orders\":[{\"notificationId\":\"n1\","
            + "\"orderId\":\"o1\",\"productId\":\"item\",\"purchaseTime\":1,\"purchaseState\":0}]}";
        // One signature that does not verify, one empty and one null; verifyPurchase returns null
        // for each, giving three "Purchases null" lines.
        for (String signature : new String[] {"c2lnbmF0dXJl", "", null}) {
            Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            changed.putExtra("inapp_signed_data", data);
            changed.putExtra("inapp_signature", signature);
            storeSends(activity, changed);
        }
        // A frame is drawn so any queued store-state call would reach the engine log.
        activity.getSurface().onDrawFrame(gl);
        assertNull(Databank.databankRead(activity, "purchases"));
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("jniStoreStateChanged")));
        assertEquals(3, Game.log("Gumball").stream().filter("Purchases null"::equals).count());
    }

    @Test
    public void inAppNotifyAsksForPurchaseInformationWithKnownNonce() throws Exception {
        GumballPaidActivity activity = Game.start().get();
        Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
        notify.putExtra("notification_id", "n7");
        storeSends(activity, notify);
        Bundle info = market.requests.get(market.requests.size() - 1);
        assertEquals("GET_PURCHASE_INFORMATION", info.getString("BILLING_REQUEST"));
        assertEquals("n7", info.getStringArray("NOTIFY_IDS")[0]);
        // The request's NONCE must be one that Security generated, or verifyPurchase would reject
        // the signed answer.
        assertTrue(Security.isNonceKnown(info.getLong("NONCE")));
    }

    @Test
    public void ownedPurchaseIsReportedAtStartAndClearDbForgetsIt() throws Exception {
        // A purchases record written before start makes the first frame report the item as Owned.
        Databank.databankWrite(RuntimeEnvironment.getApplication(), "purchases", new byte[] {1});
        JNIGLSurface surface = Game.start().get().getSurface();
        surface.onDrawFrame(gl);
        assertTrue(engine().contains("jniStoreStateChanged 3 com.dalsania.gumball Owned."));

        surface.purchaser.clearDB();
        // A new database over the surface reads nothing, so clearDB removed the record from
        // storage and not only from the purchaser.
        assertEquals(0, new SimplePurchaseDatabase(surface).getPurchases().length);
    }

    @Test
    public void laterRunRestoresNothing() throws Exception {
        // Game.start clears the recorded requests, so only the second start's requests are
        // checked.
        Game.start().pause().stop().destroy();
        Game.start();
        assertFalse(market.requests.stream().anyMatch(r -> "RESTORE_TRANSACTIONS".equals(r.getString("BILLING_REQUEST"))));
    }
}
