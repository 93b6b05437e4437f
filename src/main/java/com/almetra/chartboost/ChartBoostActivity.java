/*
 * Shows one Chartboost interstitial or "more apps" page over a blank white activity, then finishes
 * once the ad is closed, dismissed or fails to load. onCreate reads the app id, signature and mode
 * from the launching intent and registers the delegate with the shared Chartboost instance.
 * onStart opens the session and uses the mode to pick what to show, and the delegate callbacks
 * call nuke to end the activity. Lifecycle and back-button events are forwarded to the shared
 * instance so the SDK tracks this activity.
 */
package com.almetra.chartboost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.dalsania.gumballjava.Log;

public class ChartBoostActivity extends Activity {
	/**
	 * These are intent extra keys the launcher must set. For the mode extra, "ad" shows an
	 * interstitial, "more" shows the more-apps page, and any other value shows nothing.
	 */
	public static final String CB_APPID = "com.almetra.chartboost.APPID";
	public static final String CB_APPSIG = "com.almetra.chartboost.APPSIG";
	public static final String CB_MODE = "com.almetra.chartboost.MODE";

	private ChartboostDelegate m_cbDelegate;
	private String m_cbMode;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CHARTBOOST ACTIVITY STARTED");
        
        // Get CB app id and app sig
        Intent i = getIntent();
    	String cbAppID = i.getStringExtra(CB_APPID);
    	String cbAppSig = i.getStringExtra(CB_APPSIG);
    	// Kept in a field because the choice of ad is made later, in onStart.
    	m_cbMode = i.getStringExtra(CB_MODE);
    	Log.i("Chartboost ID:"+cbAppID+"  Sig:"+cbAppSig);
    	 
    	// Initialize the delegate
    	m_cbDelegate = createCBDelegate();
    	
    	//Configure CB
    	Chartboost cb = Chartboost.sharedChartboost();
		// Configures the shared instance with this delegate; onStart relies on that setup, so this
		// must run first.
		cb.onCreate(this, cbAppID, cbAppSig, m_cbDelegate);
		
		// Create a view and set its background to white to avoid flashing between main activity and CB fullscreen
		View v = new View(this);
		v.setBackgroundColor(android.graphics.Color.WHITE);
		setContentView(v);
		this.getWindow().setBackgroundDrawableResource(android.R.color.white);
		
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Log.i("onStart");
    	
    	Chartboost cb = Chartboost.sharedChartboost();
		cb.startSession();
		// The comparison ignores case, so "AD" or "More" also match.
		if(m_cbMode.equalsIgnoreCase("ad")) {
			cb.showInterstitial();
		} else if(m_cbMode.equalsIgnoreCase("more")) {
			cb.showMoreApps();
		}
		cb.onStart(this);
		
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Chartboost cb = Chartboost.sharedChartboost();
		// Pairs with cb.onStart in onStart, so the SDK stops tracking this activity when it leaves
		// the screen.
		cb.onStop(this);
    }
    
    @Override
    public void onBackPressed() {
        // If an interstitial is on screen, close it. Otherwise continue as normal.
        if (Chartboost.sharedChartboost().onBackPressed())
            return;
        else
            super.onBackPressed();
    }
    
    /**
     * Ends the activity and returns to whatever launched it. Each close, dismiss and load-failure
     * callback below routes here.
     */
    public void nuke() {
    	this.finish();
    }
    
    ChartboostDelegate createCBDelegate() {
	    // Every should* method returns true, so the SDK may request and display interstitials and
	    // more-apps at any location and in any session, including the first.
	    return new ChartboostDelegate() {
	    	
	        @Override
	        public boolean shouldRequestInterstitialsInFirstSession() {
	            return true;
	        }
	
	        @Override
	        public boolean shouldRequestInterstitial(String location) {
	            return true;
	        }
	
	        @Override
	        public boolean shouldDisplayInterstitial(String location) {
	        	Log.i("shouldDisplayInterstitial"+location);
	            return true;
	        }

	        @Override
	        public boolean shouldRequestMoreApps() {
	            return true;
	        }
	        
	        @Override
	        public boolean shouldDisplayMoreApps() {
	        	Log.i("shouldDisplayMoreApps");
	            return true;
	        }
	        
	        @Override
	        public boolean shouldDisplayLoadingViewForMoreApps() {
	        	Log.i("shouldDisplayLoadingViewForMoreApps");
	        	return true;
	        }
	
	        @Override
	        public void didFailToLoadInterstitial(String location) {
	        	// A failed load also finishes the activity, so the user is not left on the blank
	        	// white screen.
	        	Log.i("didFailToLoadInterstitial "+location);
	        	nuke();
	        }
	         
	        @Override
	        public void didDismissInterstitial(String location) {
	        	Log.i("didDismissInterstitial "+location);
	        	nuke();
	        }
	         
	        @Override 
	        public void didCloseInterstitial(String location) {
	        	Log.i("didCloseInterstitial "+location);
	        	nuke();
	        }
	
	        // Clicks and cache events are ignored; only the close, dismiss and failure callbacks
	        // end the activity.
	        @Override
	        public void didClickInterstitial(String location) {
	        }
	
	        @Override
	        public void didDismissMoreApps() {
	        	Log.i("didDismissMoreApps");
	        	nuke();
	        }
	        
	        @Override 
	        public void didCloseMoreApps() {
	        	Log.i("didCloseMoreApps");
	        	nuke();
	        }
	
	        @Override
	        public void didClickMoreApps() {
	        }
	        
	        @Override
	        public void didShowMoreApps() {
	            Log.i("didShowMoreApps");
	        }
	        
	        @Override
	        public void didShowInterstitial(String location) {
	            Log.i("didShowInterstitial"+location);
	        }
	        
	        
	        @Override
	        public void didFailToLoadMoreApps() {
	        	Log.i("didFailToLoadMoreApps");
	        	nuke();
	        }
	
	        @Override
	        public void didCacheInterstitial(String location) {}
	
	        @Override
	        public void didCacheMoreApps() {}
	    };
    }
}
