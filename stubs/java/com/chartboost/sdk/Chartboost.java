/*
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt here). There are no ads to give:
 * asked for a page, it consults the delegate and reports that the page failed to load.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {

    private static final String TAG = "Chartboost";
    private static final String DEFAULT_LOCATION = "Default";
    private static Chartboost shared;

    private ChartboostDelegate delegate;

    public static Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        Log.i(TAG, "onCreate " + appId + " " + appSignature);
        this.delegate = delegate;
    }

    public void startSession() {
        Log.i(TAG, "startSession");
    }

    public void showInterstitial() {
        Log.i(TAG, "showInterstitial");
        if (delegate.shouldRequestInterstitial(DEFAULT_LOCATION)) {
            delegate.didFailToLoadInterstitial(DEFAULT_LOCATION);
        }
    }

    public void showMoreApps() {
        Log.i(TAG, "showMoreApps");
        if (delegate.shouldRequestMoreApps()) {
            delegate.didFailToLoadMoreApps();
        }
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public boolean onBackPressed() {
        return false;
    }
}
