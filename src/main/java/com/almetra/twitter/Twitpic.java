/*
 * Uploads a PNG with a message to Twitpic in one of two ways. The first overload builds a
 * twitter4j Twitpic uploader from the consumer's OAuth keys, then tweets the message plus the
 * returned image link through TwitterUtils. The second posts a multipart form straight to the
 * upload endpoint, using a ready-made OAuth Echo header. Both log and swallow every exception, so
 * callers get neither a result nor an error.
 */
package com.almetra.twitter;

import android.content.SharedPreferences;

import com.dalsania.gumballjava.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import oauth.signpost.OAuthConsumer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.OAuthAuthorization;
import twitter4j.util.ImageUpload;

public class Twitpic {

	public static void upload(byte[] png, String tweet_msg, OAuthConsumer oauth, String twitpic_api_key, SharedPreferences prefs) {

		// Upload
		Configuration conf = new ConfigurationBuilder()
			.setOAuthConsumerKey(oauth.getConsumerKey())
			.setOAuthConsumerSecret(oauth.getConsumerSecret())
			.setOAuthAccessToken(oauth.getToken())
			.setOAuthAccessTokenSecret(oauth.getTokenSecret())
		 .build();
		// The consumer key, consumer secret, token and token secret are taken from the signpost
		// consumer, so twitter4j signs with the same credentials.
		OAuthAuthorization auth = new OAuthAuthorization(conf);		
		ImageUpload upload = ImageUpload.getTwitpicUploader(twitpic_api_key, auth);
		/* This call returns the URL of the uploaded image, rather than the XML response */
		try {
			String url = upload.upload(tweet_msg, new ByteArrayInputStream(png));
			Log.w("Uploaded URL: "+url);
			
			// Fix tweet message length
			int max_msg_len = 140 - url.length() - 1;  // -1 to account for spacing
			String t;
			if(tweet_msg.length() > max_msg_len) {
				t = tweet_msg.substring(0, max_msg_len - 3) + "... " + url;
			} else {
				t = tweet_msg + " " + url;
			}
			
			// The tweet is sent only after the upload returns a URL; an upload exception jumps to
			// the catch, and no tweet goes out.
			TwitterUtils.sendTweet(prefs, t);
		} catch (Exception e) {
			Log.e("Upload error.", e);
		} 
	}
	
	
	public static void upload(byte[] png, String tweet_msg, String auth_header, String twitpic_api_key) {
		try {
			Log.w("Attempting upload");
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpPost postRequest = new HttpPost("https://api.twitpic.com/2/upload.json");
			postRequest.addHeader("X-Verify-Credentials-Authorization", auth_header);
			// Names the Twitter endpoint that Twitpic verifies the authorization header against,
			// so the header must be signed for that URL.
			postRequest.addHeader("X-Auth-Service-Provider", "https://api.twitter.com/1/account/verify_credentials.json");
			
			MultipartEntity form = new MultipartEntity();
			form.addPart("key", new StringBody(twitpic_api_key));
			form.addPart("message", new StringBody(tweet_msg, Charset.forName("UTF-8")));
			// The image goes as a file part named image.png with PNG type, and the message goes as
			// UTF-8 text.
			form.addPart("media", new InputStreamBody(new ByteArrayInputStream(png), "image/png", "image.png"));
			
			postRequest.setEntity(form);
			httpClient.execute(postRequest);
			// The response is not read; the client's connections are shut down once the request
			// returns.
			httpClient.getConnectionManager().shutdown();
		
		} catch (Exception e) {
			Log.e("Upload error.", e);
		} 
	
	}
	
}
