/*
 * Loads a chosen or captured photo, crops its centre square scaled to 512 pixels, and keeps the
 * PNG bytes and size in static fields so they can be written to a Bundle and read back. A padded
 * copy goes to the GL surface as the texture "photopic" after a delay. The size fields and the
 * GumballActivity.shouldSavePhoto flag are shared by every path. setActivity must run before any
 * method that reaches the static activity.
 */
package com.dalsania.gumballjava.charactercreator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import com.dalsania.gumballjava.GumballActivity;
import com.dalsania.gumballjava.Log;

import java.io.ByteArrayOutputStream;

public class Photos {
	/**
	 * Set only through setActivity; setPhotoFromIntent, handleBitmap and setPhotoPic all
	 * dereference it.
	 */
	static GumballActivity activity;

	/**
	 * PNG bytes of the current photo. They are written by setupPhotoForSaving, loadPhoto and
	 * setCompressedPhoto, and read by savePhoto, getCompressedPhoto and Thumbnails.savePhoto.
	 */
	private static byte[] compressedPhoto;
	private static int photoWidth;
	private static int photoHeight;

	public static void setActivity(GumballActivity act) {
		activity = act;
	}

	public static void setPhotoFromIntent(Intent data) {
		// Any exception here, including a null URI, a null path, or a null bitmap reaching
		// handleBitmap, drops to the fallback that reads the Intent's "data" extra.
		try {
			Log.d("Photo data: " + data);
			Uri selectedImageUri = data.getData();
			Log.d("Photo URI: " + selectedImageUri);
			String selectedImagePath = activity.getPath(selectedImageUri);
			Log.d("Photo path: " + selectedImagePath);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and height, so a 3264x2448 file comes back as 1632x1224, a
			// quarter of the pixels.
			options.inSampleSize = 2;
			Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, options);
			handleBitmap(bmp);
		} catch (Exception e) {
			Log.e("Error loading camera image:", e);
			try {
				Bitmap bmp = (Bitmap) data.getExtras().get("data");
				handleBitmap(bmp);
			} catch (Exception e2) {
				// When both attempts fail, the error is only logged and the current photo is left
				// as it was.
				Log.e("Error retreiving camera image:", e2);
			}
		}
	}

	private static void handleBitmap(Bitmap bmp) {
		Log.d("Loaded bitmap.");
		Log.d("Size: " + bmp.getWidth() + "x" + bmp.getHeight());
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int smallest_dimension = (w < h) ? w : h;

		// Scale image so that smallest dimension is 512 pixels, cropping the centre square
		Matrix mat = new Matrix();
		// For 1632x1224 the smallest side is 1224, so the scale is 512/1224 and the crop offsets
		// are (204, 0), giving a 512x512 square.
		mat.postScale(512.0F / smallest_dimension, 512.0F / smallest_dimension);
		int offset_x = (bmp.getWidth() - smallest_dimension) / 2;
		int offset_y = (bmp.getHeight() - smallest_dimension) / 2;
		Bitmap old = bmp;
		bmp = Bitmap.createBitmap(bmp, offset_x, offset_y, smallest_dimension, smallest_dimension, mat, true);
		// An immutable 512x512 input comes back as the same object, which must not be recycled.
		if (old != bmp) old.recycle();

		Log.w("Rescaled image: " + bmp.getWidth() + "x" + bmp.getHeight());

		// The photo must be compressed here, before setPhotoPic, because setPhotoPic recycles bmp.
		setupPhotoForSaving(bmp);

		activity.resetSurface(1);
		setPhotoPic(bmp, 100);
	}

	/**
	 * Returns the smallest power of two that is at least the input, never below 2: 512 gives 512,
	 * 513 gives 1024, and 1 gives 2.
	 */
	private static int nextPowerOf2(int in) {
		int i = 2;
		while (i < in) {
			i *= 2;
		}
		return i;
	}

	private static Bitmap makePowerOf2(Bitmap bmp) {
		Bitmap out = Bitmap.createBitmap(nextPowerOf2(bmp.getWidth()), nextPowerOf2(bmp.getWidth()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// The source is drawn at the top-left corner, and any padding stays transparent. The real
		// size travels separately as w and h.
		canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/**
	 * @param bmp
	 * @param delay
	 *            how long to wait before changing the photo pic.
	 */
	public static void setPhotoPic(final Bitmap bmp, final long delay) {
		if (bmp == null) {
			Log.e("null Bitmap passed to setPhotoPic!", new Exception());
		} else {
			// These sizes are for the unpadded bitmap and replace any values set by
			// setupPhotoForSaving.
			photoWidth = bmp.getWidth();
			photoHeight = bmp.getHeight();
			final Bitmap fbmp = makePowerOf2(bmp);
			// The caller's bitmap is recycled, so it must not be used after this call.
			bmp.recycle();
			final int w = photoWidth;
			final int h = photoHeight;
			// A background thread waits for the delay, then hops to the UI thread, which queues
			// the texture upload on the surface through addRunnable.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						// If interrupted, the thread still goes on to post the texture.
						e.printStackTrace();
					}
					// On the UI thread, which reaches this only after onCreate has made the surface.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.getSurface().addRunnable(new Runnable() {
								@Override
								public void run() {
									activity.getSurface().textureLoaded("photopic", fbmp, w, h, false);
								}
							});
						}
					});
				}
			}).start();
		}
	}

	private static void setupPhotoForSaving(Bitmap bmp)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		compressedPhoto = baos.toByteArray();
		photoWidth = bmp.getWidth();
		photoHeight = bmp.getHeight();
		// Marks the new photo as unsaved so the next savePhoto stores it.
		GumballActivity.shouldSavePhoto = true;
	}


	public static void savePhoto(Bundle map) {
		// The "takenPhoto" key is written either way, so loadPhoto can tell a Bundle without a
		// photo from one with a photo.
		if (compressedPhoto == null || photoWidth == 0 || !GumballActivity.shouldSavePhoto) {
			map.putBoolean("takenPhoto", false);
		} else {
			map.putBoolean("takenPhoto", true);
			map.putByteArray("image", compressedPhoto);
			map.putInt("photoWidth", photoWidth);
			map.putInt("photoHeight", photoHeight);
			Log.i("Saving photo (" + photoWidth + "x" + photoHeight + ")");
			// Clears the flag, so a second save with no new photo writes "takenPhoto" as false.
			GumballActivity.shouldSavePhoto = false;
		}
	}

	/**
	 * Returns whether we loaded a photo.
	 */
	public static boolean loadPhoto(Bundle map) {

		boolean tookPhoto = false;
		// Returns false for a null Bundle or a missing flag. A decode failure still reaches
		// setPhotoPic, which logs the null bitmap.
		if (map != null && map.getBoolean("takenPhoto")) {
			compressedPhoto = map.getByteArray("image");
			photoWidth = map.getInt("photoWidth");
			photoHeight = map.getInt("photoHeight");
			Log.i("Bundle photo: " + photoWidth + "x" + photoHeight);

			setPhotoPic(BitmapFactory.decodeByteArray(compressedPhoto, 0, compressedPhoto.length), 100);

			tookPhoto = true;
		}

		return tookPhoto;
	}

	public static byte[] getCompressedPhoto() {
		return compressedPhoto;
	}

	public static void setCompressedPhoto(byte[] photo, int width, int height) {
		// Unlike setupPhotoForSaving, this leaves shouldSavePhoto untouched.
		compressedPhoto = photo;
		photoWidth = width;
		photoHeight = height;
	}

	public static void reloadCompressedPhoto() {
	}
}
