package com.almetra.twitter;

import android.app.Activity;

/**
 * Values shared along the OAuth activity chain. Twitter.tweet sets the keys, the scheme and the
 * activity to return to; the endpoints are settings that a run may point elsewhere.
 */
public class Constants {

	public static String CONSUMER_KEY;
	public static String CONSUMER_SECRET;
	public static Activity RESTART_ACTIVITY;
	public static String OAUTH_CALLBACK_SCHEME;
	public static final String OAUTH_CALLBACK_HOST = "callback";

	public static String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

}
