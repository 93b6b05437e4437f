/*
 * Tests the game shell around the native engine, whose calls are read from the "gumball" log tag
 * through Game.engine. It covers start and lifecycle, the first-run marker and the restore
 * request, and keeping a photo across recreation. It also covers the render loop's boot, size
 * change and frame time, touch and accelerometer input, texture loading from assets, the databank
 * and the Log switch. Touch and sensor input reach the engine only on the next onDrawFrame, so
 * those tests draw a frame before checking.
 */
package com.dalsania.gumballjava;

import static com.dalsania.gumballjava.Game.engine;
import static com.dalsania.gumballjava.Game.gl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.os.Bundle;
import android.view.MotionEvent;

import com.dalsania.gumballjava.charactercreator.Photos;
import com.dalsania.gumballpaid.GumballPaidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;

/** Start, render loop and input, textures, databank and the logging switch. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void startWritesFirstRunMarkerRestoresAndGoesThroughLifecycle() throws Exception {
        ActivityController<GumballPaidActivity> game = Game.start();
        GumballPaidActivity activity = game.get();
        assertNotNull(activity.getSurface());
        // The surface must be the first child of the view frame.
        assertEquals(activity.getSurface(), activity.getViewFrame().getChildAt(0));
        assertNotNull(Databank.databankRead(activity, "firstrun"));
        // On a fresh start the first store request is RESTORE_TRANSACTIONS.
        assertEquals("RESTORE_TRANSACTIONS", Game.market.requests.get(0).getString("BILLING_REQUEST"));
        game.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void photoInSavedStateComesBackOnRecreation() throws Exception {
        ActivityController<GumballPaidActivity> game = Game.start();
        byte[] png = Databank.dataFromFile(game.get(), "hd@2x.png");
        Photos.setCompressedPhoto(png, 20, 20);
        // With this set, saveInstanceState puts the compressed photo in the bundle under "image".
        GumballActivity.shouldSavePhoto = true;
        Bundle saved = new Bundle();
        game.saveInstanceState(saved).pause().stop().destroy();
        assertArrayEquals(png, saved.getByteArray("image"));

        // Starting from the saved bundle makes the first engine call jniInit 1, not the 2 of a
        // plain start; the photo then loads as photopic in the background, so the test waits.
        JNIGLSurface surface = Game.start(saved).get().getSurface();
        surface.onDrawFrame(gl);
        assertEquals("jniInit 1", engine().get(0));
        Game.waitFor(surface, () -> engine().contains("jniTextureReady photopic 0 20 20"));
    }

    @Test
    public void renderLoopInitsRunsAndClampsTime() throws Exception {
        JNIGLSurface surface = Game.start().get().getSurface();
        surface.onSurfaceCreated(gl, null);
        surface.onSurfaceChanged(gl, 320, 480);
        surface.onDrawFrame(gl);
        // 300 ms passes between frames, yet the second jniRun gets 0.25, so the frame time is
        // capped; the first frame reports 0.
        Thread.sleep(300);
        surface.onDrawFrame(gl);
        // The order is the texture clear from onSurfaceCreated, the size from onSurfaceChanged,
        // then jniInit and the first jniRun on the first frame.
        assertEquals("jniClearTextures", engine().get(0));
        assertEquals("jniSurfaceChanged 320 480", engine().get(1));
        assertEquals("jniInit 2", engine().get(2));
        assertEquals("jniRun 0", engine().get(3));
        assertTrue(engine().contains("jniAcceleration 0 0 0"));
        assertEquals("jniRun 0.25", engine().get(5));

        // A new surface boots again, to state 2.
        surface.onSurfaceCreated(gl, null);
        // Calling onSurfaceCreated again makes the next frame call jniInit 2 a second time.
        surface.onDrawFrame(gl);
        assertEquals(2, engine().stream().filter("jniInit 2"::equals).count());
    }

    @Test
    public void firstBootUsesTheStartStateAndPausingFrameCallsNothing() throws Exception {
        ActivityController<GumballPaidActivity> game = Game.start();
        // A surface built with 7 passes that number to its first jniInit.
        JNIGLSurface surface = new JNIGLSurface(game.get(), 7);
        surface.onDrawFrame(gl);
        assertEquals("jniInit 7", engine().get(0));

        // After pause, the first frame calls nothing in the engine and the next one does.
        game.pause();
        JNIGLSurface paused = game.get().getSurface();
        int before = engine().size();
        paused.onDrawFrame(gl);
        assertEquals(before, engine().size());
        paused.onDrawFrame(gl);
        assertTrue(engine().size() > before);
    }

    @Test
    public void touchArrivesRotatedOnNextFrameAndJabbingIsDropped() throws Exception {
        JNIGLSurface surface = Game.start().get().getSurface();
        surface.onDrawFrame(gl);
        surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("jniTouch")));
        surface.onDrawFrame(gl);
        // The touch at x 10, y 20 arrives as 20 and width minus 10: x and y swap and the new y is
        // mirrored; DOWN ends in 1, MOVE in 3.
        assertTrue(engine().contains("jniTouch 20 " + (surface.getWidth() - 10) + " 1"));

        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0);
        // Of 200 moves between two frames fewer than 200 arrive, and the drop is logged.
        for (int i = 0; i < 200; i++) {
            surface.onTouchEvent(move);
        }
        surface.onDrawFrame(gl);
        long moves = engine().stream().filter(l -> l.startsWith("jniTouch") && l.endsWith(" 3")).count();
        assertTrue(moves < 200);
        assertTrue(Game.log("Gumball").contains("Ouch! Quit jabbing me!"));
    }

    @Test
    public void accelerometerReadingReachesEngine() throws Exception {
        JNIGLSurface surface = Game.start().get().getSurface();
        // The three values reach jniAcceleration unchanged on the next frame.
        surface.onSensorChanged(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            .setValues(new float[] {1f, 2f, 3f}).build());
        surface.onDrawFrame(gl);
        assertTrue(engine().contains("jniAcceleration 1 2 3"));
    }

    @Test
    public void texturesLoadFromAssets() throws Exception {
        JNIGLSurface surface = Game.start().get().getSurface();
        // Scaled to a power of two; the engine is told the original size.
        surface.queueTexture("tex.png", false, false);
        // tex.png is 3x5; the engine is told 3 and 5 while the texture itself is padded to 4x8.
        assertTrue(engine().contains("jniTextureReady tex.png 0 3 5"));
        // Raw: ARGB bytes of the 4x8 texture.
        surface.queueTexture("tex.png", true, false);
        // 128 is 4 x 8 pixels at 4 bytes each, then the padded 4x8 size and the original 3x5.
        assertTrue(engine().contains("jniTextureReadyRaw tex.png 128 4 8 3 5"));
        // The @2x file is preferred, at half its size.
        surface.queueTexture("hd.png", false, false);
        assertTrue(engine().contains("jniTextureReady hd.png 0 10 10"));
        // A missing file gives the 128x128 pattern.
        surface.queueTexture("missing.png", true, false);
        // 65536 is 128 x 128 x 4 bytes.
        assertTrue(engine().contains("jniTextureReadyRaw missing.png 65536 128 128 128 128"));
        int before = engine().size();
        // A null name is logged and makes no engine call.
        surface.queueTexture(null, false, false);
        assertEquals(before, engine().size());
        assertTrue(Game.log("Gumball").contains("Null texture name requested!"));

        surface.queueTexture("hd.png", true, true);
        // With the third flag set the result comes later, so the test waits; 4096 is 32 x 32 x 4
        // for the 20-pixel file padded to 32.
        Game.waitFor(surface, () -> engine().contains("jniTextureReadyRaw hd.png 4096 32 32 10 10"));

        // A Bitmap given directly is reported at its own 3x3 size.
        surface.loadBitmapAsTexture("bitmap", android.graphics.Bitmap.createBitmap(3, 3,
            android.graphics.Bitmap.Config.ARGB_8888));
        assertTrue(engine().contains("jniTextureReady bitmap 0 3 3"));
    }

    @Test
    public void databankRoundTripsAndReadsAssets() throws Exception {
        JNIGLSurface surface = Game.start().get().getSurface();
        surface.databankWrite("slot", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, surface.databankRead("slot"));
        // A second write to the same slot replaces the first.
        surface.databankWrite("slot", new byte[] {4});
        assertArrayEquals(new byte[] {4}, surface.databankRead("slot"));
        assertNull(surface.databankRead("nothing"));

        byte[] asset = surface.dataFromFile("tex.png");
        // tex.png is 75 bytes; a missing asset reads as an empty array, unlike a missing databank
        // slot, which reads as null.
        assertEquals(75, asset.length);
        assertEquals(0, surface.dataFromFile("missing.png").length);
        assertArrayEquals(asset, surface.dataFromInputStream(new ByteArrayInputStream(asset)));
    }

    @Test
    public void loggingSwitchSilencesLog() throws Exception {
        Game.start();
        ShadowLog.clear();
        // Log.logging is static, so the finally restores it for later tests.
        Log.logging = false;
        try {
            Log.e("hidden");
            assertTrue(Game.log("Gumball").isEmpty());
        } finally {
            Log.logging = true;
        }
        Log.e("shown");
        assertEquals("shown", Game.log("Gumball").get(0));
    }
}
