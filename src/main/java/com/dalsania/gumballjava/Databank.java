/*
 * Reads and writes whole byte arrays as named files in the app's private "databank" directory, and
 * loads asset files into byte arrays. Every databank name is resolved through getDatabankFile, so
 * reads and writes use the same location. Errors are logged, not thrown: a missing databank file
 * reads as null, and a failed asset load returns an empty array.
 */
package com.dalsania.gumballjava;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Databank {

	public static File getDatabankFile(Context context, String filename) {
		File databank = context.getDir("databank", Context.MODE_PRIVATE);
		// The name is appended after a separator, so a name that contains separators points into a
		// subdirectory.
		return new File(databank.getAbsolutePath() + File.separatorChar + filename);
	}

	public static byte[] databankRead(Context context, String filename) {
		FileInputStream fis = null;
		byte[] data = null;
		try {
			File f = getDatabankFile(context, filename);
			if (!f.exists()) {
				Log.w("Databank file doesn't exist: " + filename);
			} else {
				// Sized from the file's length, so an empty file gives a zero-length array rather
				// than null.
				data = new byte[(int) f.length()];
				fis = new FileInputStream(f);
				fis.read(data);
			}

		} catch (Exception ex) {
			Log.e("Error loading databank:", ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					Log.e("Error closing databank:", ex);
				}
			}
		}
		return data;
	}
	
	
	// Load data from a file (e.g. a jpg), using the Android assets structure  
	public static byte[] dataFromFile(Context context, String path) {
		byte[] bytes; 
		// Try-with-resources closes the asset stream even when reading fails.
		try (InputStream is = context.getResources().getAssets().open(path)) {
			bytes = dataFromInputStream(is);
		} catch(Exception ex) {
			Log.e("Error loading data from "+path, ex);
			bytes = new byte[0];
		}
		 
		return bytes;
	}
	
	// Return byte array from InputStream
	public static byte[] dataFromInputStream(InputStream is) {
		byte[] bytes;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

		    byte[] buffer = new byte[1024];
		    // Copies in 1024-byte chunks until read returns -1. The stream is not closed here; the
		    // caller owns it. A read error discards anything already read and returns an empty
		    // array.
		    int read = is.read(buffer);
		    while(read != -1) {
		      baos.write(buffer, 0, read);
		      read = is.read(buffer);
		    }
		    bytes = baos.toByteArray();
		} catch(Exception ex) {
			bytes = new byte[0];
		}
	    
	    return bytes;
	}


	// Opens a bytestream and data, and writes to local FS
	public static void databankWrite(Context context, String filename, byte[] data) {
		FileOutputStream fos = null;
		Log.e("Writing to databank slot: " + filename +  " data length:" + data.length);
		try {
			Log.d("Getting databank file...");
			File f = getDatabankFile(context, filename);
			Log.d("Checking for existing file...");
			// An existing file is deleted first, and the data is then written in full as its new
			// content.
			if(f.exists()) {
				Log.d("Exists; deleting...");
				f.delete();
				Log.d("Deleted.");
			} else {
				Log.d("Didn't exist.");
			}
			Log.d("Opening output stream...");
			try {
				fos = new FileOutputStream(f);
			} catch (Throwable t) {
				Log.e("Graaaaaah!");
			}
			Log.d("Writing data...");
			fos.write(data);
			Log.d("Done.");

		} catch (Throwable ex) {
			Log.e("Error writing to databank.");
			Log.e("Error writing to databank:", ex);
		} finally {
			if (fos != null) {
				try {
					Log.d("Trying to close databank file...");
					fos.close();
					Log.d("Done.");
				} catch (Exception ex) {
					Log.e("Error closing written databank:", ex);
				}
			}
		}
		Log.d("Returning to JNI.");
	}
	
	
	
}
