package com.dalsania.gumballjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.dalsania.gumballpaid.GumballPaidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Sound commands from the engine, played from the assets. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private ActivityController<GumballPaidActivity> game;
    private JNIGLSurface surface;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game = Game.start();
        surface = game.get().getSurface();
    }

    /** The players that Audio keeps. */
    @SuppressWarnings("unchecked")
    private static List<MediaPlayer> players() throws Exception {
        Field instance = Audio.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field players = Audio.class.getDeclaredField("mediaPlayers");
        players.setAccessible(true);
        Set<MediaPlayer> set = (Set<MediaPlayer>) players.get(instance.get(null));
        synchronized (set) {
            return new ArrayList<MediaPlayer>(set);
        }
    }

    /** Sends a command and waits for the line its thread logs last. */
    private void command(String name, int command, String logged) throws Exception {
        long before = Game.log("Gumball").stream().filter(logged::equals).count();
        surface.soundCommand(name, command);
        Game.waitFor(null, () -> Game.log("Gumball").stream().filter(logged::equals).count() > before);
        Thread.sleep(50);
    }

    @Test
    public void effectPlaysCafAsMp3AndPausingStopsAll() throws Exception {
        command("pop.caf", 4, "Playing sound: pop.mp3");
        MediaPlayer pop = players().get(0);
        assertTrue(pop.isPlaying());
        assertTrue(game.get().playSound("music.mp3"));
        game.pause();
        assertTrue(players().isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pop).getState());
    }

    @Test
    public void muteStopsAndSilencesUnmuteAndToggleStartMusic() throws Exception {
        command("music.mp3", 3, "Playing sound: music.mp3");
        MediaPlayer music = players().get(0);
        assertTrue(music.isLooping());
        command("", 0, "Mute: true");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        surface.soundCommand("pop.mp3", 4);
        surface.soundCommand("theme.mp3", 3);
        Thread.sleep(150);
        assertEquals(1, Game.log("Gumball").stream().filter(l -> l.startsWith("Playing sound: ")).count());
        assertTrue(players().isEmpty());

        command("theme.mp3", 1, "Playing sound: theme.mp3");
        assertTrue(players().get(0).isLooping());
        command("pop.mp3", 2, "Mute: true");
        assertTrue(players().isEmpty());
        command("pop.mp3", 2, "Playing sound: pop.mp3");
        assertEquals(1, players().size());
    }

    @Test
    public void sameFileWithin250msIsRefusedAndUnknownCommandOnlyLogs() throws Exception {
        command("pop.mp3", 4, "Playing sound: pop.mp3");
        surface.soundCommand("pop.mp3", 4);
        command("pop.mp3", 9, "Unknown sound command: 9");
        Thread.sleep(100);
        assertEquals(1, Game.log("Gumball").stream().filter("Playing sound: pop.mp3"::equals).count());
        assertEquals(1, players().size());
    }
}
