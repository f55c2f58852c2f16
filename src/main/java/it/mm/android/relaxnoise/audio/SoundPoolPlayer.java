package it.mm.android.relaxnoise.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import it.mm.android.relaxnoise.R;
import it.mm.android.relaxnoise.RelaxApplication;

/**
 * A class for creating, loading, starting and stopping one sound stream.
 */
public class SoundPoolPlayer implements AudioPlayer {
    /**
     * Each player owns its own SoundPool, limited to one stream.
     */
    private SoundPool soundPool;
    private int loadedSoundId;
    private float volume;
    /**
     * -1 means no stream has started, so resume() calls play() instead of resuming.
     */
    private int streamId = -1;
    /**
     * Raw 0 to 100 level for getVolume(); volume holds the curved SoundPool value.
     */
    private int level;
    private boolean tickingSound = false;

    /**
     * Creates a new player and loads the given sound.
     *
     * @param context   The application context currently instantiating this class through {@link PlayerFactory}.
     * @param soundId   The id of the sound to load.
     * @param volume    The initial volume to establish.
     * @param isPaused The status of the sound on the moment it has to play.
     */
    public SoundPoolPlayer(Context context, int soundId, int volume, final boolean isPaused) {
        // Prepares the initial configuration values and sets the correct volume.
        this.volume = VolumeCurve.toVolume(volume);
        level = volume;

        // Special case: the keyboard sound is played at a slower rate.
        if (soundId == R.raw.tastiera) {
            tickingSound = true;
        }
        try {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundPool.load(context, soundId, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    loadedSoundId = sampleId;
                    // Starts the stream once loaded, unless isPaused is set.
                    if (!isPaused) {
                        play();
                    }
                }
            });
        } catch (Exception e) {
            RelaxApplication.logEvent("errors_mp", "Unable to create SoundPool: " + e.getMessage());
        }
    }

    /**
     * Starts looping the loaded sound, with the volume capped at 0.99.
     */
    private void play() {
        if (volume > 0.99f) {
            volume = 0.99f;
        }
        if (soundPool != null) {
            // Loop -1 repeats until stopped, and a rate of 0.75 slows the ticking sound.
            streamId = soundPool.play(loadedSoundId, volume, volume, 1, -1, tickingSound ? 0.75f : 0.99f);
        }
    }

    @Override
    public void setVolume(int volume) {
        if (soundPool == null) {
            return;
        }
        level = volume;
        // Storing the curved value lets a player whose stream has not started get this volume when
        // play() runs.
        this.volume = VolumeCurve.toVolume(volume);
        if (this.volume > 0.99f) {
            this.volume = 0.99f;
        }
        soundPool.setVolume(streamId, this.volume, this.volume);
    }

    @Override
    public void resume() {
        if (soundPool == null) {
            return;
        }
        if (streamId != -1) {
            soundPool.resume(streamId);
        } else {
            play();
        }
    }

    @Override
    public int getVolume() {
        return level;
    }

    @Override
    public void pause() {
        if (soundPool == null) {
            return;
        }
        soundPool.pause(streamId);
    }

    @Override
    public void stop() {
        if (soundPool != null) {
            // After release() the pool is null, so every other method becomes a no-op and the
            // player cannot be restarted.
            soundPool.stop(streamId);
            soundPool.release();
            soundPool = null;
            streamId = -1;
        }
    }
}
