/*
 * Runs the device as a network camera: it builds a capture view, starts an HTTP request handler
 * around it, and advertises that handler on the local network by DNS-SD. onCreate creates the view
 * first, because the handler is constructed with it, and starts the server whether or not the
 * camera permission is held yet. The preview starts only once permission exists, from onResume or
 * from the permission result, and stops in onPause. The server's device name and URL are kept in
 * fields so the configuration panel can show them at any later time.
 */
package com.welvilin.remotecamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.RegistrationListener;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import app.capture.control.CaptureSourceRegistry;
import app.media.AppContextHolder;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.BroadcastHelper;
import app.media.PreferenceStore;
import remotecamera.CameraRequestHandler;
import remotecamera.CameraSettingsPanel;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	/**
	 * Filled in by startServer only after the server starts, so they stay null until a start
	 * succeeds.
	 */
	private String deviceName;
	private String serverUrl;
	private CACaptureView camera;
	private CameraRequestHandler server;
	/**
	 * Non-null while an advertisement is registered or pending; unregisterService clears it so
	 * that a repeated call does nothing.
	 */
	private RegistrationListener registrationListener;
	
	private NsdServiceInfo serviceInfo;
	
	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * gives "".
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	private boolean hasCameraPermission(){		
		return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED);
	}
	
	private void requestCameraPermission(){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
			
			// The request is made only when the system reports that no rationale needs showing; in
			// every other case this method does nothing.
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){

				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.CAMERA}, 98521);
			}
		}
	}
	
	private NsdManager nsdManager(){
		return (NsdManager)getApplicationContext().getSystemService(Context.NSD_SERVICE);
	}

	private void unregisterService(){
		if (registrationListener != null){
			nsdManager().unregisterService(registrationListener);
			registrationListener = null;
		}
	}

	private void registerService(int port){
		
		
		// These callbacks only log. Registration happens asynchronously, so a failure never
		// reaches startServer.
		registrationListener = new RegistrationListener() {
			
			@Override
			public void onUnregistrationFailed(NsdServiceInfo arg0, int arg1) {
				AppLogger.logError("Service unregistration failed");
			
			}
			
			@Override
			public void onServiceUnregistered(NsdServiceInfo arg0) {
				AppLogger.logError("Unregistered service");
					
			}
			
			@Override
			public void onServiceRegistered(NsdServiceInfo arg0) {
	
				// NSD may rename the service to resolve a name conflict on the network, so the
				// name logged here can differ from getDeviceName().
				AppLogger.logError("Registered service. Actual name used: " + arg0.getServiceName());
				
			}
			
			@Override
			public void onRegistrationFailed(NsdServiceInfo arg0, int arg1) {
				AppLogger.logError("Failed to register service");
				
			}
		};
		
		serviceInfo = new NsdServiceInfo();
		serviceInfo.setServiceName(getDeviceName());
		serviceInfo.setServiceType("_WELVILIN_REMOTE_CAMERA._tcp.");
		serviceInfo.setPort(port);
		
		// The advertised port is the same one the server was started on.
		nsdManager().registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
	}
	
	// The capture view exists from the start, so the server always has it; the camera itself starts
	// once the permission is there.
	private void createCamera(){
		camera = new CACaptureView(this, null);
		camera.initializeCamera();
		// The studio's source choices are another app's: this view switches at its server's request.
		BroadcastHelper.unregisterObserver(camera, this);
		FrameLayout preview = findViewById(R.id.cacaptureactivity_camera_preview);
		preview.addView(camera);
	}

	private void startCamera(){
		// The registry also lists remote cameras, this one among them: serve the device's own camera.
		for (CaptureSource source : CaptureSourceRegistry.getInstance().getSources()){
			if (source.getSourceType() == CaptureSource.CaptureSourceType.LocalCamera){
				PreferenceStore.getInstance().writeString("LAST_USED_CAPTURESOURCE_ID", source.getDeviceId());
				break;
			}
		}
		camera.startPreview();
	}
	
	private void startServer(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Port checks, traced: "8080" stays 8080, "abc" fails to parse and keeps 2222, and "0" or
		// "70000" falls outside the allowed range and becomes 2222.
		String portString = pref.getString("remotecamera_port", "2222");
		int port = 2222;
		try{
			port = Integer.valueOf(portString);
		}catch(NumberFormatException e){
		}
		if (port <= 0){
			port = 2222;
		}
		if (port >= 65535){
			port = 2222;
		}
		
		// The checked port is written back, so an invalid stored value is replaced by the one
		// actually used.
		SharedPreferences.Editor edt = pref.edit();
		edt.putString("remotecamera_port", Integer.toString(port));
		edt.commit();
		
		//IP address
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		String ipString = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		
		// Listens on the address it shows ("0.0.0.0", every interface, when there is none).
		AppLogger.logErrorf("Start remote service on port: %d", port);
		server = new CameraRequestHandler(camera, this, ipString, port);
		try {
			server.start();
		} catch (IOException e) {
			AppLogger.logError("The server could not start.");
			// On failure the advertisement is withdrawn and the method returns early, so
			// deviceName and serverUrl keep their previous values and the panel is not opened.
			AppUtils.showErrorDialog(this, e, "RemoteCamera", 86);
			unregisterService();
			return;
		}
		AppLogger.logError("Web server initialized.");
		
		//Advertise local network service
		unregisterService();
		registerService(port);
		
		String url = String.format(Locale.US, "http://%s:%d", ipString, port);
		
		deviceName = getDeviceName();
		serverUrl = url;
	
		showConfiguration();	
	}
	
	public String getDeviceName() {
		
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // The check is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
	    // and with model "X1" it also gives "Acme X1".
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		// Provide application context.
		AppContextHolder.getInstance().setContext(this.getApplicationContext());

		//Check camera permissions; onResume starts the camera once it is granted.
		createCamera();
		if (!hasCameraPermission()){
			requestCameraPermission();
		}
		
		// The server is started even when permission is still pending; the camera it holds simply
		// has no preview until onResume or the permission result starts it.
		startServer();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Show config
		Button btnConfig = findViewById(R.id.btn_open_config);

		btnConfig.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfiguration();
			}
		});
	}
	
	/**
	 * Each call builds a new ConfigurationView inside the layout and hides the open button;
	 * closing the view shows the button again. It shows whatever deviceName and serverUrl the last
	 * successful startServer stored.
	 */
	public void showConfiguration(){
	
		final Button btnConfig = findViewById(R.id.btn_open_config);
		btnConfig.setVisibility(View.GONE);
		
		LinearLayout configLayout = findViewById(R.id.caframeeditor_configurationview);
		ConfigurationView configView = new ConfigurationView(this, null, configLayout);
		CameraSettingsPanel info = new CameraSettingsPanel(this, null);
		info.deviceName = deviceName;
		info.deviceUrl = serverUrl;
		configView.setConfigurationContentView(info);
		configView.setConfigurationViewListener(new ConfigurationView.ConfigurationViewListener() {
			
			@Override
			public void onClosed() {
				btnConfig.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		camera.stopPreview();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate as well, so this is where the first preview starts when permission
		// was already granted.
		if (hasCameraPermission()){
			startCamera();
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the preview, server and advertisement before the activity is torn down.
		camera.close();
		// The server stays null only if onActivityResult cleared it and did not create a new one.
		if (server != null){
			server.stop();
		}
		unregisterService();
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case 98521: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	startCamera();
	            }
	        }
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		AppLogger.logError("Back on remote camera with code: "+requestCode);
		// For request code 2587 the server is stopped and rebuilt, which re-reads the stored port
		// and re-advertises the service under that port.
		if (requestCode == 2587){
			server.stop();
			server = null;
			startServer();
		}
	}
}
