/* Stand-in for the Chartboost SDK's delegate (an ad service, not rebuilt here). */
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
    public abstract boolean shouldRequestInterstitialsInFirstSession();
    public abstract boolean shouldRequestInterstitial(String location);
    public abstract boolean shouldDisplayInterstitial(String location);
    public abstract boolean shouldRequestMoreApps();
    public abstract boolean shouldDisplayMoreApps();
    public abstract boolean shouldDisplayLoadingViewForMoreApps();
    public abstract void didFailToLoadInterstitial(String location);
    public abstract void didDismissInterstitial(String location);
    public abstract void didCloseInterstitial(String location);
    public abstract void didClickInterstitial(String location);
    public abstract void didShowInterstitial(String location);
    public abstract void didCacheInterstitial(String location);
    public abstract void didDismissMoreApps();
    public abstract void didCloseMoreApps();
    public abstract void didClickMoreApps();
    public abstract void didShowMoreApps();
    public abstract void didFailToLoadMoreApps();
    public abstract void didCacheMoreApps();
}
