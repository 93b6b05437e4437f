package com.almetra.twitter;

import android.app.Activity;
import android.content.Intent;

public class Twitter {
	
	/**
	 * Stores the keys and return activity in static Constants fields, then starts the OAuth chain
	 * at PrepareRequestTokenActivity.
	 */
	public static void tweet(String tweet_msg, Activity activity, String consumerKey, String consumerSecret, String scheme) {
	
		// Save keys in constants, for use by the activity chain
		Constants.CONSUMER_KEY = consumerKey;
		Constants.CONSUMER_SECRET = consumerSecret;
		Constants.RESTART_ACTIVITY = activity;
		Constants.OAUTH_CALLBACK_SCHEME = scheme;

		// Launch the auth chain
		Intent i = new Intent(activity.getApplicationContext(), PrepareRequestTokenActivity.class);
		i.putExtra("tweet_msg", tweet_msg);
		activity.startActivity(i);
		
	}
	
	public static void tweet(String tweet_msg, byte[] tweet_png, Activity activity, String consumerKey, String consumerSecret, String scheme, String twitpic_api_key) {
		
		// Save keys in constants, for use by the activity chain
		Constants.CONSUMER_KEY = consumerKey;
		Constants.CONSUMER_SECRET = consumerSecret;
		Constants.RESTART_ACTIVITY = activity;
		Constants.OAUTH_CALLBACK_SCHEME = scheme;

		// Launch the auth chain
		Intent i = new Intent(activity.getApplicationContext(), PrepareRequestTokenActivity.class);
		i.putExtra("tweet_msg", tweet_msg);
		// These extra names must match what the activity chain reads.
		i.putExtra("tweet_png", tweet_png);
		i.putExtra("twitpic_api_key", twitpic_api_key);
		activity.startActivity(i);

		
	}
	
	
	
}
