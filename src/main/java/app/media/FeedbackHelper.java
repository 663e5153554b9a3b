/*
 * Builds support messages and help-page links that carry a diagnostic text about the app and the
 * device. buildFeedbackBody assembles that text from translated strings, the package name and
 * version, any product ids from the store singleton, and device data. sendFeedbackEmail puts the
 * text into an email draft, while openHelpPage encodes it into the query string of a help URL
 * opened in a viewer. The remaining public methods only forward to these two entry points.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.welvilin.stopmotionstudio.store.StoreManager;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class FeedbackHelper {

    /**
     * Gathers the diagnostic text; a missing package entry leaves the version out, and any failure
     * while reading product ids, including a null list, is logged and only drops that part, so the
     * method still returns the device lines.
     */
    private String buildFeedbackBody(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(Localizer.translate("infocenter_feedback_mail_body"));
        builder.append("\n\r\n\r");
        builder.append("\n\r\n\r");
        builder.append("------ ").append(Localizer.translate("infocenter_feedback_mail_do_not_delete")).append("------ ");
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            AppLogger.logException(ex);
        }

        builder.append("\n");
        builder.append("\nApplication Name: ").append(context.getPackageName());

        if (pInfo != null) {
            builder.append(" ").append(pInfo.versionName);
        }

        List<String> products = null;
        try {
            // Product ids are appended only when at least one exists; the list's own toString
            // gives a bracketed, comma-separated line.
            products = StoreManager.getInstance().getProductIds();

            if (products.size() > 0) {
                builder.append("\n");
                builder.append(products);
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

        // The screen size and device name come from DeviceInfo; the API level is the numeric
        // SDK_INT of the running system.
        Size2 display = DeviceInfo.getScreenSize();
        builder.append("\n");
        builder.append("\nDEVICE: " + DeviceInfo.getDeviceName());
        builder.append("\nMANUFACTURER: " + Build.MANUFACTURER);
        builder.append("\nDISPLAY: " + display.getWidth() + "x" + display.getHeight());
        builder.append("\nAPI: " + Build.VERSION.SDK_INT);
        return builder.toString();
    }

    public void sendFeedbackEmail(Context context) {
        String subject = Localizer.translate("infocenter_feedback_mail_subject");
        String body = buildFeedbackBody(context);

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail links,
        // while recipient, subject and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Nothing here catches a failure to start the activity, unlike openHelpPage, so such an
        // exception reaches the caller.
        context.startActivity(Intent.createChooser(emailIntent, Localizer.lookup("Feedback")));
    }

    public void openHelpPage(Context context, String anchor) {
        try {
            // A null anchor becomes empty, so the base help URL is opened without a page suffix.
            if (anchor == null) {
                anchor = "";
            }
            // One known key is mapped to a page file, so that anchor opens the base URL followed
            // by "using-the-remote-camera-app.html".
            if (anchor.equals("remote_camera_help_link")) {
                anchor = "using-the-remote-camera-app.html";
            }
            final String subject = Localizer.translate("infocenter_feedback_mail_subject");
            // The body is encoded once by URLEncoder below. So
            // "a b" reaches the URL as "a+b".
            final String body = buildFeedbackBody(context);
            final String baseUrl = Localizer.translate("infocenter_help_url_android");
            String targetUrl = String.format(Locale.US, "%s%s", baseUrl, anchor);
            // Produces base+anchor, then "?email=" with the encoded body and "&subject=" with the
            // encoded subject; any exception, from encoding to starting the viewer, is only
            // logged.
            String url = String.format("%s?email=%s&subject=%s", targetUrl, URLEncoder.encode(body, "utf-8"), URLEncoder.encode(subject, "utf-8"));
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * openManual and openDefaultHelp both end here with a null anchor, and openHelpLink and
     * sendFeedback pass straight through, so each of these wrappers shares its target's behaviour.
     */
    public void openDefaultHelp(Context context) {
        openHelpPage(context, null);
    }

    public void openManual(Context context) {
        openDefaultHelp(context);
    }

    public void openHelpLink(Context context, String anchor) {
        openHelpPage(context, anchor);
    }

    public void sendFeedback(Context context) {
        sendFeedbackEmail(context);
    }

}
