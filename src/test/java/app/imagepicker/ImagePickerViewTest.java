package app.imagepicker;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Picking images: albums from the media store, then the album's images; one tap imports in
 * single selection, several taps and Import in multiple selection.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerViewTest {

    @org.junit.After
    public void forgetAssets() throws Exception {
        com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.forgetAssetDir();
    }

    /** A media store of four images in two albums, newest first. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection as its columns and each row gives three
            // values, so a query asking for any other number of columns fails at addRow.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The second value pairs with the album name, 7 for Camera and 5 for Screenshots:
            // Camera holds ids 10, 3 and 1, Screenshots holds id 2.
            cursor.addRow(new Object[] {10L, 7L, "Camera"});
            cursor.addRow(new Object[] {3L, 7L, "Camera"});
            cursor.addRow(new Object[] {2L, 5L, "Screenshots"});
            cursor.addRow(new Object[] {1L, 7L, "Camera"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private AppCompatActivity activity;
    private final List<Uri> picked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = EditorFixtures.activity();
        // The read permission is granted before any picker opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Queries on the media store's authority now reach Media instead of the real provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        activity.setContentView(new FrameLayout(activity));
    }

    private static void tap(View root, int position) {
        RecyclerView grid = findLast(root);
        // View holders exist only for laid-out positions, so the grid is measured and laid out at
        // a fixed size first; without it findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1280, 720);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work the click posted, such as a new screen or the listener, before the test
        // goes on.
        idle();
    }

    /** The grid of the screen on top. */
    private static RecyclerView findLast(View root) {
        RecyclerView last = null;
        ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View v = queue.poll();
            // Overwriting on each match keeps the last grid in breadth-first order; null when none
            // is found.
            if (v instanceof RecyclerView && v.getId() == R.id.my_recycler_view) last = (RecyclerView) v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) queue.add(g.getChildAt(i));
            }
        }
        return last;
    }

    private ImagePickerView open(boolean multiple) {
        // The third argument turns on multiple selection.
        ImagePickerView picker = new ImagePickerView(activity, null, multiple);
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            // The listener dismisses the picker as a caller would, after storing the URIs.
            public void onSelected(ArrayList<Uri> uris) { picked.addAll(uris); picker.dismiss(); }
            public void onCancel() { picker.dismiss(); }
        });
        picker.show();
        idle();
        return picker;
    }

    @Test
    public void oneTapOnAnAlbumImageImportsIt() {
        ImagePickerView picker = open(false);
        RecyclerView albums = findLast(picker);
        // Four rows give two albums, Camera and Screenshots.
        assertEquals(2, albums.getAdapter().getItemCount());
        // The albums' order is not assumed; the index is looked up by label.
        tap(picker, indexOfAlbum(albums, "Camera"));
        // Camera's grid lists its images oldest first, ids 1, 3 and 10, so position 1 is id 3.
        tap(picker, 1);
        assertEquals(1, picked.size());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"), picked.get(0));
    }

    private static int indexOfAlbum(RecyclerView albums, String name) {
        // Lays out the album grid as tap() does, so each label's holder can be read.
        albums.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 1280, 720);
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            TextView label = albums.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_album_label);
            if (name.contentEquals(label.getText())) return i;
        }
        // -1 means no album has that label.
        return -1;
    }

    @Test
    public void anAlbumEndsWithItsNewestImage() {
        ImagePickerView picker = open(false);
        tap(picker, indexOfAlbum(findLast(picker), "Camera"));
        // The grid runs oldest first, 1, 3, 10, so the last position is the newest image, id 10.
        tap(picker, findLast(picker).getAdapter().getItemCount() - 1);
        assertEquals(List.of(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "10")), picked);
    }

    @Test
    public void multipleSelectionImportsTheTappedImagesInTheirOrder() {
        ImagePickerView picker = open(true);
        RecyclerView albums = findLast(picker);
        tap(picker, indexOfAlbum(albums, "Camera"));
        // Taps id 3, then position 0 (id 1); the import keeps tap order, so id 3 comes first.
        tap(picker, 1);
        tap(picker, 0);
        TextView title = picker.findViewById(R.id.imagechooser_title);
        // The title shows the number of images picked so far.
        assertEquals("2 Photos Selected", title.getText().toString());
        // In multiple selection nothing is imported until Import is clicked.
        picker.findViewById(R.id.imagechooser_import).performClick();
        idle();
        assertEquals(2, picked.size());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"), picked.get(0));
    }

    @Test
    public void aVideoWithoutAPreviewFrameIsImportedStraight() {
        // With the fourth argument true, the picked URI is built on the video collection, and one
        // tap in single selection imports it.
        ImagePickerView picker = new ImagePickerView(activity, null, false, true);
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            public void onSelected(ArrayList<Uri> uris) { picked.addAll(uris); picker.dismiss(); }
            public void onCancel() { picker.dismiss(); }
        });
        picker.show();
        idle();
        tap(picker, indexOfAlbum(findLast(picker), "Camera"));
        tap(picker, 1);
        assertEquals(List.of(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "3")), picked);
    }
}
