/*
 * Hosts a native GL surface in a frame layout and routes lifecycle events, camera and gallery
 * results, sound playback and ad screens to it. onCreate lets Photos restore any photo kept in the
 * saved state, builds the surface with a window type that depends on that outcome, and restores
 * purchases on first run; onSaveInstanceState hands the photo back to Photos. Photo results pass
 * through onActivityResult into Photos and are then stored by the surface's thumbnails at slot 99,
 * while Facebook results go to Sharing. One MediaPlayer serves every sound and is released in
 * onDestroy.
 */
package com.dalsania.gumballjava;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.FrameLayout;

import com.almetra.chartboost.ChartBoostActivity;
import com.dalsania.gumballjava.charactercreator.Photos;
import com.dalsania.gumballjava.charactercreator.Thumbnails;
import com.dalsania.gumballjava.sharing.Sharing;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class GumballActivity extends Activity 
{
	private long resumeTime = 0;
	private FrameLayout viewFrame;
	public static boolean shouldSavePhoto = false;
	
	/**
	 * SINGLE_TOP reuses the ad screen when it is already on top instead of stacking a second copy;
	 * the id and signature come from the getters, so a subclass must override them.
	 */
	public void chartboostShowInterstitial () {
		Log.i("SHOW CHARTBOOST");

		Intent mIntent = new Intent(this, ChartBoostActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mIntent.putExtra("com.almetra.chartboost.MODE", "ad");
		mIntent.putExtra("com.almetra.chartboost.APPID", getCBAppID());
		mIntent.putExtra("com.almetra.chartboost.APPSIG", getCBAppSignature());
		GumballActivity.this.startActivity(mIntent);
	}

	/**
	 * Works the same as chartboostShowInterstitial but asks the ad screen for mode "more".
	 */
	public void chartboostShowMoreGames () {
		Log.i("SHOW MOREGAMES");

		Intent mIntent = new Intent(this, ChartBoostActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mIntent.putExtra("com.almetra.chartboost.MODE", "more");
		mIntent.putExtra("com.almetra.chartboost.APPID", getCBAppID());
		mIntent.putExtra("com.almetra.chartboost.APPSIG", getCBAppSignature());
		GumballActivity.this.startActivity(mIntent);
	}

	/**
	 * Whatever this returns is sent as the APPID extra on every ad launch, so this logging version
	 * only serves when no subclass replaces it.
	 */
	public String getCBAppID () {
        Log.e("GumballActivity - Chartboost App ID getter not overridden!");
        return null; // override me
	}

	public String getCBAppSignature () {
        Log.e("GumballActivity - Chartboost App Signature getter not overridden!");
        return null; // override me
	}

	public final static String MUSIC_DIR = "/assets/music/";

	/**
	 * Static, so it outlives activity recreation in the same process. checkNonce draws an int in
	 * 0..999 (for example 0.4237 * 1000 gives 423), and if 0 is drawn the next call draws again.
	 */
	private static int random = 0; 
	public static void checkNonce () {
		if (0 == random) {
			random = (int)(Math.random() * 1000.0f);
			Log.w("random == 0; setting to " + random);
		} else {
			Log.w("random == " + random);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Photos needs this activity before loadPhoto starts the thread that hands it the photo.
		Photos.setActivity(this);
		// A restored photo selects window type 1, otherwise type 2.
		resetSurface(Photos.loadPhoto(savedInstanceState) ? 1 : 2);
		if (isFirstRun()) surface.purchaser.restoreTransactions();
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mPlayer = new MediaPlayer();
		Log.i("onCreate activity: "+this.toString());
		checkNonce ();
        // Paired with unregisterReceiver in onDestroy, which keeps the registration from outliving
        // the activity.
        registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        getWindow().setBackgroundDrawableResource(android.R.color.white);
	}

	private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
  };
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The surface is paused before all audio is stopped, and both happen after the framework's
		// own pause.
		surface.onPause();
		Audio.stopAll();

	}

	@Override
	protected void onResume() 
	{				
		super.onResume();
		surface.onResume();
		Log.e("onResume activity: "+this.toString());
		checkNonce ();
	}

	@Override
	protected void onDestroy() 
	{
		unregisterReceiver(unlockReceiver);
		mPlayer.release();
		super.onDestroy();
	}

	
	/**
	 * prepare is synchronous, so the caller waits until the file is ready; any failure in the four
	 * steps gives false instead of throwing.
	 */
	public boolean playSound(String filename)
	{
		try {
			// The one player is reset first, as it only takes a new source when idle.
			mPlayer.reset();
			mPlayer.setDataSource(filename);
			mPlayer.prepare();
			mPlayer.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public JNIGLSurface getSurface () { return surface; }
	
	//MEDIA
	public static final int FACEBOOK_ACTIVITY_CODE = 32665;
	/**
	 * Request code 1 here and 2 in pickPhoto, but onActivityResult switches on the result code, so
	 * both results take the same path.
	 */
	public void takePhoto () {
		shouldSavePhoto = true;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, 1);
	}
	
	public void pickPhoto () {
		shouldSavePhoto = true;
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 2);
	}
	
	private Uri getPhotoLocation () {
		// mkdir creates just this one folder, inside external storage; the file is then
		// <storage>/<package>/gumballcc.tmp.
		File saveDirectory = new File(Environment.getExternalStorageDirectory() ,getPackageName());
		if (!saveDirectory.exists())
			saveDirectory.mkdir();

		File photoFile = new File(saveDirectory , "gumballcc.tmp");
        return Uri.fromFile(photoFile);
	}

	public static void printBundle (Bundle b) {
		if (b == null) return;

		for(String key : b.keySet()) {
			// Null keys are skipped; every other key is logged with its value.
			if (key == null) continue;

			Log.i(key + " => " + b.get(key));
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.w("onActivityResult(" + requestCode + ", " + resultCode + ", " + (null != data ? data.toString() : "null") + ")");
		checkNonce ();
		
		// With no result data, nothing is parsed or saved; a Facebook sign-in still hears of it.
		if(data != null) printBundle(data.getExtras());
		
		// A match on either the request or the result code goes to Sharing, even when data is
		// null.
		if (requestCode == FACEBOOK_ACTIVITY_CODE || resultCode == FACEBOOK_ACTIVITY_CODE) {
			Sharing.facebookCallback(requestCode, resultCode, data);
		} else if (data != null) {
			// parse photo data
			Log.v("onActivityResult activity: "+this.toString());

			switch (resultCode) {
		    	case RESULT_OK:
		    		Log.d("Trying to get camera image.");
				    try {
				    	Log.d("Photo data string:"+data.getDataString());
				    	Bundle extras = data.getExtras();
				    	// If the intent has no extras this throws and the catch logs it; the photo
				    	// is still read from the intent below.
				    	Set<String> keyset = extras.keySet(); 
				    	for (Iterator<String> i = keyset.iterator(); i.hasNext();) {
				    		Log.d("Bundle key: "+i.next());
				    	}
				    } catch (Exception e) {
				    	Log.e("Error getting camera image extras:", e);
				    }
				    Photos.setPhotoFromIntent(data);
				    try {
				    	// lastPhotoIndex is set to 99 only when the save does not throw.
				    	surface.thumbnails.savePhoto(99);
				    	Thumbnails.lastPhotoIndex = 99;
				    }	catch (Exception e) {
				    	Log.e("Couldn't save photo.", e);
				    }
				    break;  
		    	default:
		    		Log.e("Result code not OK: " + resultCode);
		    		break;
		    }					
		}
	}
		
	//GLSURFACE
	public void resetSurface (int windowType) {
		// The frame is built and set as content once; later calls just swap the surface.
		if(viewFrame==null) {
			viewFrame = new FrameLayout(this);
			setContentView(viewFrame);
		}
		if(surface != null && surface.getParent()==viewFrame) {
			viewFrame.removeView(surface);
		}
		// Index 0 puts the surface behind any other views in the frame.
		viewFrame.addView(surface = new JNIGLSurface(this, windowType),0);
		viewFrame.setBackgroundColor(Color.WHITE);
	}

	public FrameLayout getViewFrame () { return viewFrame; }
	
	private MediaPlayer mPlayer;
	private JNIGLSurface surface;
	
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // Reads the file path column from the first row; with no cursor the method returns null.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor != null) {
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
	    } else return null;
	}

	@Override
	protected void onStart() {
        super.onStart();
		Log.e("onStart activity: "+this.toString());
	}
	
	@Override
	protected void onStop() {
        super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadPhoto reads this back in onCreate when the activity is recreated.
		Photos.savePhoto(outState);
	}
	
	/**
	 * Static, so once it becomes true the store is not read again in this process.
	 */
	private static boolean firstRun = false;
	
	public boolean isFirstRun () {
		if (!firstRun) {
			// Only the key's absence matters; the byte written is just a marker, and its presence
			// makes later launches report false.
			firstRun = (
						null == Databank.databankRead(getApplicationContext(), "firstrun")
					);
			if (firstRun) {
				Databank.databankWrite(getApplicationContext(), "firstrun",
						new byte[]{(byte)(Math.abs(Math.random()) % 256)});
			}
		}
		return firstRun;
	}
	
}
