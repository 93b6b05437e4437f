/*
 * Game-facing wrapper around GumballBillingService. It creates the service with the activity and
 * surface, reports stored purchases to the surface as soon as it is constructed, and posts buy and
 * restore calls to the UI thread. The purchasing flag is set by buy and cleared by onResume, so
 * the first resume after a purchase attempt clears the surface's textures.
 */
package com.dalsania.gumballjava.billing;

import android.app.Activity;

import com.dalsania.gumballjava.JNIGLSurface;
import com.dalsania.gumballjava.Log;
import com.dalsania.gumballjava.billing.util.SimplePurchaseDatabase;

public class InAppPurchase
{
    private static int purchaseIndex = 0;

    private Activity activity;
    private JNIGLSurface surface;

    private GumballBillingService billingService;

    private boolean purchasing = false;

    private SimplePurchaseDatabase database;


    public InAppPurchase(Activity activity, JNIGLSurface surface) {
        this.activity = activity;
        this.surface = surface;
        billingService = new GumballBillingService(activity, surface, this);
        // Must be created before whatHaveIBought runs below, because that method reads from it.
        database = new SimplePurchaseDatabase(surface);

        // Send up prior purchases.
        whatHaveIBought();
    }

    public void clearDB() {
        Log.d("*** CLEARING DATABASE!!! ***");
        database.clear();
    }

    public void buy(final String name, final String whyDeveloper) {
        purchasing = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                billingService.buy(name, whyDeveloper);
            }});
    }

    public void checkBought(String name) {
    }

    public void whatHaveIBought() {
        // The database is read on the calling thread; only the notifications are handed to the
        // surface as a runnable. Entries starting with "android.test" are reported under a fixed
        // product name instead of their own.
        final String[] ownedItems = database.getPurchases();

        surface.addRunnable(new Runnable() { public void run() {
            int purchaseCount = 0;
            for (String item : ownedItems) {
                if (!item.startsWith("android.test")) {
                    notifyBought(item, "Owned.");
                } else {
                    notifyBought("games_cc_icf", "Was really an Android test.");
                }
                purchaseCount++;
            }
            Log.d("Total purchases: "+purchaseCount);
        }});
    }

    public void notifyBought(String name) {
        notifyBought(name, "Item has been bought.");
    }

    public void notifyBought(String name, String developersPayload) {
        surface.storeStateChanged(3, name, developersPayload);
    }

    public void onResume() {
        // Textures are cleared only on the resume that follows a buy; the flag is reset in either
        // case.
        if (purchasing) {
            surface.onClearTextures();
        }
        purchasing = false;

    }

    public void onPause() {
    }

    public void restoreTransactions() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                billingService.restoreTransactions();
            }});
    }
}
