/*
 * Posts a plain-text status with twitter4j, using the consumer key and secret from Constants and
 * the access token and secret that the OAuth callback saved under signpost's OAuth key names.
 */
package com.almetra.twitter;

import android.content.SharedPreferences;

import oauth.signpost.OAuth;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts a status with the access token that PrepareRequestTokenActivity kept in the preferences.
 */
public class TwitterUtils {

	public static void sendTweet(SharedPreferences prefs, String msg) throws TwitterException {
		Configuration conf = new ConfigurationBuilder()
			.setOAuthConsumerKey(Constants.CONSUMER_KEY)
			.setOAuthConsumerSecret(Constants.CONSUMER_SECRET)
			.setOAuthAccessToken(prefs.getString(OAuth.OAUTH_TOKEN, ""))
			.setOAuthAccessTokenSecret(prefs.getString(OAuth.OAUTH_TOKEN_SECRET, ""))
		 .build();
		// A TwitterException from updateStatus passes to the caller, whose catch logs it.
		new TwitterFactory(conf).getInstance().updateStatus(msg);
	}
}
