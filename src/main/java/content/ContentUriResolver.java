package content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Reads what the content resolver knows about a picked uri: its display name. A file uri gives
 * the file's name.
 */
public class ContentUriResolver {

    private final String displayName;

    private ContentUriResolver(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns null when the uri cannot be queried.
     */
    public static ContentUriResolver resolve(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) {
            return new ContentUriResolver(new File(uri.getPath()).getName());
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            return new ContentUriResolver(column >= 0 ? cursor.getString(column) : uri.getLastPathSegment());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getDisplayName() {
        return displayName;
    }
}
