/*
 * Receives the market billing broadcasts, logs the action along with the extras carried by each of
 * the three known actions, and forwards every intent it receives, known or not, to
 * GumballBillingService. No billing work happens here. The copy keeps the action and extras, so
 * the service's onStart can branch on the same action strings.
 */
package com.dalsania.gumballjava.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalsania.gumballjava.JNIGLSurface;
import com.dalsania.gumballjava.Log;
import com.dalsania.gumballjava.billing.util.Consts;

public class BillingReceiver extends BroadcastReceiver
{
    private JNIGLSurface surface;
    private Activity activity;

    public BillingReceiver(Activity activity, JNIGLSurface surface) {
        super();
        this.activity = activity;
        this.surface = surface;
    }

    public BillingReceiver() {
        super();
    }

    public boolean billingStarting = false;

    @Override public void onReceive(Context context, Intent intent)
    {
        String message = "";
        String action = intent.getAction();
        message += action;

        final String data;
        final String sig;

        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            data = intent.getStringExtra("inapp_signed_data");
            sig = intent.getStringExtra("inapp_signature");
            message += " data:"+data+" sig:"+sig;
        } else  if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notid = intent.getStringExtra("notification_id");
            message += " notid"+notid;
        } else  if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long reqid = intent.getLongExtra("request_id", -1L);
            // If the extra is missing, the default is the ordinal of RESULT_ERROR, so a missing
            // code is logged as that ordinal rather than as zero.
            int responseCode = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
            message += " reqid:"+reqid+" respcode:"+responseCode;
        }
        Log.d("BillingReceiver: "+message);

		// Hand off to the service implementation using the specified class.
        final Intent serv = new Intent(intent);
        // setClass points the copy at the service explicitly, while the action and extras stay as
        // received.
        serv.setClass(context, GumballBillingService.class);
        context.startService(serv);
    }
}
