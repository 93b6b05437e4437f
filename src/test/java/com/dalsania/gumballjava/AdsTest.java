/*
 * Checks that the game's Chartboost calls start ChartBoostActivity with the right mode, app id and
 * signature. The ad and more-games pages finish at once after the ad library's call is logged
 * under the Chartboost tag. Any other mode leaves the page open and logs only its lifecycle and a
 * session start. A Flurry event reaches analytics with its parameters as a map. Results come from
 * Robolectric's started-activity queue and ShadowLog tags.
 */
package com.dalsania.gumballjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.almetra.chartboost.ChartBoostActivity;
import com.dalsania.gumballpaid.GumballPaidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Chartboost pages and analytics events through the ad and analytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Pops the next started activity from the queue, so each call checks exactly one start.
     */
    private static Intent shown(GumballPaidActivity activity, String mode) {
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChartBoostActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(mode, page.getStringExtra(ChartBoostActivity.CB_MODE));
        assertEquals("YOUR_CB_APP_ID", page.getStringExtra(ChartBoostActivity.CB_APPID));
        assertEquals("YOUR_CB_APP_SIGNATURE", page.getStringExtra(ChartBoostActivity.CB_APPSIG));
        return page;
    }

    @Test
    public void interstitialAndMoreGamesOpenThePageWhichClosesWithNoAd() throws Exception {
        GumballPaidActivity activity = Game.start().get();
        activity.getSurface().chartboostShowInterstitial();
        // "ad" mode logs showInterstitial and "more" logs showMoreApps; setup runs onCreate, where
        // both pages finish.
        ChartBoostActivity ad = Robolectric.buildActivity(ChartBoostActivity.class, shown(activity, "ad")).setup().get();
        assertTrue(ad.isFinishing());
        assertTrue(Game.log("Chartboost").contains("showInterstitial"));

        activity.getSurface().chartboostShowMoreGames();
        ChartBoostActivity more = Robolectric.buildActivity(ChartBoostActivity.class, shown(activity, "more")).setup().get();
        assertTrue(more.isFinishing());
        assertTrue(Game.log("Chartboost").contains("showMoreApps"));
    }

    @Test
    public void otherModeAsksForNothing() throws Exception {
        // Built by hand with mode "none", so no game call is involved; onCreate logs null id and
        // signature because the intent has neither.
        Intent page = new Intent(Intent.ACTION_MAIN).putExtra(ChartBoostActivity.CB_MODE, "none");
        page.setClassName("com.dalsania.gumballpaid", ChartBoostActivity.class.getName());
        Game.start();
        ChartBoostActivity ad = Robolectric.buildActivity(ChartBoostActivity.class, page).setup().get();
        assertFalse(ad.isFinishing());
        assertEquals("[onCreate null null, startSession, onStart]", Game.log("Chartboost").toString());
    }

    @Test
    public void flurryEventReachesAnalytics() throws Exception {
        Game.start().get().getSurface().logFlurryEvent("shared", "where", "twitter");
        // The single key and value arrive as a one-entry map, printed as {where=twitter}.
        assertEquals("[shared {where=twitter}]", Game.log("FlurryAgent").toString());
    }
}
