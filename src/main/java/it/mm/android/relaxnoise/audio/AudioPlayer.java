package it.mm.android.relaxnoise.audio;

/**
 * Interface providing signatures to implement for the classes that need to establish a connection
 * with the {@link android.media.SoundPool} component.
 */
public interface AudioPlayer {
    /**
     * Stops the stream and releases the {@link android.media.SoundPool} instance.
     */
    void stop();

    /**
     * Adjusts the volume of the stream.
     *
     * @param value The integer value representing the wanted stream volume.
     */
    void setVolume(int value);

    /**
     * Plays or resumes the stream.
     */
    void resume();

    /**
     * Returns the current volume of the stream.
     */
    int getVolume();

    /**
     * Pauses the stream.
     */
    void pause();
}
