/*
 * Exercises Audio, which plays the engine's sound commands from the assets, and
 * GumballActivity.playSound under Robolectric's ShadowMediaPlayer. setUp reads Audio's static
 * instance and its set of live players by reflection, so tests can check which players exist.
 * Commands go either through soundCommand, which runs them off the test thread and so needs
 * polling, or straight to _handleSoundCommand, which runs them at once.
 */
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
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Sound commands from the engine, played from the assets. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private ActivityController<GumballPaidActivity> game;
    private JNIGLSurface surface;
    private Audio audio;
    private Set<MediaPlayer> players;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Every source lasts 1000 ms and prepares with no delay, so players start without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game = Game.start();
        surface = game.get().getSurface();
        Field instance = Audio.class.getDeclaredField("instance");
        instance.setAccessible(true);
        audio = (Audio) instance.get(null);
        Field mediaPlayers = Audio.class.getDeclaredField("mediaPlayers");
        mediaPlayers.setAccessible(true);
        // This is the reference to Audio's own set, so it changes as players start and end.
        players = (Set<MediaPlayer>) mediaPlayers.get(audio);
    }

    /** The players that Audio keeps, each added once it has started. */
    private List<MediaPlayer> players() {
        // Copies under the set's lock, since Audio's thread can change it while the test reads.
        synchronized (players) {
            return new ArrayList<MediaPlayer>(players);
        }
    }

    private long logged(String line) {
        return Game.log("Gumball").stream().filter(line::equals).count();
    }

    @Test
    public void effectPlaysCafAsMp3AndPausingStopsAll() throws Exception {
        // Command 4 plays an effect, and the .caf name is played as pop.mp3.
        surface.soundCommand("pop.caf", 4);
        Game.waitFor(null, () -> !players().isEmpty());
        MediaPlayer pop = players().get(0);
        assertTrue(pop.isPlaying());
        assertEquals(1, logged("Playing sound: pop.mp3"));
        // Pausing the game releases every player: the set empties and the player reaches END.
        game.pause();
        assertTrue(players().isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pop).getState());
    }

    @Test
    public void playSoundPlaysEachFileItIsGiven() throws Exception {
        Field field = GumballActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(game.get());
        // EMULATE makes calls made in a wrong player state act as on a device instead of passing
        // silently.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(game.get().playSound("music.mp3"));
        assertTrue(game.get().playSound("theme.mp3"));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("theme.mp3"), shadowOf(player).getDataSource());
    }

    /** The commands below run as the thread that soundCommand starts runs them. */
    @Test
    public void muteStopsAndSilencesUnmuteAndToggleStartMusic() throws Exception {
        audio._handleSoundCommand(3, "music.mp3");
        MediaPlayer music = players().get(0);
        assertTrue(music.isLooping());
        // Command 0 mutes, releasing the looping music that command 3 started.
        audio._handleSoundCommand(0, "");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        audio._handleSoundCommand(4, "pop.mp3");
        audio._handleSoundCommand(3, "theme.mp3");
        // While muted, neither the effect nor new music plays. The only "Playing sound: " line is
        // music.mp3's from before the mute, and no player is kept.
        assertEquals(1, Game.log("Gumball").stream().filter(l -> l.startsWith("Playing sound: ")).count());
        assertTrue(players().isEmpty());

        // Command 1 unmutes and starts looping music. Command 2 toggles, stopping it the first
        // time and starting a player again the second.
        audio._handleSoundCommand(1, "theme.mp3");
        assertTrue(players().get(0).isLooping());
        audio._handleSoundCommand(2, "pop.mp3");
        assertTrue(players().isEmpty());
        audio._handleSoundCommand(2, "pop.mp3");
        assertEquals(1, players().size());
    }

    @Test
    public void sameFileWithin250msIsRefusedAndUnknownCommandOnlyLogs() throws Exception {
        audio._handleSoundCommand(4, "pop.mp3");
        // The same file again within 250 ms is refused, and the unknown code 9 only logs.
        audio._handleSoundCommand(4, "pop.mp3");
        audio._handleSoundCommand(9, "pop.mp3");
        assertEquals(1, logged("Unknown sound command: 9"));
        assertEquals(1, logged("Playing sound: pop.mp3"));
        assertEquals(1, players().size());
    }
}
