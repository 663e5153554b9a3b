/*
 * Finds remote cameras on the local network through Android network service discovery and passes
 * each one to the inherited listener as a RemoteCameraDevice. start stops any earlier search,
 * builds a fresh discovery listener and browses for the DNS-SD service type. Each found service is
 * resolved, and its resolved host and port become the device URL. The discoveryListener field is
 * shared by start, stopDiscovery and the failure callbacks, and holds the listener of the running
 * search or null.
 */
package remotecamera2;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.capture.control.CaptureSourceFinder;
import app.media.AppContextHolder;
import app.media.AppLogger;

import java.net.InetAddress;
import java.util.Locale;

/**
 *  Search for remote cameras.
 */
public class RemoteCameraDiscovery extends CaptureSourceFinder
{
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;

    public RemoteCameraDiscovery()
    {
        super();
        nsdManager = (NsdManager) AppContextHolder.getInstance().getContext().getSystemService(Context.NSD_SERVICE);
    }

    private void stopDiscovery()
    {
        if (discoveryListener != null) {
            try {
                // Any exception here is only logged, and the field is cleared either way, so a
                // later start can register a new listener.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            discoveryListener = null;
        }
    }

    @Override
    public void start()
    {
        // Stopping first keeps at most one search running; otherwise the old listener would be
        // overwritten and its search could no longer be stopped.
        stopDiscovery();
        createDiscoveryListener();
        nsdManager.discoverServices("_WELVILIN_REMOTE_CAMERA._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void createDiscoveryListener()
    {
        discoveryListener = new NsdManager.DiscoveryListener() {

            // Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                AppLogger.logError("Discovery Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service)
            {
                AppLogger.logError("Discovery Service discovery success" + service);

                // A found service carries no host or port yet, so it is resolved asynchronously,
                // and only onServiceResolved creates a device.
                nsdManager.resolveService(service, new NsdManager.ResolveListener()
                {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        // Called when the resolve fails. Use the error code to debug.
                        AppLogger.logError("Discovery Resolve failed" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        AppLogger.logError("Discovery Resolve Succeeded. " + serviceInfo);

                        // Create the remote camera source.
                        if (listener != null)
                        {
                            // Create URI data.
                            InetAddress address = serviceInfo.getHost();
                            String url = String.format(Locale.US, "http://%s:%d", address.getHostAddress(), serviceInfo.getPort());

                            // Create the device instance.
                            RemoteCameraDevice remoteCamera = new RemoteCameraDevice(url, serviceInfo.getServiceName());
                            listener.onSourceFound(remoteCamera);
                        }
                    }
                });
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                AppLogger.logError("Discovery failed: Error code:" + errorCode);
                // The identity check stops a late failure from an older listener from clearing a
                // listener that a newer start has already set.
                if (discoveryListener == this) discoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                AppLogger.logError("Discovery failed: Error code:" + errorCode);
                if (discoveryListener == this) discoveryListener = null;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                AppLogger.logError("Discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                AppLogger.logError("Discovery service lost: " + serviceInfo);
            }
        };
    }
}
