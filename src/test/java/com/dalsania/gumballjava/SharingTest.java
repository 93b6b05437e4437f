/*
 * Runs each sharing path the engine can start through triggerShareInterface against a local
 * TwitterServer and TwitpicServer reached over TLS, and checks the intents, Facebook log lines and
 * posted statuses that result. setUp builds things in order: the TLS context first, then the two
 * servers, then the proxy and URL settings that point Constants and twitter4j at them, and only
 * then the game start. Twitter tests go through the tweet dialog, the PrepareRequestTokenActivity
 * chain and a browser approval played by approve. The servers' recorded statuses, images and
 * refused paths are what the asserts read.
 */
package com.dalsania.gumballjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.almetra.twitter.Constants;
import com.almetra.twitter.PrepareRequestTokenActivity;
import com.almetra.twitter.Twitpic;
import com.dalsania.gumballjava.charactercreator.Thumbnails;
import com.dalsania.gumballjava.sharing.Email;
import com.dalsania.gumballjava.sharing.Sharing;
import com.dalsania.gumballjava.sharing.TwitterDialog;
import com.dalsania.gumballpaid.GumballPaidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import standin.TwitpicServer;
import standin.TwitterServer;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.OAuthAuthorization;

/** Sharing by e-mail, to Facebook and to Twitter, as the engine asks for it. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private TwitterServer twitter;
    private TwitpicServer twitpic;
    private GumballPaidActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stand-in's certificate, and this machine's trust in it, come from a test keystore.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // One PKCS12 store serves both as this side's key material and as the certificates to
        // trust, so the TLS context accepts the servers built from it.
        keys.load(getClass().getResourceAsStream("/standin.p12"), "standin".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "standin".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // This becomes the default for every HttpsURLConnection made afterwards in the JVM,
        // including the one approve opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        twitter = new TwitterServer(tls, Sharing.TWITTER_CONSUMER_KEY, Sharing.TWITTER_CONSUMER_SECRET);
        twitpic = new TwitpicServer(tls, twitter);
        // twitpic.com, fixed in twitter4j, is reached through the stand-in's tunnel; loopback is not.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HttpURLConnection reads https.proxyHost and https.proxyPort, and ShadowDefaultHttpClient
        // makes DefaultHttpClient read them as well.
        System.setProperty("https.proxyPort", String.valueOf(twitpic.tunnel()));
        // The three OAuth endpoints of the request-token chain are moved to the local server.
        Constants.REQUEST_URL = twitter.url() + "/oauth/request_token";
        Constants.ACCESS_URL = twitter.url() + "/oauth/access_token";
        Constants.AUTHORIZE_URL = twitter.url() + "/oauth/authorize";
        System.setProperty("twitter4j.oauth.requestTokenURL", Constants.REQUEST_URL);
        System.setProperty("twitter4j.oauth.accessTokenURL", Constants.ACCESS_URL);
        System.setProperty("twitter4j.restBaseURL", twitter.url() + "/1/");
        // currentThumbnail is static, so it is cleared here. Otherwise a thumbnail left by an
        // earlier test would switch the share tags to their image paths.
        Thumbnails.currentThumbnail = null;
        activity = Game.start().get();
    }

    @After
    public void tearDown() throws Exception {
        // Both servers are stopped after each test, and setUp starts new ones.
        twitter.stop();
        twitpic.stop();
    }

    /**
     * Passes a share tag as the engine would. In these tests 1 and 4 go to Facebook, 2 and 5 to
     * Twitter, and 3 and 6 to e-mail; a thumbnail is set before 4 and 5, and 6 is checked with and
     * without one.
     */
    private void share(int tag) {
        activity.getSurface().triggerShareInterface(tag);
        Game.idle();
    }

    private static Bitmap thumbnail() {
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3399FF);
        return bmp;
    }

    @Test
    public void emailSendsTextOrPng() throws Exception {
        share(3);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("I'm using the Gumball App on Android!", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Given bytes, Email.send writes them to gumball/emailled.png and attaches that file.
        // Three bytes in give a three-byte file, and the text extra is left out.
        Email.send(activity, "Gumball", "body", new byte[] {1, 2, 3});
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/png", mail.getType());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("gumball/emailled.png"));
        assertEquals(3, new File(stream.getPath()).length());
        assertNull(mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailWithThumbnailAttachesItFromTheMediaStore() throws Exception {
        // With no thumbnail, tag 6 still sends plain text, with its own message.
        share(6);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", mail.getType());
        assertEquals("I made this character with the Gumball App for Android!", mail.getStringExtra(Intent.EXTRA_TEXT));

        Thumbnails.currentThumbnail = thumbnail();
        share(6);
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/png", mail.getType());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith("content://media/"));
    }

    @Test
    public void facebookSignInThenFeedDialog() throws Exception {
        share(1);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Sign-in is started for a result with request code 32665, and the test hands back that
        // result itself.
        assertEquals(32665, signIn.requestCode);
        Intent result = new Intent().putExtra("access_token", "tok");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        String posted = Game.log("Facebook").get(0);
        assertTrue(posted, posted.startsWith("dialog feed "));
        assertTrue(posted.contains("message=I'm using the Gumball App on Android!"));
        assertTrue(posted.contains("access_token=tok"));
    }

    @Test
    public void facebookCancelPostsNothingThenImageShareSignsInAgainToPhotos() throws Exception {
        share(1);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled sign-in logs no Facebook call.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Game.log("Facebook").isEmpty());

        Thumbnails.currentThumbnail = thumbnail();
        // Tag 4 starts a new sign-in. On success it posts the thumbnail's PNG to me/photos, logged
        // with a nonzero byte count.
        share(4);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        String posted = Game.log("Facebook").get(0);
        assertTrue(posted, posted.startsWith("POST me/photos "));
        assertTrue(posted.matches(".*picture=[1-9][0-9]* bytes.*"));
    }

    /** What the chain's own threads started. */
    private static Intent started() {
        // The chain starts activities from the application rather than the game activity, so they
        // are read from the application's shadow; the result is null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private TwitterDialog dialog() {
        // Returns the first TwitterDialog among the frame's children, or null when none is there.
        // The tests use the null to check that send and close removed it.
        for (int i = 0; i < activity.getViewFrame().getChildCount(); i++) {
            if (activity.getViewFrame().getChildAt(i) instanceof TwitterDialog) {
                return (TwitterDialog) activity.getViewFrame().getChildAt(i);
            }
        }
        return null;
    }

    /** Plays the browser: the user approves, and the stand-in redirects to the callback. */
    private static Uri approve(String authorizeUrl) throws Exception {
        HttpURLConnection browser = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the callback URI, can be
        // read.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        return Uri.parse(browser.getHeaderField("Location"));
    }

    private ActivityController<PrepareRequestTokenActivity> sendFromDialog(String tweet) throws Exception {
        TwitterDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.button_twitter_tweet)).setText(tweet);
        dialog.findViewById(R.id.button_twitter_send).performClick();
        assertNull(dialog());
        Intent chain = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareRequestTokenActivity.class.getName(), chain.getComponent().getClassName());
        // Robolectric does not run the started activity, so it is built here from that intent and
        // created.
        ActivityController<PrepareRequestTokenActivity> prepare =
            Robolectric.buildActivity(PrepareRequestTokenActivity.class, chain).create();
        Intent[] browse = new Intent[1];
        // The authorize intent comes from the chain's own thread, so the test polls until it shows
        // up.
        Game.waitFor(null, () -> (browse[0] = started()) != null);
        assertEquals(Intent.ACTION_VIEW, browse[0].getAction());
        assertTrue(browse[0].getDataString().startsWith(Constants.AUTHORIZE_URL + "?oauth_token="));
        Uri callback = approve(browse[0].getDataString());
        assertEquals("gumball-minigames://callback", callback.getScheme() + "://" + callback.getHost());
        // newIntent hands the callback back to the same activity, as the browser would, so the
        // chain can finish.
        prepare.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        return prepare;
    }

    @Test
    public void twitterOAuthChainPostsTheTypedTweet() throws Exception {
        share(2);
        EditText field = dialog().findViewById(R.id.button_twitter_tweet);
        assertEquals("I'm using the Gumball App on Android!", field.getText().toString());
        ActivityController<PrepareRequestTokenActivity> prepare = sendFromDialog("Typed tweet");
        Intent[] back = new Intent[1];
        Game.waitFor(null, () -> (back[0] = started()) != null);
        // After posting, the chain returns to GumballPaidActivity and keeps the access token under
        // oauth_token in the default shared preferences.
        assertEquals(GumballPaidActivity.class.getName(), back[0].getComponent().getClassName());
        assertEquals("[Typed tweet]", twitter.statuses.toString());
        assertNotNull(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("oauth_token", null));
        Game.waitFor(null, prepare.get()::isFinishing);

        // Signed with another secret, the chain gets no request token and ends.
        Constants.CONSUMER_SECRET = "wrong";
        // Built straight from an intent with a tweet_msg extra and no dialog. The server refuses
        // the request-token call, and refused then holds that one path.
        PrepareRequestTokenActivity unsigned = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
            new Intent().putExtra("tweet_msg", "Not sent")).create().get();
        Game.waitFor(null, unsigned::isFinishing);
        assertEquals("[/oauth/request_token]", twitter.refused.toString());
    }

    @Test
    public void twitterDialogCloseRemovesItWithoutPosting() throws Exception {
        share(2);
        // Closing through popup_close removes the dialog and starts no activity.
        dialog().findViewById(R.id.popup_close).performClick();
        assertNull(dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterImageShareUploadsToTwitpicThenTweetsItsUrl() throws Exception {
        Thumbnails.currentThumbnail = thumbnail();
        share(5);
        // The chain's intent carries the thumbnail's PNG as tweet_png, and that same array is the
        // first upload the TwitPic server receives.
        byte[] png = sendFromDialog("Pic").getIntent().getByteArrayExtra("tweet_png");
        Game.waitFor(null, () -> !twitter.statuses.isEmpty());
        assertArrayEquals(png, twitpic.images.get(0));
        assertEquals("[Pic http://twitpic.com/1]", twitter.statuses.toString());

        // A long message is cut to fit 140 characters with the URL.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Signed with the access token and secret the chain stored in preferences, for a direct
        // upload.
        OAuthConsumer consumer = new DefaultOAuthConsumer(Sharing.TWITTER_CONSUMER_KEY, Sharing.TWITTER_CONSUMER_SECRET);
        consumer.setTokenWithSecret(prefs.getString("oauth_token", null), prefs.getString("oauth_token_secret", null));
        Twitpic.upload(png, "x".repeat(150), consumer, Sharing.TWITPIC_API_KEY, prefs);
        // Worked example: 150 characters are cut to 116 plus "..." (119), then a space and the
        // 20-character URL make 140.
        assertEquals("x".repeat(116) + "... http://twitpic.com/2", twitter.statuses.get(1));

        // The other overload posts with a header signed for verify_credentials.
        OAuthAuthorization auth = new OAuthAuthorization(new ConfigurationBuilder()
            .setOAuthConsumerKey(Sharing.TWITTER_CONSUMER_KEY).setOAuthConsumerSecret(Sharing.TWITTER_CONSUMER_SECRET)
            .setOAuthAccessToken(consumer.getToken()).setOAuthAccessTokenSecret(consumer.getTokenSecret()).build());
        String header = "OAuth " + OAuthAuthorization.encodeParameters(auth.generateOAuthSignatureHttpParams(
            "GET", "https://api.twitter.com/1/account/verify_credentials.json"), ",", true);
        // This is the third upload, index 2 in images.
        Twitpic.upload(new byte[] {1}, "Pic", header, Sharing.TWITPIC_API_KEY);
        assertArrayEquals(new byte[] {1}, twitpic.images.get(2));
    }

    @Test
    public void twitterUserAndPasswordPostThroughXAuthOnlyWithThePassword() throws Exception {
        twitter.register("player", "secret");
        // Filling in user and password selects the XAuth path; the first try uses the wrong
        // password.
        sendAs("player", "wrong", "Refused");
        // The test waits for the refusal before the second try, so the two requests reach the
        // server in order.
        Game.waitFor(null, () -> !twitter.refused.isEmpty());
        sendAs("player", "secret", "Hello");
        Game.waitFor(null, () -> !twitter.statuses.isEmpty());
        // Only the wrong password's access-token request is refused, and only the right one's
        // tweet is posted.
        assertEquals("[/oauth/access_token]", twitter.refused.toString());
        assertEquals("[Hello]", twitter.statuses.toString());
    }

    /** The dialog's user name and password mode. */
    private void sendAs(String user, String password, String tweet) {
        // Built and added here, not through a share tag, so the user and password fields can be
        // filled.
        TwitterDialog dialog = new TwitterDialog(activity);
        activity.getViewFrame().addView(dialog);
        ((EditText) dialog.findViewById(R.id.button_twitter_user)).setText(user);
        ((EditText) dialog.findViewById(R.id.button_twitter_pass)).setText(password);
        ((EditText) dialog.findViewById(R.id.button_twitter_tweet)).setText(tweet);
        dialog.findViewById(R.id.button_twitter_send).performClick();
        assertNull(dialog());
    }
}
