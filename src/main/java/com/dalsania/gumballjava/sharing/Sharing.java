/*
 * Turns numeric share commands into Facebook, Twitter or email flows. The command is an index into
 * ShareType, and the image variants send the current character thumbnail. Facebook state lives in
 * the static fb field from authorize until the post finishes. Authorize results reach it only when
 * the activity forwards them through facebookCallback. Twitter flows add a TwitterDialog to the
 * activity's view frame and tweet the edited text when the user sends.
 */
package com.dalsania.gumballjava.sharing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.almetra.twitter.Twitter;
import com.dalsania.gumballjava.GumballActivity;
import com.dalsania.gumballjava.JNIGLSurface;
import com.dalsania.gumballjava.Log;
import com.dalsania.gumballjava.charactercreator.Thumbnails;

import java.io.ByteArrayOutputStream;

public class Sharing {
	/**
	 * Declaration order matters because handleShareCommand maps incoming integers to these
	 * ordinals.
	 */
	public enum ShareType {
		eSocial_None,
		eSocial_Facebook,
		eSocial_Twitter,
		eSocial_Email,
		eSocial_FacebookImage,
		eSocial_TwitterImage,
		eSocial_EmailImage,
	};
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * The field is static so the static facebookCallback can reach the session that an instance
	 * started.
	 */
	private static Facebook fb = null;
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String TWITTER_CALLBACK_URL_SCHEME = "gumball-minigames";
	public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";

	public Sharing(GumballActivity _activity, JNIGLSurface _surface) {
		activity = _activity;
		surface = _surface;
	}
	
	public void handleShareCommand(int shareCommand) {
		Log.e("Share command: " + shareCommand);
		// Out-of-range commands throw ArrayIndexOutOfBoundsException rather than reaching the
		// default case. For example, 5 selects eSocial_TwitterImage and 0 selects eSocial_None,
		// which only logs.
		switch(ShareType.values()[shareCommand]) {
		case eSocial_Facebook:
			doFacebook("I'm using the Gumball App on Android!", null);
			break;
			
		case eSocial_Twitter:
			doTwitterOAuth("I'm using the Gumball App on Android!");
			break;
			
		case eSocial_Email:
			doEmail("Gumball", "I'm using the Gumball App on Android!");
			break;
			
		case eSocial_FacebookImage:
			// With no current thumbnail, compressedThumbnail returns null and doFacebook takes the
			// text feed dialog path instead of an image upload.
			doFacebook("I'm using the Gumball App on Android!", compressedThumbnail());
			break;
			
		case eSocial_TwitterImage:
			postImageToTwitter(compressedThumbnail(), "I made this character!");
			break;
			
		case eSocial_EmailImage:
			doEmail(compressedThumbnail(), "Gumball", "I made this character with the Gumball App for Android!");
			break;
			
		case eSocial_None:
		default:
			Log.e("Unknown social command: " + shareCommand);
			break;
		}
	}

	/**
	 * Returns a compressed bitmap image of the current thumbnail.
	 * @return byte array with image in JPEG format, or null.
	 */
	private byte[] compressedThumbnail() {
		Bitmap bmp = Thumbnails.currentThumbnail;
		byte[] byteArray = null;
		
		if (bmp != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 90 out of 100 keeps the upload small, even though the callers'
			// parameters are named png.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			byteArray = stream.toByteArray();
		}
		return byteArray;
	}

	private GumballActivity activity;
	private JNIGLSurface surface;
	
	/**
	 * With no share pending (fb is null), the forwarded result is dropped.
	 */
	public static void facebookCallback(int requestCode, int resultCode, Intent data) {
		if (fb != null) {
			fb.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	public void doFacebook(final String message, final byte[] image) {
		// A share starts only while fb is null. Each post path, and a failed or cancelled sign-in,
		// sets fb back to null afterwards, so the next share authorizes again.
		if (fb == null) {
			fb = new Facebook(FACEBOOK_APP_ID);
	
			String[] permissions = {"publish_stream"};
			// On success the callback picks the path by whether image is null: the feed dialog for
			// text, a direct photo upload otherwise.
			fb.authorize(activity, permissions, GumballActivity.FACEBOOK_ACTIVITY_CODE, new Facebook.DialogListener() {
	            public void onCancel() { fb = null; }
	
	            public void onComplete(Bundle values) {
					if (image == null) {
						postToFacebookWithConfirmDialog(message, values);
					}
					else {
						postImageToFacebook(message, values, image);
					}
	            }
	
	            public void onError(DialogError error) {
					fb = null;
				}
	
	            public void onFacebookError(FacebookError e) {
					fb = null;
	            }
			});
		}
	}
	
	private void postToFacebookWithConfirmDialog(String message, Bundle values) {
		final Bundle parameters = new Bundle();
		parameters.putString("name", "Gumball");
		parameters.putString("description", message);
		parameters.putString("caption", "Gumball app");
		parameters.putString("message", message);
		parameters.putString("link", "http://www.cartoonnetwork.com/tv_shows/gumball/index.html");
		// The access token comes from the bundle that authorize handed to onComplete.
		parameters.putString("access_token", values.getString("access_token"));
		
		try {
			// genericFacebookDialogListener clears fb when the dialog finishes, however it ends.
			fb.dialog(activity, "feed", parameters, genericFacebookDialogListener);
		} catch (Exception e) {
			Log.e("Facebook error.", e);
		}
	}

	private void postImageToFacebook(String message, Bundle values, byte[] image) {
		// A null or zero-length image only logs and does not post.
		if (image != null && image.length != 0) {
			final Bundle parameters = new Bundle();
			parameters.putString("name", "Gumball");
			parameters.putString("description", message);
			parameters.putString("caption", "Gumball app");
			parameters.putString("message", message);
			parameters.putString("link", "http://www.cartoonnetwork.com/tv_shows/gumball/index.html");
			parameters.putByteArray("picture", image);
			parameters.putString("access_token", values.getString("access_token"));
	
			try {
				fb.request("me/photos", parameters, "POST");
			} catch (Exception e) {
				Log.e("Facebook error.", e);
			}
			
			// fb is cleared whether the request succeeded or threw, so the next share authorizes
			// again.
			fb = null;
		}
		else {
			Log.e("Invalid image supplied to post to Facebook.");
		}
	}

	/**
	 * Every outcome of the feed dialog clears fb, which lets doFacebook start a fresh
	 * authorization next time.
	 */
	private Facebook.DialogListener genericFacebookDialogListener= new Facebook.DialogListener() {	
		public void onFacebookError(FacebookError e) {
			Log.e("Facebook error: " , e);
			fb = null;
		}
		
		public void onError(DialogError e) {
			Log.e("Facebook error: " , e);
			fb = null;
		}
		
		public void onComplete(Bundle values) {
			Log.w("Facebook onComplete.");
			fb = null;
		}

		public void onCancel() {
			Log.w("Facebook onCancel.");
			fb = null;
		}};
		
	private void doTwitterOAuth(String message) {
		// A non-null callback puts the dialog in OAuth mode, which shows only the tweet field and
		// hands its edited text to the callback.
		TwitterDialog dialog = new TwitterDialog(activity, message, new TwitterDialog.TweetCallback() {
			public void callback(String tweet) {
				Twitter.tweet(tweet, activity, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, TWITTER_CALLBACK_URL_SCHEME);
			}
		});
		// The dialog appears by being added to the activity's view frame and removes itself when
		// sent or closed.
		activity.getViewFrame().addView(dialog);
	}

	private void postImageToTwitter(final byte[] png, final String message) {
		TwitterDialog dialog = new TwitterDialog(activity, message, new TwitterDialog.TweetCallback() {
			public void callback(final String tweet) {
				// png may be null when no thumbnail exists; it is passed to Twitter.tweet
				// unchanged.
				Twitter.tweet(tweet, png, activity, 
						TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, TWITTER_CALLBACK_URL_SCHEME, TWITPIC_API_KEY);
			}
		});
		activity.getViewFrame().addView(dialog);
	}
	
	private void doEmail(String subject, String body) {
		com.dalsania.gumballjava.sharing.Email.send(activity, subject, body);
	}
	
	private void doEmail(byte[] png, String subject, String body) {
		// sendWithThumbnail reads Thumbnails.currentThumbnail itself, so the png argument is not
		// passed on.
		com.dalsania.gumballjava.sharing.Email.sendWithThumbnail(activity, subject, body);
	}
}
