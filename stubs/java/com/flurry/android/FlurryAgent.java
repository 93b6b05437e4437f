/* Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt here): it logs. */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventName + " " + parameters);
    }
}
