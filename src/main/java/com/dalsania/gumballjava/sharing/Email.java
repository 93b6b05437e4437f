/*
 * Builds Android ACTION_SEND intents for email-style sharing and starts them from the given
 * activity. When an image can be attached, the intent is typed image/png and carries no body text.
 * When no image is attached, the body goes in as plain text. writeExternalFile saves raw bytes to
 * external storage for the byte-array variant, while sendWithThumbnail places the current
 * character thumbnail in the shared media store.
 */
package com.dalsania.gumballjava.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalsania.gumballjava.Log;
import com.dalsania.gumballjava.charactercreator.Thumbnails;

import java.io.File;
import java.io.FileOutputStream;

public class Email {
	
	/**
	 * Creates and sends an Email object.
	 * 
	 * @param subject
	 * @param body
	 */
	public static void send(Activity a, String subject, String body) {
		// Passing a null image always takes the text/plain branch of the four-argument send.
		send(a, subject, body, null);
	}
	
	/**
	 * Returns the absolute path only after the bytes are written and flushed, and null if creating
	 * or writing the file throws. Each call reuses the same file name, so an earlier attachment is
	 * replaced.
	 */
	public static String writeExternalFile(byte[] png) {
        String location = null;
        
        File dir = new File(Environment.getExternalStorageDirectory(), "gumball");
        // The mkdirs result is ignored; if the folder is missing, createNewFile throws and the
        // method returns null.
        dir.mkdirs();
        
        File file = new File(dir, "emailled.png");

        FileOutputStream fOut = null;
        try {
            file.createNewFile();             
        } catch (Exception e) {
			Log.e("Error creating new file.", e);
        	return location;
        }
        
        try {
            // Opening with append set to false truncates any earlier contents of the file.
            fOut = new FileOutputStream(file, false);
            
            fOut.write(png);
            fOut.flush();
            
            location = file.getAbsolutePath();
        } catch (Exception e) {
			Log.e("Error storing file to email.", e);
        } finally {
        	// fOut stays null when the stream constructor threw, so there is nothing to close.
        	if (fOut != null) {
	            try {
	            	fOut.close();
	            } catch (Exception e) {
	    			Log.e("Couldn't close a file handle. Seriously.", e);
	            }
        	}
        }
        
        return location;
	}
	
	public static void send(Activity a, String subject, String body, byte[] png) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        
        // The stream extra is added only when the file was written. For example, if a png is given
        // but storage fails, the check below falls through to a text/plain email with the body.
        if (png != null) {
        	String fileName = writeExternalFile(png);
        	if (fileName != null) {
        		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
        	}
        }
        
        if (emailIntent.hasExtra(android.content.Intent.EXTRA_STREAM)) {
        	emailIntent.setType("image/png");
        }
        else {
        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	        emailIntent.setType("text/plain");
        }

        // No chooser is built here; the system resolves ACTION_SEND itself.
        a.startActivity(emailIntent);
	}
	
	public static void sendWithThumbnail(Activity a, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        
        if (Thumbnails.currentThumbnail != null) {
        	// insertImage stores the bitmap in the shared image collection and returns its content
        	// URI as a string, or null on failure, in which case no attachment is added.
        	String uri = MediaStore.Images.Media.insertImage(a.getContentResolver(), Thumbnails.currentThumbnail, "Gumball image", null);
        	if (uri != null) {
        		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        	}
        }
        
        if (emailIntent.hasExtra(android.content.Intent.EXTRA_STREAM)) {
        	emailIntent.setType("image/png");
        }
        else {
        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	        emailIntent.setType("text/plain");
        }

        a.startActivity(emailIntent);
	}
	
}
