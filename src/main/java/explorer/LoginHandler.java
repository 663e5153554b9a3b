package explorer;

import android.net.Uri;

import app.media.AppLogger;

/**
 * Stand-in for the sign-in service's login callback: the service can't be had here, so a callback
 * link is only logged and nobody is signed in.
 */
public class LoginHandler {

    public void handleLogin(Uri uri) {
        AppLogger.log("Login callback received, no sign-in service: " + uri);
    }
}
