package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is a basically a SoundPool extension which allows
 * to auto load the sound samples.
 */
public class SoundEffectPlayer extends SoundPool {

    private Set<Integer> loadedSounds;
    private Context context;

    /**
     * Create a new instance.
     * @param maxStreams samples that the pool can manage at a time.
     * @param context  the application context.
     */
    public SoundEffectPlayer(int maxStreams, Context context) {
        // Uses the music stream and srcQuality 0.
        this(maxStreams, AudioManager.STREAM_MUSIC, 0, context);
    }

    /**
     * Create a new instance.
     * @param maxStreams samples that the pool can manage at a time.
     * @param streamType audio stream type.
     * @param srcQuality sample-rate converter quality parameter.
     * @param context  the application context.
     */
    public SoundEffectPlayer(int maxStreams, int streamType, int srcQuality, Context context) {
        super(maxStreams, streamType, srcQuality);
        this.context = context;
        this.loadedSounds = new HashSet<>();

        // A sample ID is recorded once its load finishes. Only recorded IDs can be played.
        this.setOnLoadCompleteListener(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loadedSounds.add(sampleId);
            }
        });
    }

    /**
     * Play a sound for a sound ID.
     * @param soundId the sound ID.
     */
    public void playSound(int soundId) {
        AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Scales by the current music volume. For example, level 7 of 15 gives about 0.47.
        float streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A request made before the sound has loaded is dropped, not queued.
        if (this.loadedSounds.contains(soundId)) {
            // Priority 1, no loop, normal playback rate.
            this.play(soundId, streamVolume, streamVolume, 1, 0, 1.0f);
        }
    }
}
