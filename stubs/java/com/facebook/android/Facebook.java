/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here). authorize starts a
 * sign-in screen for a result; authorizeCallback completes the listener with the returned
 * extras. dialog and request only log what they would post, and complete. No network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

    public static final String TAG = "Facebook";
    public static final String SIGN_IN_ACTION = "com.facebook.android.SIGN_IN";

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private final String appId;
    private int authorizeCode;
    private DialogListener authorizeListener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        authorizeCode = activityCode;
        authorizeListener = listener;
        Intent intent = new Intent(SIGN_IN_ACTION);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", android.text.TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, activityCode);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != authorizeCode || authorizeListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
            authorizeListener.onComplete(data.getExtras());
        } else {
            authorizeListener.onCancel();
        }
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.i(TAG, "dialog " + action + " " + describe(parameters));
        // Completes at once with an empty Bundle, unlike the Facebook SDK, which shows the dialog
        // and completes with what it returns.
        listener.onComplete(new Bundle());
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) {
        Log.i(TAG, httpMethod + " " + graphPath + " " + describe(parameters));
        // Gives an empty string instead of the Graph API's response body, since nothing is sent.
        return "";
    }

    private static String describe(Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            sb.append(key).append('=')
                .append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value).append(' ');
        }
        return sb.toString().trim();
    }
}
