/*
 * Plays sound effects and looping background music from app assets, creating one MediaPlayer per
 * play, subject to a mute flag. Callers pass numeric commands to handleSoundCommand, which runs
 * each on a new thread, maps the number to a SoundCommand and dispatches to the play or mute
 * methods. Started players are kept in a set guarded by locking on the set, and each is released
 * either when it completes or when stopAll clears them all. canPlay drops rapid repeats of the
 * same file.
 */
package com.dalsania.gumballjava;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.util.HashMap;
import java.util.HashSet;

public class Audio {

	/**
	 * Set by each constructor call, so the static stopAll acts on the most recently created Audio
	 * and does nothing before one exists.
	 */
	private static Audio instance = null;
	private Activity activity;
	/**
	 * Volatile because commands run on separate threads that read and write this flag.
	 */
	private volatile boolean muted = false;
	private HashSet<MediaPlayer> mediaPlayers = new HashSet<MediaPlayer>();
	private HashMap<String, Long> nextPlay = new HashMap<String, Long>(); 
	
	/**
	 * The order matters because command numbers are ordinals: 0 is MUTE_ON, 1 MUTE_OFF, 2
	 * MUTE_TOGGLE, 3 BACKGROUND and 4 SFX.
	 */
	private enum SoundCommand {
		MUTE_ON,
		MUTE_OFF,
		MUTE_TOGGLE,
		BACKGROUND,
		SFX
	};

	public Audio(Activity activity) {
		this.activity = activity;
		instance = this;
	}
	
	// Handle and ignore sound commands firing too quickly 
	private synchronized boolean canPlay(String filename) {
		long now = System.currentTimeMillis();
		Long nextPlayTime = nextPlay.get(filename);
		boolean canPlay = false;
		if(null == nextPlayTime) {
			canPlay = true;
		} else {
			canPlay = (nextPlayTime <= now);
		}
		if(canPlay) {
			// The next play of this file is allowed 250 to 500 ms later. For example, a file
			// played at 1000 ms is ignored until somewhere between 1250 and 1500 ms.
			nextPlay.put(filename, now + 250 + (long) (Math.random() * 250.0));
		}
		return canPlay;
	}
	
	private void playSoundMediaPlayer(String filename, int priority, boolean looping) {
		if (canPlay(filename)) {

			Log.i("Playing sound: " + filename);
			MediaPlayer mp = new MediaPlayer();
			try {
				AssetFileDescriptor afd = activity.getAssets().openFd(filename);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setLooping(looping);
				mp.prepare();
				mp.start();
	
				// Track the player
				synchronized (mediaPlayers) {
					mediaPlayers.add(mp);
				}
				
				// When a player finishes on its own, it is stopped, released and removed from the
				// set. Looping players never complete, so they stay until stopAll.
				mp.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopMediaPlayer(mp);
					}
					
				});
			} catch (Exception ex) {
				Log.e("Failed to load sound!", ex);
				// A player that fails to load is released here and never joins the set.
				mp.release();
			}
		}
	}

	private void stopMediaPlayer(MediaPlayer mp) {
		synchronized (mediaPlayers) {
			try {
				mp.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				mp.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mediaPlayers.remove(mp);
		}
	}

	private void stopAllMediaPlayers() {
		synchronized (mediaPlayers) {
			for (MediaPlayer mp : mediaPlayers) {
				try {
					mp.stop();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					mp.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			mediaPlayers.clear();
		}
	}

	public void playSound(String filename, int priority, boolean looping) {
		if (filename != null && filename.length() != 0) {
			playSoundMediaPlayer(filename, priority, looping);
		}
	}
	
	public static void stopAll() {
		if(instance != null) {
			instance.stopAllMediaPlayers();
		}
	}

	public void playSoundEffect(String filename) {
		if (!muted) {
			playSound(filename, 0, false);
		}
	}

	public void playBackgroundMusic(String filename) {
		if (!muted) {
			// Background music first stops everything playing, sound effects included, and then
			// starts its looping player.
			stopAll();
			playSound(filename, 1, true);
		}
	}
	
	public void setMute(boolean state) {
		Log.d("Mute: "+state);
		muted = state;
		// Muting stops current players, but unmuting restarts nothing by itself, which is why
		// MUTE_OFF and MUTE_TOGGLE call playBackgroundMusic.
		if(muted) {
			stopAll();
		}
	}
	
	public void toggleMute() {
		setMute(!muted);
	}

	
	
	// Handle the command on a background thread
	public void handleSoundCommand(final int command, final String filename) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				_handleSoundCommand(command, filename);
			}
		});
		t.start();
	}
	public void _handleSoundCommand(int command, String filename) {

		// Remap .caf to .mp3
		if(filename.endsWith("caf")) {
			// Any name ending in caf has those three letters replaced with mp3, so
			// "music/theme.caf" becomes "music/theme.mp3".
			filename = filename.substring(0, filename.length()-3) + "mp3";
		}

		try {
			// An out-of-range number is logged instead of thrown.
			if(command >= 0 && command < SoundCommand.values().length)
			{
				SoundCommand cmd = SoundCommand.values()[command];
				switch(cmd) {

					case MUTE_ON:
						setMute(true);
						break;
						
					case MUTE_OFF:
						setMute(false);
						playBackgroundMusic(filename);
						break;
						
					case MUTE_TOGGLE:
						toggleMute();
						if(!muted) {
							playBackgroundMusic(filename);
						}
						break;				
					
					case BACKGROUND:
						playBackgroundMusic(filename);
						break;
						
					case SFX:
						playSoundEffect(filename);
						break;
				}
			}
			else {
				Log.e("Unknown sound command: "+command); 
			}
		} catch(Exception ex) {
			Log.e("Error in sound code.",ex);
		}		
	}

	
}
