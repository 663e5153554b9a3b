/*
 * Turns text keys into display text from one static table, and keys without an entry fall back to
 * themselves. The table is filled when the class loads and can be refilled by calling
 * loadTranslations again. translate is the single lookup; the alias methods, the sequence variant,
 * the view walker and the preference helper all go through it. Every result has the Objective-C
 * placeholder rewritten, so it can be passed straight to String.format.
 */
package app.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates the app's texts. A key without an entry is its own (English) text. The Objective-C
 * placeholder {@code %@} of format keys becomes Java's {@code %s}. The table holds only entries
 * whose key is not the text itself.
 */
public final class Localizer {

    public static Context appContext;

    /**
     * Guarded by the Localizer class monitor. loadTranslations is a static synchronized method and
     * translate locks Localizer.class, so both use the same lock and a lookup never sees a
     * half-filled table.
     */
    private static final Map<String, String> TABLE = new HashMap<>();

    static {
        // Runs when the class loads, so translate works before anyone calls loadTranslations.
        loadTranslations();
    }

    private Localizer() {
    }

    /** Fills the table (English). Safe to call more than once. */
    public static synchronized void loadTranslations() {
        // Clearing first means a repeated call starts from an empty table, so no entries are left
        // over from the previous fill.
        TABLE.clear();
        TABLE.put("infocenter_help_url_android", "https://helpdesk.studio.example/help/en-us/android/");
        TABLE.put("infocenter_feedback_mail_subject", "Studio Feedback");
        TABLE.put("infocenter_feedback_mail_body", "Please describe your question or problem here:");
        TABLE.put("infocenter_feedback_mail_do_not_delete", "Please do not delete the following information");
        TABLE.put("welcome_continue", "Continue");
        TABLE.put("store_title_featurepack", "Feature Pack");
        TABLE.put("store_title_4kuhdtv", "4K Ultra HD");
        TABLE.put("store_title_moviethemes", "Movie Themes");
        TABLE.put("store_title_greenscreen", "Green Screen");
        TABLE.put("store_title_soundfx", "Sound Effects");
        TABLE.put("store_title_rotoscoping", "Rotoscoping");
        TABLE.put("store_title_import", "Import");
        TABLE.put("store_title_paint", "Paint");
        TABLE.put("store_title_remotecamera", "Remote Camera");
        TABLE.put("store_title_movieeffects", "Movie Effects");
        TABLE.put("store_info_featurepack", "Get the Feature Pack and unlock all features.");
        TABLE.put("share_upload_description_placeholder", "Made with the studio");
        TABLE.put("audioreorder_microphone_access_help",
                "The app needs access to your microphone to record audio. You can allow it in the app settings.");
        // Format entries keep %@ here; translate turns it into %s, so
        // String.format(translate("remotecamera_welcome"), name) fills in the name.
        TABLE.put("remotecamera_welcome", "This device is now a remote camera named %@.");
        TABLE.put("remotecamera_configuration", "Connect to %@ from the studio.");
        TABLE.put("Music_Library", "Music Library");
        TABLE.put("play_as_loop_enabled", "The movie plays in a loop.");
        TABLE.put("play_as_loop_disabled", "The movie plays once.");
        TABLE.put("play_lastframesonly_enabled", "Only the last frames are played.");
        TABLE.put("play_lastframesonly_disabled", "All frames are played.");
        TABLE.put("play_with_live_enabled", "The live camera picture is played after the frames.");
        TABLE.put("play_with_live_disabled", "The live camera picture is not played.");
        TABLE.put("play_to_black_enabled", "The movie ends on a black frame.");
        TABLE.put("play_to_black_disabled", "The movie ends on its last frame.");
        // Each topic adds two keys. For example, "sound" adds help_info_title_sound and
        // help_info_sound.
        help("timeline", "Timeline", "Scroll the timeline to move through your frames and tap a frame to select it.");
        help("onion", "Onion Skin", "The onion skin shows the last frames over the camera picture, so you can line up the next move.");
        help("media", "Add Media", "Add pictures and videos from your device as frames.");
        help("speed", "Movie Speed", "Set the frames per second to play the movie faster or slower.");
        help("hold", "Hold Frames", "Hold a frame to show it longer without taking more pictures.");
        help("sound", "Sound", "Add music, sound effects or your own voice to the movie.");
        help("paint", "Paint", "Paint on a frame to draw, write or erase details.");
        help("select", "Select Frames", "Select a range of frames to copy, move or delete them together.");
        help("themes", "Themes", "Pick a theme to give the movie its titles, credits and music.");
        help("effects", "Effects", "Apply a filter to the whole movie to change its look.");
        help("greenscreen", "Green Screen", "Green screen replaces a green or blue backdrop with a picture of your choice.");
        help("face", "Faces", "Give your figures eyes and a mouth to make them talk.");
        help("remote", "Remote Camera", "Use a second device as the camera and take pictures over Wi-Fi.");
        help("timelapse", "Time-Lapse", "With the timer set, a picture is taken each time it runs out, until you tap capture again.");
        help("rotoscoping", "Rotoscoping", "Import a video and draw over its frames one by one.");
        help("guides", "Guides", "Add guides such as a grid or a path to plan the motion.");
        help("keypad", "Keyboard", "Use a keyboard or a remote to take pictures, play and step through frames.");
        TABLE.put("help_info_first_steps_1", "Tap New Movie to start a project.");
        TABLE.put("help_info_first_steps_2", "Set your device on a stand so the camera does not move.");
        TABLE.put("help_info_first_steps_3", "Tap the capture button to take a picture.");
        TABLE.put("help_info_first_steps_4", "Move your figure a little, then take the next picture.");
        TABLE.put("help_info_first_steps_5", "The onion skin shows the last picture, so each move stays small.");
        TABLE.put("help_info_first_steps_6", "Tap Play to watch your movie.");
        TABLE.put("help_info_first_steps_7", "Add titles, music and effects in the editor.");
        TABLE.put("help_info_first_steps_8", "Share your movie when it is done.");
    }

    /** A help topic's card title and the sentence its help overlay shows. */
    private static void help(String topic, String title, String text) {
        // Title key and text key share the topic suffix, so a help card can derive both keys from
        // one topic name.
        TABLE.put("help_info_title_" + topic, title);
        TABLE.put("help_info_" + topic, text);
    }

    /** The text of key; the key itself where there is no entry; {@code %@} becomes {@code %s}. */
    public static String translate(String key) {
        // A null key gives null rather than throwing.
        if (key == null) return null;
        String text;
        // Holds the lock only for the map read; the fallback and the placeholder rewrite run
        // outside it.
        synchronized (Localizer.class) {
            text = TABLE.get(key);
        }
        // The fallback key also gets the %@ rewrite, so an untranslated "Save %@" comes back as
        // "Save %s".
        if (text == null) text = key;
        return text.replace("%@", "%s");
    }

    /**
     * Same as translate.
     */
    public static String lookup(String key) { return translate(key); }
    public static String localize(String key) { return translate(key); }
    public static String translateMessage(String key) { return translate(key); }

    public static CharSequence translateSequence(CharSequence text) {
        // Only the plain string is looked up and returned, so any spans on a styled text are
        // dropped.
        return text == null ? null : translate(text.toString());
    }

    /** Translates the text of every TextView (Buttons included) under root. */
    public static void localizeViews(ViewGroup root) {
        if (root == null) return;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                CharSequence text = tv.getText();
                if (text != null && text.length() > 0) tv.setText(translateSequence(text));
                CharSequence hint = tv.getHint();
                if (hint != null && hint.length() > 0) tv.setHint(translateSequence(hint));
            } else if (child instanceof ViewGroup) {
                localizeViews((ViewGroup) child);
            }
        }
    }

    /**
     * Same as localizeViews.
     */
    public static void translateViews(ViewGroup root) { localizeViews(root); }

    /** Translates a preference's title and summary. */
    public static void localizePreference(Preference preference) {
        // A null preference is ignored. A null title or summary is left unset rather than
        // replaced.
        if (preference == null) return;
        if (preference.getTitle() != null) preference.setTitle(translateSequence(preference.getTitle()));
        if (preference.getSummary() != null) preference.setSummary(translateSequence(preference.getSummary()));
    }
}
