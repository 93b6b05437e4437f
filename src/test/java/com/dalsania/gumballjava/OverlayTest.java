/*
 * Drives the game surface's text overlay the way the engine does, through textCommand calls, and
 * checks the Android views that result under Robolectric. Each test starts the game, sends
 * commands through text, and reads the views from the overlay at child 1 of the activity's view
 * frame. Typed text and pressed alert buttons go back to the engine, and the tests find them in
 * the engine's log only after a frame has been drawn with onDrawFrame.
 */
package com.dalsania.gumballjava;

import static com.dalsania.gumballjava.Game.engine;
import static com.dalsania.gumballjava.Game.gl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Text laid over the game, typing, and alerts, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Command codes passed as textCommand's first argument.
     */
    private static final int INIT = 0, SHOW = 1, HIDE = 2, UPDATE_TEXT = 3, REQUEST_TEXT = 4, ALERT = 5;
    private GumballActivity activity;
    private JNIGLSurface surface;

    @Before
    public void setUp() throws Exception {
        activity = Game.start().get();
        surface = activity.getSurface();
    }

    /**
     * Sends one command with the ARGB text colour 0xFF112233, which the first test reads back from
     * the TextView. It then runs Game.idle so the views are in place before any assertion reads
     * them.
     */
    private void text(int command, int tag, String message, int x, int y, int w, int h) {
        surface.textCommand(command, tag, message, x, y, w, h, 0xFF112233);
        Game.idle();
    }

    /** The overlay's views, laid over the game's frame. */
    private ViewGroup overlay() {
        // The first view made for a command sits at child 0 of this group.
        return (ViewGroup) activity.getViewFrame().getChildAt(1);
    }

    @Test
    public void textViewIsLaidOverTheGameAndUpdated() throws Exception {
        text(INIT, 1, "Hello", 10, 20, 100, 30);
        TextView tv = (TextView) overlay().getChildAt(0);
        assertEquals("Hello", tv.getText().toString());
        assertEquals(0xFF112233, tv.getCurrentTextColor());
        assertEquals(10, tv.getLeft());
        assertEquals(20, tv.getTop());
        assertEquals(100, tv.getWidth());
        assertEquals(30, tv.getHeight());

        text(UPDATE_TEXT, 1, "Bye", 0, 0, 0, 0);
        assertEquals("Bye", tv.getText().toString());
        text(HIDE, 1, null, 0, 0, 0, 0);
        assertEquals(View.GONE, tv.getVisibility());
        text(SHOW, 1, null, 0, 0, 0, 0);
        assertEquals(View.VISIBLE, tv.getVisibility());
    }

    @Test
    public void visibilityGivenBeforeInitApplies() throws Exception {
        // HIDE reaches tag 2 before any view exists for it, yet the view INIT then makes starts
        // GONE, so visibility is kept per tag until its view is created.
        text(HIDE, 2, null, 0, 0, 0, 0);
        text(INIT, 2, "Later", 0, 0, 50, 20);
        assertEquals(View.GONE, overlay().getChildAt(0).getVisibility());
    }

    @Test
    public void requestTextShowsOneEditorWhoseTextReachesEngine() throws Exception {
        text(REQUEST_TEXT, 0, "name", 5, 5, 200, 40);
        EditText editor = (EditText) overlay().getChildAt(0);
        editor.setText("gumball watterson");
        // The editor changes what it is given: "gumball watterson" is stored upper case and cut to
        // 14 characters, giving "GUMBALL WATTER".
        assertEquals("GUMBALL WATTER", editor.getText().toString());
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, editor.getVisibility());
        surface.onDrawFrame(gl);
        // The request's message, "name", comes back ahead of the typed text in the engine call.
        assertTrue(engine().contains("jniTextChanged name GUMBALL WATTER"));

        // A second request reuses the same editor, adding no second view, and makes it visible
        // again after DONE hid it.
        text(REQUEST_TEXT, 0, "other", 0, 0, 0, 0);
        assertSame(editor, overlay().getChildAt(0));
        assertEquals(1, overlay().getChildCount());
        assertEquals(View.VISIBLE, editor.getVisibility());
    }

    @Test
    public void alertCommandHasButtonsUpToTagTwo() throws Exception {
        // Tag 2 gives both OK and Cancel, and pressing Cancel reports button index 1 to the
        // engine.
        text(ALERT, 2, null, 0, 0, 0, 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Game.idle();
        surface.onDrawFrame(gl);
        assertTrue(engine().contains("jniAlertButton 1"));

        text(ALERT, 3, null, 0, 0, 0, 0);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void showAlertSendsThePressedButtonAndLeavesOutEmptyOnes() throws Exception {
        surface.showAlert("Really?", "Yes", "No");
        Game.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really?", org.robolectric.Shadows.shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        surface.onDrawFrame(gl);
        assertTrue(engine().contains("jniAlertButton 0"));

        // An empty second label leaves the negative button hidden while the positive one shows.
        surface.showAlert("Done", "OK", "");
        Game.idle();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
