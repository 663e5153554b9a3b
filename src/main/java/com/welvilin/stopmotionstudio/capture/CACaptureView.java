package com.welvilin.stopmotionstudio.capture;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAProgressView;

import java.util.Hashtable;

import app.capture.control.CaptureSourceRegistry;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.BroadcastHelper;
import app.media.CodedException;
import app.media.FocusPoint;
import app.media.Localizer;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;
import app.media.SoundEffectPlayer;

import dialog.AlertDialogBuilder;

/**
 * This view manages the capture process on the android device. A listener
 * configured with setCACaptureViewListener is called every time a frame has
 * been captured. Call "startPreview" to start the camera and "close" to
 * release it. The size of the final image can be requested with
 * "setRequestedPictureSize".
 */
public class CACaptureView extends RelativeLayout {

	// Support to capture sources.
	private CaptureSource captureSource;
    /**
     * This is the constructor context. Captured frames are posted through it to the UI thread, so
     * it has to be an Activity.
     */
    private final Context context;
	
	// Listener who will receive the camera events.
	protected CaptureViewListener captureListener;
	
	// Requested picture size.
	private Size2 requestedPictureSize = ResolutionPresets.fullHd();

	// To apply updates properly, manage always the present zoom or aperture
	// value.
	private float zoom = 1.0f;

	// Progress view.
	private CAProgressView progressView;

	// Sound configuration.
	private int shutterSoundId;
	private int captureSoundId;
	private int errorSoundId;
    private SoundEffectPlayer soundPool;

	// Indicate if destroying the view.
	private boolean stopping;

    // Used to keep track if we already are requesting permissions..
    private boolean permissionRequested = false;

	/**
	 * Only inflates the layout. initializeCamera() must run before startPreview or captureImage, because
	 * soundPool and progressView are assigned only there.
	 */
	public CACaptureView(Context context, AttributeSet attrs) {
		super(context,attrs);
        this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.cacaptureview, this);

	}

    private void requestCameraPermission(CaptureSource captureSource) {
        // Wait for the activity to report the permission result before
        // showing the error message.
        if ( permissionRequested == true ) {
            return;
        }

        permissionRequested = true;

        // This receiver is one-shot: it clears the flag and unregisters itself on the first
        // result. The error dialog appears only if the permission is still denied.
        BroadcastHelper.registerObserver(this, this.getContext(), "NotificationRequestPermissionsResult", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                permissionRequested = false;
                BroadcastHelper.unregisterReceiver(CACaptureView.this.getContext(), this);
                if ( hasCameraPermission() == false ) {
                    AlertDialogBuilder alert = new AlertDialogBuilder(CACaptureView.this.getContext());
                    alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeError);
                    alert.setMessage(Localizer.translate(Localizer.translate("The app needs access to your camera in order to capture photos.")));
                    alert.setTitle(Localizer.translate("Error"));
                    alert.setPositiveButton(Localizer.translate("OK"), (dialog, which)->{});
                    alert.setNegativeButton(Localizer.translate("Settings"), (dialog, which)->{
                        AppUtils.openAppSettings(CACaptureView.this.getContext());
                    });
                    ((Activity)CACaptureView.this.getContext()).runOnUiThread(()-> {
                        alert.show();
                    });
                }
            }
        });

        ActivityCompat.requestPermissions(
                (Activity) this.getContext(),
                new String[]{ Manifest.permission.CAMERA},
                98521);
    }

    /**
     * Falls back to the first registered source when no id was saved or the saved id is no longer
     * found. get(0) throws if the registry is empty.
     */
    private void selectLastUsedCaptureSource() {

        CaptureSourceRegistry captureSourceRegistry = CaptureSourceRegistry.getInstance();

        String id = PreferenceStore.getInstance().readStringOrNull("LAST_USED_CAPTURESOURCE_ID");
        CaptureSource lastUsedSource;
        if ( id == null ) {
            // No source was used before, select the first available source.
            lastUsedSource = captureSourceRegistry.getSources().get(0);

        } else {
            lastUsedSource = captureSourceRegistry.findSource( id );
            if ( lastUsedSource == null ) {
                lastUsedSource = captureSourceRegistry.getSources().get(0);
            }
        }

        // Select a default capture source...
        selectCaptureSource( lastUsedSource );
    }

    /**
     * Order matters here. Permission is checked first, then purchase, then the old source is
     * released, and only then is the new one attached. The id is persisted only when all of this
     * succeeds, so a source blocked by permission or purchase never becomes the last used one.
     */
    public void switchCaptureSource(CaptureSource captureSource, int devnum) {
        if ( hasCameraPermission() == false ) {
            requestCameraPermission( captureSource );
            return;
        }

        if ( captureSource.getDeviceModel() != null ) {
            String deviceModel = captureSource.getDeviceModel();
            // A source with a device model must be purchased. Otherwise the store opens and the
            // current source stays active.
            if (StoreManager.getInstance().isProductPurchased(deviceModel) == false) {

                // Show store.
                StoreView.startStore( this.getContext(), deviceModel);
                return;
            }
        }

        AppLogger.logErrorf( "Switch capture source to: %s", captureSource.getDeviceName());

        // Release current captureSource.
        if ( this.captureSource != null) {
            this.captureSource.release();
            // The listener is detached after release, so late callbacks from the old source no
            // longer reach this view.
            this.captureSource.setCaptureListener(null);
            this.captureSource = null;
        }

        // Set the new captureSource.
        FrameLayout vwCameraPreview = findViewById(R.id.cacaptureactivity_camera_preview);
        // The preview container is emptied before the new source attaches its own preview.
        vwCameraPreview.removeAllViews();

        this.captureSource = captureSource;
        this.captureSource.requestedPictureSize = getRequestedPictureSize();
        this.captureSource.setContext( this.getContext() );
        this.captureSource.setCaptureListener(new CaptureSource.CaptureSourceListener() {
            @Override
            public void onFrameCaptured(final Bitmap bmp) {

                // Set by close(). Frames that arrive during teardown are dropped, with no sound
                // and no delivery.
                if (stopping)
                    return;

                boolean isShutterSoundEnabled = PreferenceStore.getInstance().readBooleanOr("isShutterSoundEnabled", true);

                // A null bitmap means the capture failed. Shutter sound and error sound both
                // depend on the same setting, which defaults to on.
                if (isShutterSoundEnabled && bmp == null) {
                    soundPool.playSound(errorSoundId);
                }

                if (isShutterSoundEnabled && bmp != null) {
                    soundPool.playSound(shutterSoundId);
                }

                ((Activity) context).runOnUiThread(() -> deliverCapturedImage(bmp));

            }

            @Override
            public void onStatusChanged(int status) {
                // Whatever the status, the source is reset to automatic white balance, focus and
                // exposure, and the stored camera mode is reset to 0.
                CACaptureView.this.captureSource.setWhiteBalance(CaptureSource.WhiteBalanceMode.AutoWhiteBalance);
                CACaptureView.this.captureSource.setFocusMode(CaptureSource.FocusMode.AutoFocus);
                CACaptureView.this.captureSource.setExposureMode(CaptureSource.ExposureMode.AutoExposure);
                PreferenceStore.getInstance().writeInt("CameraMode", 0);
                ((Activity) CACaptureView.this.getContext()).runOnUiThread(() -> onCameraInitialized());
            }

            @Override
            public void onCaptureResult(CodedException error) {
                AppLogger.logException(error);
                AppUtils.showErrorDialog(getContext(), error, "CACaptureView", 363);
            }

            private void deliverCapturedImage(Bitmap bmp) {
                // The listener is read once, so the null check and the call see the same instance.
                CaptureViewListener listener = captureListener;
                if (listener != null) {
                    listener.onImageCaptured(bmp);
                }

                // The source may have been released between the capture and this UI-thread
                // delivery.
                if (CACaptureView.this.captureSource == null)
                    return;

                if (CACaptureView.this.captureSource.getSourceType() == CaptureSource.CaptureSourceType.RemoteCamera) {
                    progressView.setVisibility(GONE);
                }

            }

            private void onCameraInitialized() {
                findViewById(R.id.cacaptureactivity_no_camera).setVisibility(GONE);

                // Send notification that the camera is ready.
                if (CACaptureView.this.captureSource != null) {

                    // Notify about the change to device.
                    BroadcastHelper.sendBroadcastWithData(
                            CACaptureView.this.getContext(),
                            "DidInitCaptureSourceNotification",
                            new Hashtable<String, Object>() {{
                                put("CAPTURESOURCE", CACaptureView.this.captureSource.getDeviceId());
                            }});
                }
            }

        });
        // devnum comes from the DEVICE entry of the selection broadcast and is 0 by default.
        this.captureSource.setCameraIndex( devnum );

        this.captureSource.attachPreview( vwCameraPreview );

        // Save this setting as the prefered one.
        PreferenceStore.getInstance().writeString("LAST_USED_CAPTURESOURCE_ID", captureSource.getDeviceId());
    }


	/**
	 * Plays the click sound when the request is made. The shutter or error sound plays later, when
	 * the frame arrives. Capabilities are refreshed just before onResume triggers the capture, so
	 * a size set with setRequestedPictureSize applies to this shot.
	 */
	public void captureImage() {

		AppLogger.logError("Capture button clicked.");

		boolean isShutterSoundEnabled = PreferenceStore.getInstance().readBooleanOr("isShutterSoundEnabled", true);

		// Check for capture source.
		if (captureSource == null || !captureSource.isReady() ) {
			AppLogger.logError("Camera is not ready to capture yet.");
			if (isShutterSoundEnabled)
				soundPool.playSound(errorSoundId);
			return;
		}

		// If the sound is on, play capture sound.
		if ( isShutterSoundEnabled )
			soundPool.playSound(captureSoundId);


        if ( captureSource.getSourceType() == CaptureSource.CaptureSourceType.RemoteCamera ) {
            // Show progress view.
            ((Activity)this.getContext()).runOnUiThread(()->showProgress());
        }

        // Set the size of the capture.
        captureSource.requestedPictureSize = getRequestedPictureSize();

        // Resume...
        captureSource.onResume();

	}


	/**
	 * This call release all the allocated resources and will destroy the view.
	 * The view will inactive after this call.
	 */
	public void close() {
		// Set first, so frames still in flight are dropped while the source is released. A failure
		// during release is logged, not thrown.
		stopping = true;
		BroadcastHelper.unregisterObserver(this,getContext());
		try {
			// Stop capture.
			stopPreview();
			captureSource = null;
			// Release the sound player and its loaded sounds.
			if (soundPool != null) {
				soundPool.release();
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}


	/**
	 * Apply the current zoom level to the camera.
	 * @param zoomFactor , the zoom factor to apply to the current zoom.
	 */
	public void applyZoom(float zoomFactor) {
		
		if (captureSource == null) return;

		// Only sources whose maximum zoom is above 1 are adjusted. The zoom is multiplicative and
		// then clamped. For example, zoom 2.0 times factor 1.5 gives 3.0, which becomes 2.5 if the
		// maximum is 2.5.
		if ( captureSource.getMaxZoom() > 1.0f ) {
			zoom *= zoomFactor;
			zoom = Math.max(captureSource.getMinZoom(), Math.min(zoom, captureSource.getMaxZoom()));
			captureSource.setZoom(zoom);
		}
		
	}

	/**
	 * Stop current capture source allocation.
	 */
	public void stopPreview() {
		// Safe to call repeatedly. Once the source is null, this does nothing.
		if ( captureSource != null ) {
			captureSource.release();
			captureSource.setCaptureListener(null);
			captureSource = null;
		}
	}

	/**
	 * Call this to start the last used camera if no camera is selected yet.
	 */
	public void startPreview() {


        // Try to select last used camera.
        if ( this.captureSource == null ) {
            // Does nothing when a source is already active.
            selectLastUsedCaptureSource();
        }
	}

	/**
	 * Perform the initialization of the view.
	 */
	public void initializeCamera() {

		// Get progress view.
		progressView = findViewById(R.id.cacaptureactivity_progress);

		// Configure camera sounds.
        soundPool = new SoundEffectPlayer(1, getContext());

		captureSoundId = soundPool.load(getContext(), R.raw.camera_click, 1);
		errorSoundId = soundPool.load(getContext(), R.raw.camera_error, 1);
		shutterSoundId = soundPool.load(getContext(), R.raw.camera_shutter, 1);

		// Register notification for switch camera devices.
		BroadcastHelper.registerObserver(this, getContext(), "DidSelectCaptureSourceNotification",new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				// Get capture source info.
				Hashtable<String,Object> data = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");
				String captureSourceId = (String)data.get("CAPTURESOURCE");
				int devnum = 0;
				if ( data.containsKey("DEVICE")) {
					devnum = (Integer)data.get("DEVICE");
				}

				CaptureSourceRegistry captureSourceRegistry = CaptureSourceRegistry.getInstance();
				CaptureSource captureSource = captureSourceRegistry.findSource(captureSourceId);

				// Switch capture source.
				CACaptureView.this.switchCaptureSource(captureSource, devnum);

			}
		});

	}

	/**
	 * Update the internal zoom value from the capture source.
	 */
	public void onTouchDown() {
		if ( captureSource != null ) {
			// Call this after the source changes its zoom, so the next applyZoom multiplies from
			// the source's actual value.
			this.zoom = captureSource.getZoomValue();
		}

	}
	
	/**
	 * Return the current requested picture size.
	 */
	private Size2 getRequestedPictureSize() {
		return this.requestedPictureSize;
	}

	private boolean hasCameraPermission() {
		// Checked on every call, because the permission can be revoked while the app runs.
		return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Show the progress view.
	 */
	private void showProgress() {
        progressView.setVisibility(VISIBLE);
	}

	private void selectCaptureSource(CaptureSource captureSource) {
		switchCaptureSource(captureSource, 0);
	}
    
	public CaptureSource getCaptureSource() {
		return this.captureSource;
	}

    /**
     * Focus the capture source at the given point.
     */
    public boolean focusAt (FocusPoint point) {
        return captureSource != null && captureSource.focusAtPoint(point);
    }

    public boolean isReady() {
	    return this.captureSource != null && this.captureSource.isReady();
    }

	// *****************************************************************************************************************
	// CaptureViewListener

	public void setCACaptureViewListener(CaptureViewListener listener) {
		this.captureListener = listener;
	}

	/**
	 * This method configure the requested image size of the capture.
	 * 
	 * @param requestedPictureSize
	 *            , the desired image size.
	 */
	public void setRequestedPictureSize(Size2 requestedPictureSize) {
		// The size is passed to the source's requestedPictureSize on the next switch and before each
		// capture.
		this.requestedPictureSize = requestedPictureSize;
	}

	/**
	 * This class receive an event when a new frame is ready by the camera.
	 */
	public interface CaptureViewListener {
		/**
		 * Fired when a new image is ready be the camera.
		 * 
		 * @param bmp
		 *            , holds the image captured by the capture device.
		 */
		void onImageCaptured(Bitmap bmp);


	}

}
