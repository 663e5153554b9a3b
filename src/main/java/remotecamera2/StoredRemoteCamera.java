package remotecamera2;

import app.media.Localizer;
import app.media.PreferenceStore;

/**
 * Remote camera device that remembers the last remote camera.
 */
public class StoredRemoteCamera extends RemoteCameraDevice
{
    public StoredRemoteCamera()
    {
        // Use the stored address or the default one.
        if (cameraUrl == null)
        {
            String addr = PreferenceStore.getInstance().readStringOrNull("REMOTECAMERA_IP");
            if (addr == null)
            {
                addr = "192.168.0.1";
            }

            cameraUrl = String.format("http://%s", addr);
        }
    }

    /**
     * Save the address and restart the camera.
     */
    private void saveAddress(String address)
    {
        PreferenceStore.getInstance().writeString("REMOTECAMERA_IP", address);

        cameraUrl = String.format("http://%s", address);

        // Stops first so that restartCamera sends switchcamera to the new URL.
        release();
        restartCamera();
    }

    public void editAddress()
    {
        // Ask the user for the address of the remote camera.
        RemoteAddressDialog dialog = new RemoteAddressDialog();

        String addr = PreferenceStore.getInstance().readStringOrNull("REMOTECAMERA_IP");
        if (addr == null)
        {
            addr = "192.168.0.1";
        }
        dialog.address = addr;
        dialog.showAddressDialog(context);

        // Set after showing the dialog, which works because the listener is only called when OK is
        // pressed.
        dialog.setListener(this::saveAddress);
    }

    /**
     * Return the name of the remote camera.
     *
     * @return The name of the remote camera.
     */
    @Override
    public String getDeviceName(){
        return Localizer.translate("Remote Camera");
    }

    /**
     * Get the device model that identifies this device.
     *
     * @return The device model.
     */
    @Override
    public String getDeviceModel() {
        return "stopmotion_remotecamera";
    }

    /**
     * Get the device there is identified by this preview value.
     *
     * @return The device id.
     */
    @Override
    public String getDeviceId() {
        // A fixed id, so the stored camera keeps one identity whatever address it points to.
        return "0cfba8a5-dbf8-492d-b2d5-86e8bf183546";
    }
}
