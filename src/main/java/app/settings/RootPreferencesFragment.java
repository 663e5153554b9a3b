/*
 * Builds the top-level settings screen from settings_root. Each entry is looked up by key,
 * localized, and wired to a handler that launches another settings activity, an external view, a
 * share chooser or a reset dialog. The library entry shows the library path as its summary, and
 * the about entry shows the installed version name. Purchase and activation get click handlers
 * only when the store reports support; otherwise their category is removed. Every handler returns
 * true to mark the click consumed.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.settings.CAAboutActivity;
import com.welvilin.stopmotionstudio.settings.CAAcknowledgementsActivity;
import com.welvilin.stopmotionstudio.settings.CAActivateActivity;
import com.welvilin.stopmotionstudio.settings.CAAppSettingsActivity;
import com.welvilin.stopmotionstudio.settings.CAPreferencesActivity;
import com.welvilin.stopmotionstudio.settings.CASettingsHelpActivity;
import com.welvilin.stopmotionstudio.store.StoreManager;

import dialog.AlertDialogBuilder;

import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import stopmotion.project.LibraryManager;

/**
 * This is the top-level settings panel fragment, for the root settings panel.
 */

public class RootPreferencesFragment
        extends PreferenceFragmentCompat
{
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment_view = super.onCreateView(inflater, container, savedInstanceState);
        // The view built by super.onCreateView gets a white background before it is returned;
        // getColor(int) is the resource call without a theme argument.
        fragment_view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return fragment_view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // The XML must be loaded first, because every findPreference(key) lookup below relies on that key
            // existing in it.
            setPreferencesFromResource(R.xml.settings_root, rootKey);

            // One variable is reused for every lookup, so each listener attaches to whatever p
            // holds at that moment, and the order of reassignments matters.
            Preference p;

            // library
            p = findPreference("settings_library_category");
            Localizer.localizePreference(p);
            p = findPreference("settings_open_library");
            Localizer.localizePreference(p);
            // The same path string is parsed as a Uri later, in openLibrary.
            p.setSummary(LibraryManager.getInstance().getLibraryPath());
            // Each lambda forwards to a named private method and passes that method's boolean back
            // as the listener result.
            p.setOnPreferenceClickListener((preference) ->{return openLibrary(preference);});

            // application settings
            p = findPreference("settings_settings_category");
            Localizer.localizePreference(p);
            p = findPreference("settings_settings");
            Localizer.localizePreference(p);
            p.setOnPreferenceClickListener((preference) ->{return openAppSettings(preference);});
            p = findPreference("settings_preferences");
            Localizer.localizePreference(p);
            p.setOnPreferenceClickListener((preference) ->{return openPreferences(preference);});

            // about
            p = findPreference("settings_about_category");
            Localizer.localizePreference(p);
            // The summary starts empty and gets a leading space plus versionName only when the
            // package lookup succeeds.
            StringBuffer title = new StringBuffer();

            PackageInfo pInfo = null;
            try {
                // Flags 0 request only basic package info, which already includes versionName.
                pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is logged and pInfo stays null, so the about summary is left
                // empty instead of failing the screen.
                AppLogger.logException(e);
            }
            if (pInfo != null) {
                title.append(" ");
                title.append(pInfo.versionName);
            }
            p = findPreference("settings_about");
            p.setSummary(title);
            // Unlike its neighbours, the about entry gets its title through Localizer.translate
            // directly.
            p.setTitle(Localizer.translate("About"));
            p.setOnPreferenceClickListener((preference) ->{return openAbout(preference);});
            p = findPreference("settings_acknowledgements");
            Localizer.localizePreference(p);
            p.setOnPreferenceClickListener((preference) ->{return openAcknowledgements(preference);});
            p = findPreference("settings_help");
            p.setOnPreferenceClickListener((preference) ->{return openHelp(preference);});
            p =findPreference("settings_privacy_policy");
            Localizer.localizePreference(p);

            p = findPreference("settings_share");
            Localizer.localizePreference(p);
            p.setOnPreferenceClickListener((preference) ->{return onShareClicked(preference);});

            // Purchase + Activation
            p = findPreference("settings_purchase_category");
            Localizer.localizePreference(p);

            p = findPreference("settings_purchase");
            Localizer.localizePreference(p);

            p = findPreference("settings_activation");
            Localizer.localizePreference(p);

            // Click handlers are attached only when the store reports support. Otherwise the
            // purchase category itself is removed from the screen and its entries get no handlers.
            if(StoreManager.getInstance().isSupported()){
                // The entries are fetched again because p was last reassigned to the activation
                // entry.
                p = findPreference("settings_purchase");
                p.setOnPreferenceClickListener((preference) ->{return openPurchase(preference);});
                p = findPreference("settings_activation");
                p.setOnPreferenceClickListener((preference) -> {return openActivation(preference);});
            } else{
                getPreferenceScreen().removePreference(findPreference("settings_purchase_category"));
            }

            // reset
            p = findPreference("settings_reset_category");
            Localizer.localizePreference(p);
            p = findPreference("settings_reset");
            Localizer.localizePreference(p);
            p.setOnPreferenceClickListener((preference) ->{return onResetClicked(preference);});
    }

    private boolean onShareClicked(Preference preference) {
        shareApp();
        return true;
    }

    private boolean onResetClicked(Preference preference) {
        showResetDialog();
        return true;
    }

    private boolean openPurchase(Preference preference) {
        // Opens the purchase help page in whichever app handles ACTION_VIEW for that web address.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://helpdesk.studio.example/help/en-us/4/15"));
        startActivity(i);
        return true;
    }

    private boolean openActivation(Preference preference) {
        // Explicit intents like this one start one of the app's own settings activities, using the
        // hosting activity as context.
        Intent i = new Intent(getActivity(), CAActivateActivity.class);
        startActivity(i);
        return true;
    }

    private boolean openLibrary(Preference preference) {
        // The library path is passed as a Uri with the "resource/folder" type and wrapped in a
        // chooser titled Library, so the user picks which app browses it.
        Uri selectedUri = Uri.parse(LibraryManager.getInstance().getLibraryPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri,"resource/folder");
        startActivity(Intent.createChooser(intent, Localizer.lookup("Library")));
        return true;
    }

    private boolean openAppSettings(Preference preference) {
        Intent i = new Intent(getActivity(), CAAppSettingsActivity.class);
        startActivity(i);
        return true;
    }

    private boolean openPreferences(Preference preference) {
        Intent i = new Intent(getActivity(), CAPreferencesActivity.class);
        startActivity(i);
        return true;
    }

    private boolean openAbout(Preference preference) {
        Intent i = new Intent(getActivity(), CAAboutActivity.class);
        startActivity(i);
        return true;
    }

    private boolean openAcknowledgements(Preference preference) {
        Intent i = new Intent(getActivity(), CAAcknowledgementsActivity.class);
        startActivity(i);
        return true;
    }

    private boolean openHelp(Preference preference) {
        Intent i = new Intent(getActivity(), CASettingsHelpActivity.class);
        startActivity(i);
        return true;
    }

    private void shareApp(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The share text is localized through Localizer.lookup before it is attached as plain
        // text.
        shareIntent.putExtra(Intent.EXTRA_TEXT,Localizer.lookup("Hi, I'm using Stop Motion Studio, an amazing app to create terrific stop-action movies. Let's make a movie! Download now: https://www.stopmotionstudio.com/index.html#buy"));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, null)); // null = default dialog title
    }

    private void showResetDialog(){
        // Nothing is reset until the positive button is pressed; the negative button runs
        // cancelReset instead.
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());

        builder.setMessage(Localizer.lookup("Reset all settings to defaults."));
        builder.setTitle(Localizer.lookup("Reset All Settings"));
        // Add the buttons
        builder.setPositiveButton(Localizer.lookup("Reset"), (dialog, id) -> {
           resetAllSettings(dialog,id);
        });
        builder.setNegativeButton(Localizer.lookup("Cancel"), (dialog, id) -> {
            cancelReset(dialog,id);
        });

        // The outcome reaches this class through the button callbacks, not through
        // onActivityResult.
        builder.show();
    }

    /**
     * Clears the media caches and shared files through MediaFileManager, then clears the
     * PreferenceStore singleton that these settings fragments read their values from.
     */
    private static void resetAllSettings(DialogInterface dialogInterface, int id){
        MediaFileManager.getInstance().clearCaches();
        MediaFileManager.getInstance().clearSharedFiles();
        PreferenceStore.getInstance().clear();
    }

    private static void cancelReset(DialogInterface dialogInterface, int id){

    }
}
