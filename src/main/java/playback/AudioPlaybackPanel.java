package playback;

/**
 * What FramePlayer drives while it plays: the project's mixed audio, the audio editor or the
 * voice-over recorder. Time indexes are in milliseconds on the project's timeline.
 */
public interface AudioPlaybackPanel {
    void play();
    void stop();
    void setCurrentTimeIndex(int timeIndex);
    int getCurrentTimeIndex();
}
