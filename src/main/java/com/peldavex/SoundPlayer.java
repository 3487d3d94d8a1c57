/*
 * Plays music and short effects through a fixed array of MediaPlayer instances. Slot 0 holds the
 * music track, and effects take slots 1 to 4 in rotation, each created anew from a raw resource
 * whose id is R.raw.m00 plus the given index. initialize must run first, because it supplies the
 * Context used to open those resources. pauseSounds sets a paused flag that blocks new playback
 * and stops the music, and resumeSounds clears the flag and restarts the current track.
 * setEnabled(false) turns the play, stop, pause and resume calls into no-ops.
 */
package com.peldavex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalrevan.BikeStrike.R;

import java.util.HashMap;

public final class SoundPlayer {
	private SoundPool soundPool;
	Context context;
	private HashMap loadedSounds;
	private final int musicChannels = 5;
	private final int effectChannels = 5;
	private final int defaultPriority = 0;
	private boolean paused = false;
	/**
	 * There are twenty slots, but playback only ever fills 0 to 4; stopAll walks all of them.
	 */
	private MediaPlayer[] players = new MediaPlayer[10 * 2];
	private boolean enabled = true;
	private int nextChannel = 1;
	/**
	 * Index of the track last started successfully, or -1 until one starts; resumeSounds replays
	 * it.
	 */
	public int currentMusic = -1;
	private int resourceBase;
	private boolean looping;

	public SoundPlayer() {
	}

	/**
	 * Starts track index on slot 0, and a request for the track already playing is ignored. With
	 * resume true it re-prepares and starts the existing stopped player instead of opening the
	 * resource again. Every exception is swallowed, and currentMusic changes only after start
	 * succeeds.
	 */
	private void playResource(int index, boolean looping, boolean resume) {
		if (paused || !enabled || (index < 0)) return;
		this.looping = looping;
		boolean alreadyPlaying = false;
        if (!resume) {
			if (this.currentMusic == index && this.players[0].isPlaying()) {
				alreadyPlaying = true;
			}
		}
		if (alreadyPlaying) return;
		AssetFileDescriptor descriptor;
        try {        
			if (!resume) {
				if (this.players[0] != null) {
					// The old player is stopped and released before it is replaced, so its native
					// resources are freed.
					this.players[0].stop();
					this.players[0].release();
				}
				this.players[0] = null;
				this.players[0] = new MediaPlayer();
				descriptor = this.context.getResources().openRawResourceFd(this.resourceBase + index);
				this.players[0].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				this.players[0].prepare();
				if (looping) {
					this.players[0].setLooping(true);
				}
			} else {
				// A MediaPlayer stopped by pauseSounds must be prepared again before start can be
				// called.
				this.players[0].prepare();
				if (looping) {
					this.players[0].setLooping(true);
				}
				descriptor = null;
			}
			this.players[0].start();
			if (descriptor != null) descriptor.close();
			this.currentMusic = index;
		} catch (Exception e) {
		}
	}

	/**
	 * Releases whatever player held nextChannel, plays the resource once at full volume and
	 * returns the slot used. It returns -1 when paused, disabled, given a negative index or on any
	 * exception. Slots cycle 1, 2, 3, 4, 1, so a fifth effect replaces the first even if it is
	 * still sounding.
	 */
	private int playEffectChannel(int resourceIndex, boolean looping) {
		if (paused) return -1;
		if (!this.enabled) return -1;
		if (resourceIndex < 0) return -1;
		try {
			if (this.players[this.nextChannel] != null) {
				this.players[this.nextChannel].release();
				this.players[this.nextChannel] = null;
			}
			this.players[this.nextChannel] = new MediaPlayer();
			AssetFileDescriptor descriptor = this.context.getResources().openRawResourceFd(this.resourceBase + resourceIndex);
			this.players[this.nextChannel].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			this.players[this.nextChannel].prepare();
			this.players[this.nextChannel].setLooping(false);
			this.players[this.nextChannel].start();
			this.players[this.nextChannel].setVolume(1.0F, 1.0F);
			descriptor.close();
			int channel = this.nextChannel;
			++this.nextChannel;
			if (this.nextChannel >= 5) {
				this.nextChannel = 1;
			}
			return channel;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public final int playEffect(int resourceIndex) {
		return this.playEffectChannel(resourceIndex, false);
	}

	public final void stopAll() {
		if (!this.enabled) return;
		try {
			for (int i = 0; i < this.players.length; ++i) {
				if (this.players[i] != null) {
					this.players[i].stop();
				}
			}
		} catch (Exception e) {
		}
	}

	public final void playMusic(int index, boolean looping) {
		this.playResource(index, looping, false);
	}

	public final void initialize(Context context) {
		this.paused = false;
		this.context = context;
		this.resourceBase = R.raw.m00;
		this.soundPool = new SoundPool(5, 3, 0);
		this.loadedSounds = new HashMap();
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Only the music slot is stopped here; effects already playing run on, but the paused flag
	 * blocks new ones.
	 */
	public final void pauseSounds() {
		if (!this.enabled) return;
		this.paused = true;
		if (this.players[0] != null) {
			this.players[0].stop();
		}
	}

	/**
	 * Channel 0 is refused, so this can stop effects but never the music, and a -1 returned by
	 * playEffect is ignored as well.
	 */
	public final void stopChannel(int channel) {
		if (!this.enabled) return;
		if (channel <= 0) return;
		try {
			if (this.players[channel] != null) {
				this.players[channel].stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cycles every allocated player through prepare, start and stop, then restarts the music
	 * through playResource with resume true. An exception in the loop skips the remaining slots,
	 * but the music restart still runs; with currentMusic -1 nothing restarts.
	 */
	public final void resumeSounds() {
		if (!this.enabled) return;
		this.paused = false;
		try {
			for (int i = 0; i < this.players.length; ++i) {
				if (this.players[i] != null) {
					this.players[i].prepare();
					this.players[i].start();
					this.players[i].stop();
				}
			}
		} catch (Exception e) {
		}
		this.playResource(this.currentMusic, this.looping, true);
	}
}
