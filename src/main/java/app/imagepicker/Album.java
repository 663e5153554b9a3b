package app.imagepicker;

import android.content.ContentUris;
import android.net.Uri;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeSet;

public class Album implements Serializable {
    public String name;

    /**
     * The TreeSet keeps uris sorted by media id, oldest first, with duplicates removed.
     */
    public TreeSet<Uri> uris = new TreeSet<Uri>(Comparator.comparingLong(ContentUris::parseId));

    public String getName() {
        return this.name;
    }
}
