/*
 * Draws drawables, inflated layouts and single views into bitmaps under native graphics and checks
 * facts about their pixels. Placeholder images must hold two large opaque colours, and text and
 * tabs on the dark sheets must be light. Controls must change colour at their edge when selected
 * or disabled. The font picker must list its three fonts, and the typewriter face must be
 * monospaced. Layouts are inflated against the EditorFixtures activity. The After hook clears the
 * asset folder that MediaFileManager remembers, so each test resolves its own.
 */
package com.welvilin.stopmotionstudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;
import com.welvilin.stopmotionstudio.painter.FontSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.media.MediaFileManager;

/**
 * The placeholder art shows: a button with no text of its own carries a tile with a word, and the
 * fonts the code names are there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceholderArtTest {

    @Test
    public void theEditorsPlayAndPauseImagesShowATileWithAWord() {
        assertTileWithWord(R.drawable.ic_play_white);
        assertTileWithWord(R.drawable.ic_ios_pause);
    }

    @Test
    public void theHelpOverlaysNextButtonShowsATileWithAWord() {
        // The layout is inflated with no parent and only the Next button's drawable is checked, so
        // the overlay's own size and layout do not matter.
        View help = LayoutInflater.from(EditorFixtures.activity()).inflate(R.layout.cahelpmanager, null);
        assertTileWithWord("the help's Next", ((ImageView) help.findViewById(R.id.cahelpmanager_nextbutton)).getDrawable());
    }

    @Test
    public void theDarkSheetsTabsAndTextsAreLight() {
        Context context = EditorFixtures.activity();
        for (int layout : new int[] {R.layout.caconfigurationview, R.layout.carhemeselectionview, R.layout.caaudioselectionview}) {
            // The first tab bar of each sheet: the camera sheet's Rear/Front and Off/Green/Blue.
            TabLayout tabs = EditorFixtures.find(LayoutInflater.from(context).inflate(layout, null), TabLayout.class);
            // Only the default colour of the tab text colour list is tested; the colour of the
            // selected tab is not checked.
            assertLight(tabs.getTabTextColors().getDefaultColor());
        }
        for (int layout : new int[] {R.layout.caplaybackselectionview, R.layout.caremoteinfoview, R.layout.caremotemanualview}) {
            // In each of these sheets, the TextView that EditorFixtures.find returns must draw
            // light text.
            assertLight(EditorFixtures.find(LayoutInflater.from(context).inflate(layout, null), TextView.class).getCurrentTextColor());
        }
    }

    @Test
    public void theSelectedAndTheDisabledStateOfAControlShow() {
        Context context = EditorFixtures.activity();
        View painter = LayoutInflater.from(context).inflate(R.layout.activity_painter, null);
        View explorer = LayoutInflater.from(context).inflate(R.layout.activity_caproject_explorer, null);
        for (View control : new View[] {painter.findViewById(R.id.capainter_btndraw), painter.findViewById(R.id.capainter_btnerase),
                painter.findViewById(R.id.capainter_btnmove), explorer.findViewById(R.id.explorer_homebtn),
                LayoutInflater.from(context).inflate(R.layout.caprojectviewcell, null),
                LayoutInflater.from(context).inflate(R.layout.activity_caframe_editor, null).findViewById(R.id.caframeeditor_sharebutton)}) {
            // Each state is compared only with the normal look. Selection is cleared before
            // disabling, so the second check sees the disabled state alone.
            int normal = edge(control);
            control.setSelected(true);
            assertTrue(control + " selected", normal != edge(control));
            control.setSelected(false);
            control.setEnabled(false);
            assertTrue(control + " disabled", normal != edge(control));
        }
    }

    /** A pixel just inside the control's edge, as it draws at 96 by 96. */
    private static int edge(View control) {
        // An exact 96 by 96 measure and layout give a view with no parent a size to draw at.
        control.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, 96, 96);
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        control.draw(new Canvas(bitmap));
        // Pixel (1, 48) lies one pixel in from the left edge at mid-height, where a border or
        // background change shows.
        return bitmap.getPixel(1, 48);
    }

    private static void assertLight(int color) {
        // Color.luminance runs from 0 to 1, and anything above 0.5 counts as light. The colour in
        // hex is the failure message.
        assertTrue(Integer.toHexString(color), Color.luminance(color) > 0.5f);
    }

    @After
    public void forgetTheAssetDir() throws Exception {
        EditorFixtures.forgetAssetDir();
    }

    @Test
    public void theFontTabListsTheBundledFontsAndAThemesTypewriterNameLoadsItsFile() {
        MediaFileManager files = MediaFileManager.getInstance();
        // MediaFileManager needs a context before the font view or loadTypeface can read bundled
        // assets.
        files.setContext(RuntimeEnvironment.getApplication());
        // The font list is read by reflection from the field "items", so renaming that field
        // breaks this test.
        List<ConfigurationItem> items = ReflectionHelpers.getField(
                new FontSelectionView(RuntimeEnvironment.getApplication(), null), "items");
        assertEquals(List.of("Foglihten", "Open Sans", "Typewriter"),
                items.stream().map(ConfigurationItem::getData).collect(Collectors.toList()));

        // The typewriter copy is monospaced; the default face is not.
        Paint paint = new Paint();
        paint.setTypeface(files.loadTypeface("AmericanTypewriter-Bold"));
        // In a monospaced face, four W and four i measure the same width, to within 0.01 px.
        assertEquals(paint.measureText("WWWW"), paint.measureText("iiii"), 0.01f);
    }

    /** Two opaque colours, each on a good share of the pixels: the tile and its word. */
    private static void assertTileWithWord(int drawableId) {
        Context context = RuntimeEnvironment.getApplication();
        // The resource entry name serves as the failure label.
        assertTileWithWord(context.getResources().getResourceEntryName(drawableId), ContextCompat.getDrawable(context, drawableId));
    }

    private static void assertTileWithWord(String name, Drawable drawable) {
        // The drawable is drawn at 48 x 48 = 2304 pixels, and the fully opaque pixels are counted
        // for each exact colour.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        Map<Integer, Integer> opaque = new HashMap<>();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 255) {
                    opaque.merge(pixel, 1, Integer::sum);
                }
            }
        }
        // A colour counts as large when it covers more than 2304 / 50 = 46 pixels (integer
        // division). At least two such colours stand for the tile and its word.
        long large = opaque.values().stream().filter(count -> count > 48 * 48 / 50).count();
        assertTrue(name + " shows a tile and a word", large >= 2);
    }
}
