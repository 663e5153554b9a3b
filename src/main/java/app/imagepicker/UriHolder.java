/*
 * A mutable holder for a single Uri, exposed through a getter and a setter.
 */
package app.imagepicker;

import android.net.Uri;

public class UriHolder {
    protected Uri uri;

    public Uri getUri() {
        return this.uri;
    }

    public void setUri(Uri value) {
        this.uri = value;
    }
}
