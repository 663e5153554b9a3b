package app.imagepicker;

import android.net.Uri;

import java.io.Serializable;
import java.util.TreeSet;

public class Album implements Serializable {
    public String name;

    /**
     * The TreeSet keeps uris sorted by Uri's natural order with duplicates removed.
     */
    public TreeSet<Uri> uris = new TreeSet<Uri>();

    public String getName() {
        return this.name;
    }
}
