/*
 * Stand-in for the store's billing service. It answers every request unpaid: RESPONSE_CODE
 * RESULT_BILLING_UNAVAILABLE (3), no request id and no purchase intent. Only a test's own call
 * to answerWith gives another answer. It keeps the requests it was sent.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingStandIn extends IMarketBillingService.Stub {

    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public final List<Bundle> requests = new ArrayList<Bundle>();
    private Bundle answer;

    public void answerWith(Bundle answer) {
        this.answer = answer;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        if (answer != null) {
            return answer;
        }
        Bundle unpaid = new Bundle();
        unpaid.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return unpaid;
    }
}
