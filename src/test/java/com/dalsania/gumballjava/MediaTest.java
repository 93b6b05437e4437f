/*
 * Tests thumbnails, photos and the store and browser intents through JNIGLSurface. thumbnail()
 * sends a numbered command and then idles the main looper so work posted there runs. Camera or
 * gallery results are fed back with receiveResult. An accepted picture gives a new surface and a
 * 512x512 centre crop, saved as photo 99 and loaded as photopic. A cancelled result leaves the
 * surface and files alone.
 */
package com.dalsania.gumballjava;

import static com.dalsania.gumballjava.Game.engine;
import static com.dalsania.gumballjava.Game.gl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;

import com.dalsania.gumballjava.charactercreator.Photos;
import com.dalsania.gumballjava.charactercreator.Thumbnails;
import com.dalsania.gumballpaid.GumballPaidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Thumbnails, photos, and the store page and browser. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The numbers thumbnailCommand takes for each action.
     */
    private static final int LOAD_THUMBNAIL = 0, SAVE_THUMBNAIL = 1, RENAME_THUMBNAIL = 2, LOAD_PHOTO = 3, SAVE_PHOTO = 4;
    private GumballPaidActivity activity;
    private JNIGLSurface surface;

    @Before
    public void setUp() throws Exception {
        activity = Game.start().get();
        surface = activity.getSurface();
    }

    private void thumbnail(int command, int index, int renameTo) {
        surface.thumbnailCommand(command, index, renameTo);
        Game.idle();
    }

    @Test
    public void thumbnailIsTurnedSavedLoadedAndRenamed() throws Exception {
        // Two rows, bottom first: red, then blue, in RGBA.
        byte r = (byte) 0xFF;
        // One pixel wide, two high: RGBA rows come bottom first, so the first 4 bytes (red) become
        // row 1 and the last 4 (blue) row 0.
        surface.setThumbnailImage(1, 2, new byte[] {r, 0, 0, r, 0, 0, r, r});
        assertEquals(Color.BLUE, Thumbnails.currentThumbnail.getPixel(0, 0));
        assertEquals(Color.RED, Thumbnails.currentThumbnail.getPixel(0, 1));

        // Saved to slot 3 and loaded back; the texture, named thumbnail3, is ready on the next
        // frame at 1x2.
        thumbnail(SAVE_THUMBNAIL, 3, 0);
        assertTrue(surface.thumbnails.getThumbnailFile(3).exists());
        thumbnail(LOAD_THUMBNAIL, 3, 0);
        surface.onDrawFrame(gl);
        assertTrue(engine().contains("jniTextureReady thumbnail3 0 1 2"));

        // Renaming 3 to 4 moves the file, leaving nothing in slot 3.
        thumbnail(RENAME_THUMBNAIL, 3, 4);
        assertFalse(surface.thumbnails.getThumbnailFile(3).exists());
        assertTrue(surface.thumbnails.getThumbnailFile(4).exists());
    }

    @Test
    public void photoSavesAndLoadsAndMissingOneIsOnlyLogged() throws Exception {
        byte[] png = Databank.dataFromFile(activity, "hd@2x.png");
        Photos.setCompressedPhoto(png, 20, 20);
        // Saving a photo writes the compressed bytes unchanged to that slot's photo file.
        thumbnail(SAVE_PHOTO, 5, 0);
        File photo = surface.thumbnails.getPhotoFile(5);
        assertArrayEquals(png, surface.dataFromInputStream(new java.io.FileInputStream(photo)));

        // The photo in memory is cleared so the load must read the file; it restores the bytes,
        // sets lastPhotoIndex to 5 and makes the photopic texture.
        Photos.setCompressedPhoto(null, 0, 0);
        thumbnail(LOAD_PHOTO, 5, 0);
        surface.onDrawFrame(gl);
        assertTrue(engine().contains("jniTextureReady photopic 0 20 20"));
        assertArrayEquals(png, Photos.getCompressedPhoto());
        assertEquals(5, Thumbnails.lastPhotoIndex);

        // Slot 8 has no file, so the load only logs and lastPhotoIndex stays 5.
        thumbnail(LOAD_PHOTO, 8, 0);
        assertEquals(5, Thumbnails.lastPhotoIndex);
        assertTrue(Game.log("Gumball").stream().anyMatch(l -> l.startsWith("Photo doesn't exist: ")));
    }

    @Test
    public void takePhotoAndPickPhotoAskForAPicture() throws Exception {
        surface.takePhoto();
        Game.idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera uses request code 1 and the gallery 2.
        assertEquals(1, camera.requestCode);

        surface.pickPhoto();
        Game.idle();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(2, gallery.requestCode);
    }

    @Test
    public void cameraPictureIsCroppedShownAndKept() throws Exception {
        // 600x800: the centre 600x600 is green, the bands above and below are red.
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Bitmap centre = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        centre.eraseColor(Color.GREEN);
        // The green square is drawn at y 100, leaving 100-pixel red bands above and below.
        new Canvas(picture).drawBitmap(centre, 0, 100, null);

        surface.takePhoto();
        Game.idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera's Bitmap comes in the "data" extra; the result replaces the surface, which
        // boots with jniInit 1 and loads the photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        JNIGLSurface shown = activity.getSurface();
        assertNotSame(surface, shown);
        Game.waitFor(shown, () -> engine().contains("jniTextureReady photopic 0 512 512"));
        assertEquals("jniInit 1", engine().get(0));

        // The centre 600x600 square, scaled to 512, is kept in slot 99; green at both corners
        // shows the red bands were cut off.
        Bitmap kept = BitmapFactory.decodeFile(shown.thumbnails.getPhotoFile(99).getPath());
        assertEquals(512, kept.getWidth());
        assertEquals(512, kept.getHeight());
        assertEquals(Color.GREEN, kept.getPixel(0, 0));
        assertEquals(Color.GREEN, kept.getPixel(511, 511));
        assertEquals(99, Thumbnails.lastPhotoIndex);
    }

    @Test
    public void pictureOfExactly512IsKeptAsItIs() throws Exception {
        // A 512x512 picture needs neither crop nor scale, so its last pixel stays blue.
        int[] blue = new int[512 * 512];
        java.util.Arrays.fill(blue, Color.BLUE);
        surface.takePhoto();
        Game.idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
            new Intent().putExtra("data", Bitmap.createBitmap(blue, 512, 512, Bitmap.Config.ARGB_8888)));
        Game.waitFor(activity.getSurface(), () -> engine().contains("jniTextureReady photopic 0 512 512"));
        Bitmap kept = BitmapFactory.decodeFile(activity.getSurface().thumbnails.getPhotoFile(99).getPath());
        assertEquals(Color.BLUE, kept.getPixel(511, 511));
    }

    @Test
    public void cancelledPictureChangesNothing() throws Exception {
        surface.pickPhoto();
        Game.idle();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result keeps the same surface and writes no photo 99.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, new Intent());
        assertEquals(surface, activity.getSurface());
        assertFalse(surface.thumbnails.getPhotoFile(99).exists());
    }

    @Test
    public void storePageAndBrowserOpen() throws Exception {
        surface.storeBuy("item", "namespace");
        // The market URL carries only the paid app's package, not the item id passed in.
        assertEquals("market://details?id=com.dalsania.gumballpaid",
            shadowOf(activity).getNextStartedActivity().getDataString());
        // openBrowser starts ACTION_VIEW on the given URL unchanged.
        surface.openBrowser("http://example.com/gumball");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/gumball", browser.getDataString());
    }
}
