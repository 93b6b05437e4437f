package com.dalsania.gumballpaid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.MarketBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs GumballPaidActivity in Robolectric, its host here, through create, start,
 * resume, pause and destroy. The store's billing stand-in is handed to bindService as the store
 * app would hand in its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn());
        ActivityController<GumballPaidActivity> game = Robolectric.buildActivity(GumballPaidActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
    }
}
