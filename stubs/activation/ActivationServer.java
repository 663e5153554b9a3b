/*
 * Stand-in for the activation server, which can't be had here: it checks no code and refuses
 * every activation, so nothing is ever unlocked through it.
 */
package activation;

import android.content.Context;

public class ActivationServer {

    public static class Result {
        public final boolean activated;
        public final String message;

        Result(boolean activated, String message) {
            this.activated = activated;
            this.message = message;
        }
    }

    public static Result activate(Context context, String code) {
        return new Result(false, "The activation server is not available. Please try again later.");
    }
}
