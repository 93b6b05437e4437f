/*
 * Subclasses GumballActivity to supply the app ID and signature strings it requests through
 * overridden getters, and logs each instance's creation before handing all setup to the parent.
 */
package com.dalsania.gumballpaid;

import android.os.Bundle;
import android.util.Log;

import com.dalsania.gumballjava.GumballActivity;

public class GumballPaidActivity extends GumballActivity {

	@Override
	public String getCBAppID() {
		return "YOUR_CB_APP_ID";
	}
	
	@Override
	public String getCBAppSignature() {
		return "YOUR_CB_APP_SIGNATURE";
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Gumball", "GumballPaidActivity::onCreate - " + this.toString());
		super.onCreate(savedInstanceState);
	}
	
}
