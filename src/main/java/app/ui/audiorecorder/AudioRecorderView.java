/*
 * Records microphone audio into a cache file after a short countdown, lets the user play the take
 * back, and reports playback and time-offset events to an AudioEditorListener. A record click
 * starts a one-second Timer whose ticks go through a Handler to the thread that built the view,
 * and the count prepares a MediaRecorder one tick before starting it. While recording, a second
 * Timer samples the input level every 100 ms and feeds it to the timeline view. Cancel deletes the
 * take while Done keeps it, and both release the recorder and player and drop the notification
 * observers.
 */
package app.ui.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor.AudioEditorPanel.AudioEditorListener;
import com.welvilin.stopmotionstudio.frameeditor.audio.audiorecorder.CAAudioRecorderTimelineView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import analytics.ErrorReporter;
import app.audio.AudioFileUtils;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.Localizer;
import app.media.NotificationCenter;

import playback.AudioPlaybackPanel;

import dialog.AlertDialogBuilder;

public class AudioRecorderView extends ConfigurationContent implements AudioPlaybackPanel {
    /**
     * The pause observer works like onRecordClicked. It stops an active recording or aborts a
     * countdown, restores the record label, and re-enables play when a take exists. It stops
     * playback in every case.
     */
    public AudioRecorderView(Context context, AttributeSet a, int timeOffset) {
        super(context, a);
        this.timeOffset = timeOffset;

        LayoutInflater.from(context).inflate(R.layout.caaudiorecorderview, this);
        this.countdownView = this.findViewById(R.id.caaudiorecorder_countdown);
        // The indicator stays invisible until startCountdown sets its alpha to 1, and
        // stopRecording hides it again.
        this.countdownView.setAlpha(0);

        NotificationCenter.registerObserver(this, this.getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (AudioRecorderView.this.recording) {
                    AudioRecorderView.this.stopRecording();
                } else if (AudioRecorderView.this.countingDown) {
                    AudioRecorderView.this.cancelCountdown();
                    AudioRecorderView.this.recordButton.setText(Localizer.translate("Record"));
                    if (AudioRecorderView.this.recordedFile != null) {
                        AudioRecorderView.this.playButton.setEnabled(true);
                    }
                }
                AudioRecorderView.this.stopPlayback();
            }
        });

        this.timelineView = this.findViewById(R.id.caaudiorecorder_timelineview);
    }

    private final View countdownView;
    /**
     * Added to every index returned by getCurrentTimeIndex, and sent with onOffsetChanged whenever
     * playback or recording stops.
     */
    private final int timeOffset;
    protected AudioEditorListener listener;
    private CAToggleButton playButton;
    private CAToggleButton recordButton;
    private final CAAudioRecorderTimelineView timelineView;
    /**
     * Set from preparedFile only after MediaRecorder.start returns, so a failed start leaves the
     * previous take in place.
     */
    private File recordedFile;
    /**
     * Output file of the most recently prepared recorder; it only becomes the take once recording
     * starts.
     */
    private File preparedFile;
    private MediaPlayer player;
    private MediaRecorder recorder;
    /**
     * Together with countingDown this gives the three states onRecordClicked switches on: idle,
     * counting down and recording.
     */
    private boolean recording;
    private boolean countingDown;
    private Timer countdownTimer;
    /**
     * Set to 4 by startCountdown and decremented once per handler message.
     */
    private int countdownSeconds;
    AlphaAnimation blinkAnimation;
    private Timer amplitudeTimer;
    /**
     * Wall-clock start of the current take, used by getCurrentTimeIndex for elapsed time while
     * recording.
     */
    long recordStartTime;
    private boolean amplitudeSampling;

    /**
     * Handler(Callback) binds to the looper of the thread constructing the view, so ticks sent
     * from the Timer thread are handled on that thread, where views and the recorder are touched.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The first tick fires immediately, so from 4 the values are 3 at 0 s, 2 at 1 s, 1 at
            // 2 s (recorder prepared) and 0 at 3 s (recording starts). This matches the four 750
            // ms blinks of startCountdown.
            AudioRecorderView.this.countdownSeconds--;
            switch (AudioRecorderView.this.countdownSeconds) {
                // Recording begins at 0; cancelling the countdown stops its timer.
                case 0:
                {
                    // The listener receives the same onPlaybackStarted event that startPlayback
                    // sends, just before the recorder starts.
                    AudioEditorListener listener = AudioRecorderView.this.listener;
                    if (listener != null) {
                        listener.onPlaybackStarted();
                    }
                    AudioRecorderView.this.startRecording();
                    AudioRecorderView.this.cancelCountdown();
                    break;
                }
                case 1:
                {
                    // Preparing one tick early means the recorder and its file are ready when the
                    // count reaches 0. If preparing fails, prepareRecorder cancels the countdown,
                    // so case 0 is never reached.
                    AudioRecorderView.this.prepareRecorder();
                    break;
                }
            }

            return true;
        }
    });

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int item) {
        return R.drawable.ic_ios_mic;
    }

    @Override
    public ViewGroup getTabContent(int item) {

        // This runs each time the tab content is requested: it rebinds the buttons and, if
        // microphone access is missing, asks for it again.
        this.setupButtons();

        if (!this.hasRecordPermission()) {
            this.requestRecordPermission();
        }

        return this;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-AudioRecorder";
    }

    /**
     * Besides answering, it enables the left middle button (the record button after setupButtons)
     * when RECORD_AUDIO is granted; it never disables it.
     */
    private boolean hasRecordPermission() {
        int permission = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            this.leftMiddleButton.setEnabled(true);
            return true;
        } else {
            AppLogger.logError("No permission!!!");
            return false;
        }
    }

    /**
     * The observer is registered before the system request is launched. It unregisters itself on
     * first delivery and re-checks the permission instead of reading the result. If access is
     * still denied, both dialog buttons discard any take and close the panel, and Settings also
     * opens the app's settings. The context must be an Activity, or the cast throws.
     */
    private void requestRecordPermission() {
        // Subscribe to request permission result
        NotificationCenter.registerObserver(this, this.getContext(), "NotificationRequestPermissionsResult", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                NotificationCenter.unregisterReceiver(AudioRecorderView.this.getContext(), this);

                if (!AudioRecorderView.this.hasRecordPermission()) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(AudioRecorderView.this.getContext());
                    builder.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeError);
                    builder.setMessage(Localizer.translate("audioreorder_microphone_access_help"));
                    builder.setTitle(Localizer.translate("Error"));
                    builder.setPositiveButton(Localizer.translate("OK"), (dialog, id) -> {

                        AudioRecorderView.this.cancelRecording(true);
                        AudioRecorderView.this.contentListener.onClose();
                    });
                    builder.setNegativeButton(Localizer.translate("Settings"), (dialog, id) -> {

                        AppUtils.openAppSettings(AudioRecorderView.this.getContext());
                        AudioRecorderView.this.cancelRecording(true);
                        AudioRecorderView.this.contentListener.onClose();
                    });
                    builder.show();
                }
            }
        });

        // Launch system request.
        ActivityCompat.requestPermissions((Activity)this.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 28728);
    }

    /**
     * Cancel deletes the take, unlike onDone.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        this.cancelRecording(true);
    }

    /**
     * Done keeps recordedFile, so getRecordedAudioFile still returns it after the recorder and
     * player are released.
     */
    @Override
    public void onDone() {
        super.onDone();
        this.cancelRecording(false);
    }

    /**
     * Takes over the panel's right and left middle buttons as play and record. Play stays disabled
     * until a take exists.
     */
    private void setupButtons() {

        this.playButton = this.rightMiddleButton;
        this.playButton.setEnabled(false);
        this.playButton.setVisibility(View.VISIBLE);
        this.playButton.setText(Localizer.translate("Play"));
        this.playButton.tintAllStates = false;
        this.playButton.setTintColor(this.getResources().getColor(R.color.white));
        this.playButton.setOnClickListener(this::onPlayClicked);

        this.recordButton = this.leftMiddleButton;
        this.recordButton.setVisibility(View.VISIBLE);
        this.recordButton.setText(Localizer.translate("Record"));
        this.recordButton.tintAllStates = false;
        this.recordButton.setTintColor(this.getResources().getColor(R.color.warningColor));
        this.recordButton.setOnClickListener(this::onRecordClicked);
    }

    @Override
    public void play() {
        //no implementation.
    }

    @Override
    public void stop() {
        //no implementation.
    }

    /**
     * Idle starts the countdown, a running countdown is aborted, and a recording is stopped. After
     * an abort, play is re-enabled only if an earlier take exists.
     */
    private void onRecordClicked(View view) {

        AppLogger.logError("RECORD");
        if (!this.recording && !this.countingDown) {

            this.recordButton.setText(Localizer.translate("Stop"));
            this.stopPlayback();
            this.startCountdown();
            this.playButton.setEnabled(false);
        } else {
            if (!this.recording) {

                this.cancelCountdown();
                this.recordButton.setText(Localizer.translate("Record"));
                if (this.recordedFile != null) {
                    this.playButton.setEnabled(true);
                }
            } else {

                this.recordButton.setText(Localizer.translate("Record"));
                this.stopRecording();
                if (this.recordedFile != null) {
                    this.playButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Acts only once a take exists, and toggles on whether the player is currently playing.
     */
    private void onPlayClicked(View view) {

        if (this.recordedFile != null) {
            if (this.player != null && this.player.isPlaying()) {
                this.stopPlayback();
            } else {
                this.startPlayback();
            }
        }
    }

    /**
     * Does nothing when no player has been created. Stop errors are only logged, and the buttons,
     * playhead and listener are reset regardless, with the listener given the base offset again.
     */
    private void stopPlayback() {

        if (this.player != null) {

            try {
                if (this.player.isPlaying()) {
                    this.player.stop();
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }

            this.playButton.setText(Localizer.translate("Play"));
            this.recordButton.setEnabled(true);
            this.timelineView.setPlayhead(0);

            if (this.listener != null) {
                this.listener.onPlaybackStopped();
                this.listener.onOffsetChanged(this.timeOffset);
            }
        }
    }

    @Override
    public void setCurrentTimeIndex(int timeIndex) {
        //no implementation.
    }

    /**
     * Playback position wins over elapsed recording time, and the playhead is left alone while
     * recording. For example, with timeOffset 2000 and the player at 1500 ms, this returns 3500
     * and moves the playhead to 1500. When idle it returns timeOffset alone.
     */
    @Override
    public int getCurrentTimeIndex() {

        int curTime = 0;
        if (this.recording) {
            curTime = (int) (System.currentTimeMillis() - this.recordStartTime);
        }
        if (this.player != null && this.player.isPlaying()) {
            curTime = this.player.getCurrentPosition();
        }
        if (!this.recording) {
            this.timelineView.setPlayhead(curTime);
        }
        return curTime + this.timeOffset;
    }

    /**
     * A player is reused across takes, and reset, setDataSource, prepare and start run
     * synchronously. On any failure the buttons are restored and the listener is not told. The
     * completion listener is attached only after a successful start and leads to stopPlayback.
     */
    private void startPlayback() {

        if (this.player != null && this.player.isPlaying()) {
            return;
        }

        this.playButton.setText(Localizer.translate("Stop"));
        this.recordButton.setEnabled(false);

        if (this.player == null) {
            this.player = new MediaPlayer();
        }
        try {
            this.player.reset();
            this.player.setDataSource(this.recordedFile.getPath());
            this.player.prepare();
            this.player.start();
        } catch (Exception ex) {
            ErrorReporter.getInstance().logError("CAAudioRecorderViewController", ex);
            this.playButton.setText(Localizer.translate("Play"));
            this.recordButton.setEnabled(true);
            return;
        }

        if (this.listener != null) {
            this.listener.onPlaybackStarted();
        }
        this.player.setOnCompletionListener(mp -> this.onPlaybackCompleted(mp));
    }

    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        this.stopPlayback();
    }

    /**
     * Relies on prepareRecorder having succeeded on the previous tick. If start throws, an error
     * dialog is shown while recordedFile and recording stay unchanged. Keeping the screen on stops
     * the device sleeping mid-take.
     */
    private void startRecording() {

        // Start record.
        try {

            this.recordStartTime = System.currentTimeMillis();
            this.recorder.start();
            this.recordedFile = this.preparedFile;
            this.recording = true;
            this.startAmplitudeTimer();

            this.setKeepScreenOn(true);
        } catch (Exception ex) {
            AppUtils.showErrorDialog(this.getContext(),ex,"CAAudioRecorder",325);
        }
    }

    /**
     * Also called by the pause observer and cancelRecording, so it tolerates a missing recorder,
     * and stop errors are only logged. The recorder is not released here: prepareRecorder releases
     * it before the next take, and cancelRecording releases it on close.
     */
    public void stopRecording() {
        this.setKeepScreenOn(false);
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
        this.countdownView.setAlpha(0);
        this.stopAmplitudeTimer();
        this.recording = false;
        if (this.listener != null) {
            this.listener.onPlaybackStopped();
            this.listener.onOffsetChanged(this.timeOffset);
        }
    }

    /**
     * Repeat count 3 plays the fade four times, 4 × 750 ms = 3 s, the same span as the count to 0.
     * The timer fires at delay 0 and then every 1000 ms.
     */
    private void startCountdown() {
        this.timelineView.reset();
        this.countdownView.setAlpha(1);
        this.blinkAnimation = new AlphaAnimation(1, 0.2f);
        this.blinkAnimation.setDuration(750);
        this.blinkAnimation.setRepeatCount(3);
        this.countdownView.startAnimation(this.blinkAnimation);
        this.countingDown = true;
        this.countdownSeconds = 4;
        this.countdownTimer = new Timer();
        this.countdownTimer.schedule(new CountdownTimerTask(), 0, 1000);

    }

    /**
     * removeMessages(1) drops a tick already queued on the handler, which the countingDown check
     * in CountdownTimerTask can no longer catch once sent. Works even if no countdown ever ran.
     */
    public void cancelCountdown() {
        this.countingDown = false;
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
        this.handler.removeMessages(1);
        if (this.blinkAnimation != null) {
            this.blinkAnimation.cancel();
        }
    }

    /**
     * Unregisters every observer of this view first, so later pause notifications are ignored. The
     * countdown is cancelled before stopping, so no tick can start a recording. Stopping comes
     * before the release calls.
     */
    private void cancelRecording(boolean deleteFile) {

        NotificationCenter.unregisterObserver(this, this.getContext());

        AppLogger.logError("Cancel");
        this.cancelCountdown();
        this.stopRecording();
        this.stopPlayback();
        // A discarded take is deleted and forgotten, so nothing is attached afterwards.
        if (deleteFile && this.recordedFile != null) {
            this.recordedFile.delete();
            this.recordedFile = null;
        }

        // Release recorder and player.
        this.releaseRecorder();
        this.releasePlayer();
    }

    /**
     * The field is cleared after release so later calls see no recorder; errors are logged, not
     * thrown.
     */
    public void releaseRecorder() {
        try {
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * The field is cleared after release, so the next startPlayback creates a new player.
     */
    public void releasePlayer() {
        try {
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Uses a new Timer per take; the first sample is taken immediately, then every 100 ms.
     */
    private void startAmplitudeTimer() {
        this.amplitudeSampling = true;
        this.amplitudeTimer = new Timer();
        this.amplitudeTimer.schedule(new AmplitudeTimerTask(), 0, 100);
    }

    public void stopAmplitudeTimer() {
        this.amplitudeSampling = false;
    }

    public void setCAAudioRecorderListener(AudioEditorListener l) {
        this.listener = l;
    }

    /**
     * MediaRecorder needs the audio source, then the output format, then the encoder and its
     * parameters, then the output file, then prepare; calling these out of order fails. This
     * records stereo AAC at 44100 Hz and 96 kbit/s into an .m4a file in the audio cache folder,
     * named with the current time to the second. On failure, a set listener gets an error dialog,
     * the take is discarded and the panel closed, and the countdown is always cancelled.
     */
    private void prepareRecorder() {
        try {
            this.releaseRecorder();
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.recorder.setAudioChannels(2);
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setAudioEncodingBitRate(96 * 1000);

            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            String fname = String.format("record-%s.%s",date.format(new Date()),"m4a");

            this.preparedFile = new File(this.getAudioCacheFolder(), fname);
            this.recorder.setOutputFile(this.preparedFile.getAbsolutePath());
            this.recorder.prepare();
        } catch (Exception ex) {
            if (this.listener != null) {
                AppUtils.showErrorDialog(this.getContext(),ex,"CAAudioRecorder",308);
                this.cancelRecording(true);
                this.contentListener.onClose();
            }
            this.cancelCountdown();
        }
    }

    public File getRecordedAudioFile() {
        return recordedFile;
    }

    private String getAudioCacheFolder() {
        return new AudioFileUtils().getCacheDirectory();
    }

    /**
     * getMaxAmplitude gives the peak since the previous call, from 0 to 32767. The peak is
     * converted to decibels, reduced by 20 and floored at 1. For example, 1000 gives 60 dB and
     * then 40; 32767 gives about 70.3; 0 gives log10 of negative infinity, so 1. Returns 0.0
     * without a recorder.
     */
    public double getAmplitude() {
        if (this.recorder != null) {
            try {
                int maxAmp = this.recorder.getMaxAmplitude();
                double db = Math.log10(maxAmp) * 20.0;
                //Offset and compression
                db -= 20;
                db = Math.max(1, db);
                AppLogger.logErrorf("Volume: %d  -  %f",maxAmp,db);
                return db;
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
        return 0.0;
    }

    /**
     * Drops the observers if the view is collected without going through cancelRecording.
     */
    @Override
    protected void finalize() throws Throwable {
        NotificationCenter.unregisterObserver(this, this.getContext());
        super.finalize();
    }

    private class AmplitudeTimerTask extends TimerTask {
        @Override
        public void run() {

            // stopAmplitudeTimer only clears the flag and the timer cancels itself on its next
            // 100 ms tick.
            if (!AudioRecorderView.this.amplitudeSampling) {
                AudioRecorderView.this.amplitudeTimer.cancel();
                AudioRecorderView.this.amplitudeTimer.purge();
                return;
            }

            double volume = AudioRecorderView.this.getAmplitude();
            // getAmplitude runs on the Timer thread, and post moves addAmplitude onto the timeline
            // view's thread.
            AudioRecorderView.this.timelineView.post(() -> this.updateAmplitude(volume));
        }

        private void updateAmplitude(double volume) {
            AudioRecorderView.this.timelineView.addAmplitude(volume);
        }
    }

    private class CountdownTimerTask extends TimerTask {

        @Override
        public void run() {

            // cancelCountdown also stops the timer; this check covers a tick already running when
            // the countdown was cancelled.
            if (!AudioRecorderView.this.countingDown) {
                AudioRecorderView.this.countdownTimer.cancel();
                AudioRecorderView.this.countdownTimer.purge();
                return;
            }

            // Message code 1 is the one cancelCountdown removes from the handler.
            AudioRecorderView.this.handler.obtainMessage(1).sendToTarget();
        }
    }
}
