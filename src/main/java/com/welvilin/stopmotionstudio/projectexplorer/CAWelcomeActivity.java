package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAVideoPlaybackView;

import app.media.AppLogger;
import app.media.AppUtils;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ZipExtractor;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import stopmotion.project.LibraryManager;

/**
 * Actividad de bienvenida
 */
public class CAWelcomeActivity extends Activity {

    /**
     * Reproductor de video
     */
    private CAVideoPlaybackView videoView;

    /**
     * Muestra el boton de continuar
     */
    private void showContinueButton() {
        Button wcButton = findViewById(R.id.welcome_continue_btn);
        wcButton.setEnabled(true);
        wcButton.setText(Localizer.translate("welcome_continue"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cawelcome);
        Localizer.localizeViews((ViewGroup)findViewById(R.id.cawelcome_rootview));
        videoView = findViewById(R.id.cawelcome_videoview);

        // The welcome video loops from a raw resource while the import runs.
        videoView.loadResource(R.raw.welcome);
        videoView.setLooping(true);

        // Carga el proyecto de welcome si es necesario y lo registra en la libreria
        LibraryManager libraryManager =LibraryManager.getInstance();
        File welcomeDir = new File(libraryManager.getRootPath());
        File welcomeFile = new File(welcomeDir, "welcome.stopmotion");

        // The import runs only when welcome.stopmotion is missing from the library root. Otherwise
        // the continue button is enabled at once.
        if (welcomeFile.exists() == false) {
            new WelcomeLoadTask(this).execute();
        }
        else {
            showContinueButton();
        }
    }

    /**
     * Cuando se destruye Activity.
     */
    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy.
        videoView.releasePlayer();
        super.onDestroy();
    }

    /**
     * Respuesta al clic del boton de continuar.
     */
    public void onClickWelcomeContinueButton(View view) {
        finish();
    }


    /**
     * Carga el proyecto de bienvenida en segundo plano.
     */
    private static class WelcomeLoadTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Contexto de la actvidad relacionada
         */
        private final WeakReference<CAWelcomeActivity> activityRef;

        /**
         * Constructor.
         * @param activity Actividad que dispara la carga.
         */
        WelcomeLoadTask(CAWelcomeActivity activity) {
            // The activity is held weakly, so the running task does not keep a closed activity
            // alive.
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Extrae el proyecto welcome en zip y lo registra en la libreria.
         * @param files Resto de datos.
         * @return Verdadero si lo logro.
         */
        @Override
        protected Boolean doInBackground(Void... files) {

            CAWelcomeActivity activity = activityRef.get();
            // Nothing is imported when the activity is gone or finishing, yet the task still
            // returns true.
            if (activity == null || activity.isFinishing()) {
                return true;
            }

            try (InputStream storeFile = activity.getAssets().open("welcome.stopmotionstudiomobile")) {

                MediaFileManager fileManager = MediaFileManager.getInstance();
                // Each import gets its own cache subfolder named with a fresh UUID. Locale.US
                // keeps the folder name independent of the device locale.
                File tempDir = fileManager.getCacheSubdir(String.format(Locale.US, "import-%s", AppUtils.generateUuid()));

                // Extrae el zip.
                ZipExtractor extractor = new ZipExtractor();
                extractor.extract(storeFile, tempDir.getPath(),null);

                // Registra el proyecto
                LibraryManager libraryManager = LibraryManager.getInstance();
                // The project is registered under the name "welcome" from the extracted folder.
                libraryManager.registerProject("welcome", tempDir.getPath());

            } catch (Exception ex) {
                // Any failure during opening, extraction or registration is logged and returned as
                // false.
                AppLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // A cancelled task neither saves the library nor touches the activity.
            if (isCancelled() == true) {
                return;
            }

            CAWelcomeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            LibraryManager libraryManager = LibraryManager.getInstance();
            // The library is saved and the button enabled whatever the import returned.
            libraryManager.save();

            activity.showContinueButton();
        }
    }
}
