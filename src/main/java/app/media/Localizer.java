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

    private static final Map<String, String> TABLE = new HashMap<>();

    static {
        loadTranslations();
    }

    private Localizer() {
    }

    /** Fills the table (English). Safe to call more than once. */
    public static synchronized void loadTranslations() {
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
        TABLE.put("store_info_featurepack", "Get the Feature Pack and unlock all features.");
        TABLE.put("share_upload_description_placeholder", "Made with the studio");
        TABLE.put("audioreorder_microphone_access_help",
                "The app needs access to your microphone to record audio. You can allow it in the app settings.");
        TABLE.put("remotecamera_welcome", "This device is now a remote camera named %@.");
        TABLE.put("remotecamera_configuration", "Connect to %@ from the studio.");
    }

    /** The text of key; the key itself where there is no entry; {@code %@} becomes {@code %s}. */
    public static String translate(String key) {
        if (key == null) return null;
        String text;
        synchronized (Localizer.class) {
            text = TABLE.get(key);
        }
        if (text == null) text = key;
        return text.replace("%@", "%s");
    }

    public static String lookup(String key) { return translate(key); }
    public static String localize(String key) { return translate(key); }
    public static String translateMessage(String key) { return translate(key); }

    public static CharSequence translateSequence(CharSequence text) {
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

    public static void translateViews(ViewGroup root) { localizeViews(root); }

    /** Translates a preference's title and summary. */
    public static void localizePreference(Preference preference) {
        if (preference == null) return;
        if (preference.getTitle() != null) preference.setTitle(translateSequence(preference.getTitle()));
        if (preference.getSummary() != null) preference.setSummary(translateSequence(preference.getSummary()));
    }
}
