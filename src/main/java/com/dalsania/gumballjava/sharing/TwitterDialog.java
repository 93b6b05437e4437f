package com.dalsania.gumballjava.sharing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalsania.gumballjava.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.BasicAuthorization;

/**
 * Popup dialog to ask for Twitter username/password, or only the tweet when using OAuth.
 */
public class TwitterDialog extends FrameLayout
{
	/**
	 * A non-null callback selects OAuth mode. With the one-argument constructor it stays null, and
	 * the username/password path is used.
	 */
	private TweetCallback callback;
	public interface TweetCallback {
		void callback(String tweetString);
	}
	private boolean m_useOAuth;
	private EditText m_fieldTweet;
	private EditText m_fieldUser;
	private EditText m_fieldPass;

	public TwitterDialog(Context _context)
	{
		super(_context);
		prime(_context, null, false);
	}

	/**
	 * Constructor
	 * @param _suggestion Default tweet.
	 * @param callback Callback used if using OAuth, otherwise use null.
	 */
	public TwitterDialog(Context _context, String _suggestion, TweetCallback callback)
	{
		super(_context);
		this.callback = callback;
		prime(_context, _suggestion, (callback != null));
	}
	
	/**
	 * Set up popup dialog that has: username, password, tweet fields, and popup Cancel button in top-right corner.
	 * For OAuth (_useOAuth = true), just show the tweet field and hand the tweet to the callback on send.
	 * 
	 * @param _context
	 * @param _useOAuth
	 */
	private void prime(Context _context, String _suggestion, boolean _useOAuth)
	{
		// Load the XML and add to this frame layout.
		View.inflate(_context, R.layout.twitter_dialog, this);
		
		// The fields are looked up only after inflating, because findViewById only finds views
		// already added to this layout.
		m_useOAuth = _useOAuth;
		m_fieldTweet = (EditText) findViewById(R.id.button_twitter_tweet);
		m_fieldUser = (EditText) findViewById(R.id.button_twitter_user);
		m_fieldPass = (EditText) findViewById(R.id.button_twitter_pass);
		
		// Pre-populate the tweet field, if we've given a default value.
		if (_suggestion != null) {
			m_fieldTweet.setText(_suggestion);
		}

		if (m_useOAuth == true) {
			// Hide the user/pass fields if using OAuth.
			m_fieldUser.setVisibility(View.GONE);
			m_fieldPass.setVisibility(View.GONE);
			findViewById(R.id.label_twitter_user).setVisibility(View.GONE);
			findViewById(R.id.label_twitter_pass).setVisibility(View.GONE);
			
			// Set up the handler.
			findViewById(R.id.button_twitter_send).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Runs on the UI thread, so any network work has to be moved off it by the
					// callback.
					callback.callback(m_fieldTweet.getText().toString());
					close();
				}
			});
		}
		else {
			// Set up the handler.
			findViewById(R.id.button_twitter_send).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// The field values are read here on the UI thread before the worker starts, so
					// the worker never touches the views.
					final String username = m_fieldUser.getText().toString();
					final String password = m_fieldPass.getText().toString();
					final String tweet = m_fieldTweet.getText().toString();
					
					// Force to another thread because network IO is not allowed on UI thread.
					new Thread(new Runnable() {
						public void run() {
							shareToTwitter(username, password, tweet);
						}
					}).start();

					// The dialog closes straight away without waiting for the post. A failure
					// shows only as a printed stack trace.
					close();
				}
			});
		}

		// Set up the handler.
		findViewById(R.id.popup_close).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				close();
			}
		});
	}

	private void shareToTwitterOAuth(String tweet) {
	}
	
	private void shareToTwitter(String username, String password, String tweet) {
		// Create a pipe to Twitter, and authorize it with our username/password.
		ConfigurationBuilder confbuilder = new ConfigurationBuilder()
        .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
        .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		Configuration conf = confbuilder.build();
		Twitter tw = new TwitterFactory(conf).getInstance(new BasicAuthorization(username, password));

		// Any TwitterException from either call ends the attempt. It is printed and not reported
		// to the user.
		try {
			tw.getOAuthAccessToken();
			tw.updateStatus(tweet);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	// Close this dialog by removing it from its parent view.
	private void close()
	{
		// The parent is null once the dialog has been removed, so a second close does nothing.
		ViewParent vp = this.getParent();
		if (vp != null)
		{
			((ViewGroup)vp).removeView(this);
		}
	}
}
