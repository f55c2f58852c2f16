package it.mm.android.relaxnoise.audio;

/**
 * Utility for converting a linear volume level into a logarithmic volume.
 */
public class VolumeCurve {
    /**
     * Custom volume curve based on logarithms with base = 100.
     *
     * @param volume Volume in the range from 0 up to 100.
     * @return Fractional step for {@link android.media.SoundPool} volume.
     */
    public static float toVolume(int volume) {
        // Examples: 0 gives 0, 50 gives about 0.15 and 90 gives 0.5. 100 gives infinity, which
        // callers cap at 0.99.
        return 1 - (float) Math.log(100 - volume) / (float) Math.log(100);
    }
}
