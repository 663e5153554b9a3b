/*
 * Sets up the app's shared singletons when the process starts. onCreate first wipes saved state if
 * a reset was flagged. It then hands the application context to the media, analytics, preference,
 * undo and store helpers in initializeLibraries. Last, it clears the media caches and initializes
 * the library manager.
 */
package com.welvilin.stopmotionstudio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import analytics.AnalyticsTracker;

import app.media.AppContextHolder;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.UndoManager;

import com.welvilin.stopmotionstudio.store.StoreManager;

import stopmotion.project.LibraryManager;

public class MainApplication extends Application {
	
	protected void initializeLibraries() {
        
        // Initialize application context.
        AppContextHolder.getInstance().setContext(this.getApplicationContext());
        
		// Set the context for MediaFileManager.
		MediaFileManager.getInstance().setContext(getApplicationContext());

        // Initialize device information.
        DeviceInfo.init(getApplicationContext());

		// Initialize localizer.
		Localizer.appContext = getApplicationContext();
		// appContext is assigned on the line above, before the translations are loaded.
		Localizer.loadTranslations();

		// Configure the analytics tracker singleton.
		AnalyticsTracker.getInstance().configure(getApplicationContext(), "3");

		// Initialize preferencestore
		PreferenceStore.getInstance().setContext(getApplicationContext());

        // Initialize UndoManager.
        UndoManager.getInstance().setContext(getApplicationContext());
	    
        // Initialize the store Manager.
        StoreManager.getInstance().init(getApplicationContext());
	}
	
	@Override
    public void onCreate() {

        // PreferenceStore needs its context first because the reset flag is read from it.
        // initializeLibraries sets the context again later.
        PreferenceStore.getInstance().setContext(getApplicationContext());
        if ( PreferenceStore.getInstance().readBoolean("isResetSettings") ) {
            // MediaFileManager gets its context ahead of initializeLibraries because
            // deleteRecursively runs here, before that call.
            MediaFileManager.getInstance().setContext(getApplicationContext());
            File assetsDir = this.getDir("assets", Context.MODE_PRIVATE);
            MediaFileManager.getInstance().deleteRecursively(assetsDir);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();
        }

		// Runs after the reset branch, so the helpers start from the wiped directory and
		// preferences. clearCaches and LibraryManager.initialize come afterwards, once
		// MediaFileManager has a context.
		initializeLibraries();

        // Clear the file manager caches.
        MediaFileManager.getInstance().clearCaches();

        // Initialize the library manager.
        LibraryManager.initialize();

		super.onCreate();
	}
	
}
