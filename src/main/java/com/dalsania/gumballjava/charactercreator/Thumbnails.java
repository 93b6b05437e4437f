/*
 * Saves, loads and renames thumbnail and photo PNGs in the app's private "thumbnails" directory,
 * as files thumbnailN.png and photoN.png, on commands from native code. A thumbnail can be saved
 * only after setThumbnailImage has built currentThumbnail from raw RGBA pixels. Photos are stored
 * as the compressed bytes held in Photos. A loaded photo is put back into Photos and into the
 * surface texture "photopic". lastPhotoIndex records the last photo loaded.
 */
package com.dalsania.gumballjava.charactercreator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalsania.gumballjava.GumballActivity;
import com.dalsania.gumballjava.JNIGLSurface;
import com.dalsania.gumballjava.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnails {

	public enum ThumbnailCommand {
		LOAD_THUMBNAIL,
		SAVE_THUMBNAIL,
		RENAME_THUMBNAIL,
		LOAD_PHOTO,
		SAVE_PHOTO,
	}
	
	/**
	 * Built by setThumbnailImage and written by saveThumbnail; saving before it is set has nothing
	 * to compress.
	 */
	static public Bitmap currentThumbnail;
	public static int lastPhotoIndex = 99;
	
	private GumballActivity activity;
	private JNIGLSurface surface;

	private ImageView debugImage;

	public Thumbnails(GumballActivity activity, JNIGLSurface surface)
	{
		this.activity = activity;
		this.surface = surface;
	}

	public void handleThumbnailCommand(int command, int param1, int param2) {
		// The int is a ThumbnailCommand ordinal, 0 LOAD_THUMBNAIL through 4 SAVE_PHOTO. A value
		// outside 0–4 throws before the switch is reached.
		switch (ThumbnailCommand.values()[command]) {
			case LOAD_THUMBNAIL:
				loadThumbnail(param1);
				break;
			case SAVE_THUMBNAIL:
				saveThumbnail(param1);
				break;
			case RENAME_THUMBNAIL:
				renameThumbnail(param1, param2);
				break;
			case LOAD_PHOTO:
				loadPhoto(param1);
				break;
			case SAVE_PHOTO:
				savePhoto(param1);
				break;
			default:
				Log.e("Unknown thumbnail command.");
		}
	}

	public File getThumnailDir() {
		// getDir creates the directory if it is missing.
		return activity.getDir("thumbnails", Context.MODE_PRIVATE);
	}

	public File getThumbnailFile(int index) {
		return new File(getThumnailDir(), "thumbnail" + index + ".png");
	}

	public File getPhotoFile(int index) {
		return new File(getThumnailDir(), "photo" + index + ".png");
	}

	public void saveThumbnail(int index) {
		File f = getThumbnailFile(index);
		if (f.exists()) {
			f.delete();
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Compression or write failures are logged with the index and path.
			currentThumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("Can't compress thumbnail " + index + " to " + f.getAbsolutePath(), e);
		}
	}

	public void loadThumbnail(int index) {
		File f = getThumbnailFile(index);
		// A missing file is only logged; no texture is loaded.
		if (!f.exists()) {
			Log.e("Thumbnail doesn't exist: " + f.getAbsolutePath());
		} else {
			try (FileInputStream in = new FileInputStream(f)) {
				Bitmap bmp = BitmapFactory.decodeStream(in);
				if (bmp != null) {
					// The texture name carries the index, for example "thumbnail3". A failed
					// decode is skipped without a log.
					surface.loadBitmapAsTexture("thumbnail" + index, bmp);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setThumbnailImage(int width, int height, byte[] data) {
		final int COLOR_CHANNELS = 4;
		int[] colours = new int[data.length / COLOR_CHANNELS];
		int i = 0;
		// Input rows are RGBA and bottom-up; output is top-down ARGB.
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int a = data[i + 3] & 0xFF;
				int r = data[i] & 0xFF;
				int g = data[i + 1] & 0xFF;
				int b = data[i + 2] & 0xFF;
				// For example, RGBA bytes 255,0,0,255 pack to 0xFFFF0000.
				colours[y * width + x] = (a << 24) + (r << 16) + (g << 8) + b;
				i += COLOR_CHANNELS;
			}
		}
		currentThumbnail = Bitmap.createBitmap(colours, width, height, Bitmap.Config.ARGB_8888);
	}

	public void renameThumbnail(int old_index, int new_index) {
		File f1 = getThumbnailFile(old_index);
		File f2 = getThumbnailFile(new_index);
		// Nothing happens when the source is missing; an existing target is replaced.
		if (f1.exists()) {
			if (f2.exists()) {
				f2.delete();
			}
			f1.renameTo(f2);
		}
	}

	public void loadPhoto(int index) {
		File f = getPhotoFile(index);
		if (!f.exists()) {
			Log.e("Photo doesn't exist: " + f.getAbsolutePath());
		} else {
			try (FileInputStream in = new FileInputStream(f)) {
				// Photo will initially be 512x512
				byte[] data = surface.dataFromInputStream(in);
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp != null) {
					// The file bytes are stored as they are, so a later savePhoto writes them back
					// without re-encoding.
					Photos.setCompressedPhoto(data, bmp.getWidth(), bmp.getHeight());
					surface.loadBitmapAsTexture("photopic", bmp);
					// Updated only after a successful decode; until then it stays at 99.
					lastPhotoIndex = index;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void savePhoto(int index) {
		File f = getPhotoFile(index);
		if (f.exists()) {
			f.delete();
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes the bytes Photos currently holds, whether they came from a new photo or from
			// loadPhoto.
			out.write(Photos.getCompressedPhoto());
		} catch (FileNotFoundException e) {
			Log.e("Can't compress photo " + index + " to " + f.getAbsolutePath(), e);
		} catch (IOException e) {
			Log.e("Can't compress photo " + index + " to " + f.getAbsolutePath(), e);
		}
	}
}
