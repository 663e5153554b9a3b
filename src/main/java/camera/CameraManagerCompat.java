/*
 * Adapts the platform camera manager held by CameraManagerWrapper. Access errors are converted
 * into CameraException, and one specific runtime failure is rethrown as CameraException with code
 * 10001. Every other runtime exception is rethrown as it was, and availability callbacks go
 * straight to the platform manager.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.concurrent.Executor;

class CameraManagerCompat extends CameraManagerWrapper {

	/**
	 * Constructs a new {@code CameraManagerCompat} instance.
	 *
	 * @param context The context to use.
	 */
	CameraManagerCompat(Context context)
	{
		super(context, null);
	}

	/**
	 * @param context The context to use.
	 * @return The constructed {@code CameraManagerCompat} instance.
	 */
	static CameraManagerCompat create(Context context) {
		return new CameraManagerCompat(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void openCamera(String cameraId, Executor executor, final CameraDevice.StateCallback callback)
			throws CameraException {
		try {
			manager.openCamera(cameraId, executor, callback);
		} catch (CameraAccessException e) {
			throw CameraException.wrap(e);
		} catch (IllegalArgumentException | SecurityException e) {
			throw e;
		} catch (RuntimeException e) {
			if (isShutterSoundIssue(e)) {
				// wrapError always throws, so the throw below runs only when the check fails.
				wrapError(e);
			}
			throw e;
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraException {
		try {
			// Calls the wrapper's implementation and applies the same shutter-sound check to any
			// runtime failure.
			return super.getCameraCharacteristics(cameraId);
		} catch (RuntimeException e) {
			if (isShutterSoundIssue(e)) {
				wrapError(e);
			}
			throw e;
		}
	}

	// On API 28 a plain RuntimeException thrown from _enableShutterSound is reported as a camera error.
	private boolean isShutterSoundIssue(final Throwable e) {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isShutterSoundError(e);
	}
	private static boolean isShutterSoundError(final Throwable e) {
		// Requires an exact class match, so subclasses such as IllegalStateException are not
		// counted.
		if (e.getClass().equals(RuntimeException.class)) {
			final StackTraceElement[] stackTrace = e.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				// Only the top stack frame is checked, so the exception must have been thrown
				// inside that method itself.
				return "_enableShutterSound".equals(stackTrace[0].getMethodName());
			}
		}
		return false;
	}
	private void wrapError(final Throwable e) throws  CameraException{
		throw new CameraException(10001, e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerAvailabilityCallback(final Executor executor,
											 final CameraManager.AvailabilityCallback callback) {
		manager.registerAvailabilityCallback(executor, callback);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterAvailabilityCallback(final CameraManager.AvailabilityCallback callback) {

		manager.unregisterAvailabilityCallback(callback);
	}
}
