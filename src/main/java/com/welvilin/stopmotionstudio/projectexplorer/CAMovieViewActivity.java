/*
 * Plays the video whose address comes in the "url" intent extra in a full-screen VideoView with a
 * media controller and an on-screen subtitle line. onCreate binds the subtitle view and calls
 * playVideo, which sets the URI and registers the error and prepared listeners. When the player is
 * prepared, onVideoPrepared picks a WebVTT subtitle track, sends timed text to showSubtitle and
 * starts playback. A playback error with code 100 rebuilds playback once through playVideo, and
 * onStop stops playback.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.Activity;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvilin.remotecamera.R;

import java.util.Locale;

import app.media.Localizer;

/**
 * Actividad de visualizacion de peliculas.
 */
public class CAMovieViewActivity extends Activity {

    /**
     * Control para reproduccion de peliculas.
     */
    private VideoView videoView;

    /**
     * Flag para saber si es la primera preparacion del video.
     */
    private boolean firstPrepare = true;

    /**
     * Flag para saber si ya se reintento la reproduccion.
     */
    private boolean retried = false;

    /**
     * Maneja un error de reproduccion.
     */
    private boolean onPlaybackError(String url, MediaPlayer mediaPlayer, int what, int extra) {
        // Only error code 100 gets a retry. Returning true on every path tells VideoView the error
        // was handled, so it shows no error dialog of its own.
        if (what == 100) {
            // Intenta reproducir de nuevo una sola vez
            if (!retried) {
                videoView.stopPlayback();
                // This is set before playVideo so the retry happens at most once.
                retried = true;
                playVideo(url);
            }
        }
        return true;
    }

    /**
     * Control para subtitulos
     */
    private TextView subtitleView;

    /**
     * Muestra los subtitulos de la pelicula
     */
    private void showSubtitle(MediaPlayer mediaPlayer, TimedText text) {
        // A null cue or one without text only hides the view, so the last subtitle text stays set
        // but unseen until the next cue arrives.
        if (text == null || text.getText() == null) {
            subtitleView.setVisibility(View.INVISIBLE);
        }
        else {
            subtitleView.setText(text.getText());
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Se invoca cuando el video esta preparado.
     */
    private void onVideoPrepared(MediaPlayer mediaPlayer) {

        // Selecciona la pista de subtitulos
        if (firstPrepare) {
            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();

            int selectedTrack = -1;
            int fallbackTrack = -1;

            // Only tracks whose format mime is text/vtt count. A track in the device language ends
            // the search at once; otherwise each English track overwrites the fallback, so with
            // English tracks at 2 and 4 and no match, track 4 wins.
            for (int i=0;i<trackInfo.length; i++) {
                MediaPlayer.TrackInfo info = trackInfo[i];
                MediaFormat format = info.getFormat();

                if (format != null && format.containsKey("mime")) {
                    String mime = format.getString("mime");
                    if (mime != null) {
                        if (mime.equalsIgnoreCase("text/vtt")) {

                            String languageCode = info.getLanguage();
                            // Strips the slashes from the looked-up value, e.g. "/es/" becomes
                            // "es".
                            String deviceLanguageCode = Localizer.lookup("/en/").replace("/","");

                            Locale deviceLocale = new Locale(deviceLanguageCode);
                            Locale trackLocale = new Locale(languageCode);

                            // Comparing ISO 639-2 codes lets two- and three-letter tags match,
                            // e.g. "en" and "eng" both give "eng".
                            if (trackLocale.getISO3Language().equalsIgnoreCase(deviceLocale.getISO3Language())) {
                                selectedTrack = i;
                                break;
                            }
                            else {
                                if (languageCode.equalsIgnoreCase("en")) {
                                    fallbackTrack = i;
                                }
                            }
                        }
                    }
                }
            }

            // When neither index was set, the player's subtitle selection is left as it is.
            if (selectedTrack != -1) {
                mediaPlayer.selectTrack(selectedTrack);
            }
            else if (fallbackTrack != -1) {
                mediaPlayer.selectTrack(fallbackTrack);
            }

            // The listener is registered on each newly prepared player.
            mediaPlayer.setOnTimedTextListener((mp, text) -> showSubtitle(mp, text));
        }

        videoView.start();
    }

    /**
     * Reproduce el video.
     */
    private void playVideo(String url) {
        // Runs on create and again on a retry, so the view is looked up and the controller and
        // listeners are attached anew each time; setVideoURI starts preparation, and playback
        // begins only in onVideoPrepared.
        videoView = findViewById(R.id.camovieview_videoView);

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // Url del video
        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);
        videoView.requestFocus();

        videoView.setOnErrorListener((mediaPlayer, i, i1) -> onPlaybackError(url,mediaPlayer,i,i1));
        videoView.setOnPreparedListener(this::onVideoPrepared);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camovie_view);
        String url = getIntent().getStringExtra("url");
        subtitleView = findViewById(R.id.cawebview_textcc);
        playVideo(url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // videoView is only assigned once playVideo has run, hence the null check.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public void onBackButtonClick(View view) {
        finish();
    }
}
