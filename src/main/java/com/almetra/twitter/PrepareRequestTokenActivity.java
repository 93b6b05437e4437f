/*
 * Runs the OAuth 1.0a sign-in that a tweet needs, in two steps on the same activity instance.
 * onCreate reads the message, the optional PNG and the Twitpic key from the launching intent, and
 * builds a signpost consumer and provider from Constants. A worker thread then fetches a request
 * token and opens the authorize URL in a browser. The browser's callback arrives in onNewIntent,
 * which trades the verifier for an access token, saves it in the default preferences, posts, and
 * brings Constants.RESTART_ACTIVITY's class back to the front.
 */
package com.almetra.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalsania.gumballjava.Log;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * The OAuth chain: gets a request token, sends the user to the authorize page, and on the
 * callback gets the access token, posts the tweet (through Twitpic with an image) and returns to
 * Constants.RESTART_ACTIVITY.
 */
public class PrepareRequestTokenActivity extends Activity {

	/**
	 * Holds the request token from onCreate until onNewIntent trades it for the access token, so
	 * the callback must reach this same instance.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private String tweetMsg;
	/**
	 * Null when the launching intent has no image; onNewIntent then posts plain text.
	 */
	private byte[] tweetPng;
	private String twitpicApiKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		tweetMsg = i.getStringExtra("tweet_msg");
		tweetPng = i.getByteArrayExtra("tweet_png");
		twitpicApiKey = i.getStringExtra("twitpic_api_key");

		consumer = new DefaultOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);
		provider = new DefaultOAuthProvider(Constants.REQUEST_URL, Constants.ACCESS_URL, Constants.AUTHORIZE_URL);

		// Network IO is not allowed on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The callback URL is the scheme plus "://callback", and onNewIntent accepts
					// only intents with that scheme.
					String url = provider.retrieveRequestToken(consumer,
						Constants.OAUTH_CALLBACK_SCHEME + "://" + Constants.OAUTH_CALLBACK_HOST);
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browse);
				} catch (Exception e) {
					// On failure the browser is never opened and the activity closes.
					Log.e("Error getting the request token.", e);
					finish();
				}
			}
		}).start();
	}

	/**
	 * The browser comes back here with the callback URL, which carries oauth_verifier.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Skips any intent that is not the callback, such as a relaunch with no data.
		if (uri == null || !uri.getScheme().equals(Constants.OAUTH_CALLBACK_SCHEME)) {
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread(new Runnable() {
			public void run() {
				try {
					provider.retrieveAccessToken(consumer, uri.getQueryParameter(OAuth.OAUTH_VERIFIER));
					prefs.edit()
						.putString(OAuth.OAUTH_TOKEN, consumer.getToken())
						.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret())
						.commit();
					// With an image, the post goes through Twitpic using the signed consumer;
					// otherwise the status is sent with the token just saved.
					if (tweetPng != null) {
						Twitpic.upload(tweetPng, tweetMsg, consumer, twitpicApiKey, prefs);
					} else {
						TwitterUtils.sendTweet(prefs, tweetMsg);
					}
				} catch (Exception e) {
					Log.e("Error posting to Twitter.", e);
				}
				// Reached whether posting worked or failed, so the user is always sent back;
				// CLEAR_TOP with SINGLE_TOP reuses the existing instance of that class if it is on
				// the back stack.
				Intent back = new Intent(PrepareRequestTokenActivity.this, Constants.RESTART_ACTIVITY.getClass());
				back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(back);
				finish();
			}
		}).start();
	}
}
