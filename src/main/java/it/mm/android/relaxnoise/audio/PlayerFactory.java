package it.mm.android.relaxnoise.audio;

import android.content.Context;

/**
 * Simple factory for generic instances of {@link AudioPlayer}.
 */
public class PlayerFactory {
    /**
     * Use this method for generating any implementation of {@link AudioPlayer}.
     * It may be useful when different implementations for {@link AudioPlayer} are introduced.
     *
     * @param soundId The id of the sound to load.
     * @param volume The initial volume to establish.
     * @param isPaused The status of the sound on the moment it has to playable.
     * @return A new {@link AudioPlayer} instance.
     */
    public static AudioPlayer create(Context context, int soundId, int volume, boolean isPaused) {
        // Every player is a SoundPoolPlayer. With isPaused true it loads without starting until
        // resume() is called.
        return new SoundPoolPlayer(context, soundId, volume, isPaused);
    }
}
