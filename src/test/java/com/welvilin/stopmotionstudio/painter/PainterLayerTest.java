/*
 * Tests how painter layers save and load their state, plus a few layer behaviours. created maps
 * each layer type to a new 960 x 540 instance, and edited changes alpha, visibility and some state
 * for each type. The round-trip test serializes toMap, parses the text with DictionaryLoader,
 * loads it into a new layer with fromMap, and compares the maps through the recursive assertSame.
 * Other tests check that a disabled curve guide ignores drags, that an image filter works on a
 * copy of the frame, and that text, grid and drawing state survive a direct toMap and fromMap.
 */
package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.media.Size2;
import app.painter.Curve;
import dictionary.DictionaryLoader;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

@RunWith(RobolectricTestRunner.class)
public class PainterLayerTest {

    /**
     * One application context and one 960 x 540 size are shared by every layer made here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Size2 size = new Size2(960.0, 540.0);

    /** A new layer of each type, as the painter's createLayer makes it. */
    private PainterLayer created(PainterLayer.PainterLayerType type) {
        switch (type) {
            case Drawing: return new DrawLayer(context, size);
            case Text: return new TextLayer(context, size);
            case Shape: return new ShapeLayer(context, size);
            case Background: return new BackgroundLayer(context, size);
            case Image: return new ImageLayer(context, size);
            case Face3D: return new FaceLayer(context, size);
            case GuideTVSafe: return new TvSafeGuideLayer(context, size);
            case GuideLevel: return new GuideLevelLayer(context, size);
            case CameraInfo: return new CameraInfoLayer(context, size);
            case GuideGrid: return new GridGuideLayer(context, size);
            case GuideMediaImage: return new GuideImageLayer(context, size);
            case GuideMediaVideo: return new VideoGuideLayer(context, size);
            case GuideCurve: return new CurveGuideLayer(context, size);
            default: return null; // MediaImage is only a base class: the painter creates none.
        }
    }

    /** A new layer with some of its state changed from the defaults. */
    private PainterLayer edited(PainterLayer.PainterLayerType type) {
        // A type that created() does not build stays null, and callers skip it.
        PainterLayer layer = created(type);
        if (layer == null) {
            return null;
        }
        // Every type gets half alpha and INVISIBLE, so the round trip also covers these shared
        // fields.
        layer.setAlpha(0.5f);
        layer.setVisibility(View.INVISIBLE);
        switch (type) {
            case Drawing: {
                // Sized and laid out so that touches land on a real area. The drag goes from (100,
                // 100) through (120, 110) up to (180, 140), which matches the up event.
                layer.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
                layer.layout(0, 0, 960, 540);
                long t = SystemClock.uptimeMillis();
                layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
                for (int i = 1; i <= 4; i++) {
                    layer.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100 + 20 * i, 100 + 10 * i, 0));
                }
                layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 180, 140, 0));
                break;
            }
            case Text:
            // Shape shares this branch, which casts to TextLayer; a ShapeLayer that does not
            // extend TextLayer would throw a ClassCastException here.
            case Shape: {
                TextLayer text = (TextLayer) layer;
                text.setText("Hello");
                text.setTextColor("#ff0000");
                text.setTextLayerAlignment(TextLayer.TextAlignment.Left);
                text.setTransform(50, -20, 1, 15);
                break;
            }
            case Background:
                ((BackgroundLayer) layer).setImageBackgroundName("#0000ff");
                break;
            case Image:
                ((ImageLayer) layer).setImage(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
                ((ImageLayer) layer).setOrientation(ImageTransform.ImageOrientation.UpMirrored);
                ((ImageLayer) layer).setFilter(4);
                break;
            case Face3D:
                ((FaceLayer) layer).setMouthImageName("mouth_02");
                ((FaceLayer) layer).setXRotation(30);
                layer.setTransform(10, 10, 0.5f, 0);
                break;
            case GuideGrid:
                ((GridGuideLayer) layer).setRowsAndColumns(5);
                layer.setColor("#ff0000");
                break;
            case GuideMediaImage:
                ((GuideImageLayer) layer).setImage(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
                break;
            case GuideCurve:
                ((CurveGuideLayer) layer).setIncrements(4);
                ((CurveGuideLayer) layer).setTiming(Curve.CurveType.EaseIn);
                layer.setColor("#ff0000");
                break;
            // This covers GuideTVSafe, GuideLevel, CameraInfo and GuideMediaVideo, and any other
            // type that created() builds without a case above.
            default:
                layer.setColor("#ff0000");
                break;
        }
        return layer;
    }

    @Test
    public void aDragOnTheHiddenDotsOfADisabledCurveGuideKeepsItsPath() {
        CurveGuideLayer curve = new CurveGuideLayer(context, size);
        curve.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        curve.layout(0, 0, 960, 540);
        // Another layer is selected, as the painter's selectLayer disables the rest.
        curve.setEnabled(false);
        // The string of the points before the drag, for comparison afterwards.
        String path = curve.toMap().get("points").toString();
        // From the first dot's centre (its default place is 0, 100, 50 px wide) down and right.
        long t = SystemClock.uptimeMillis();
        // Down at the first dot's centre, then a move of 200 px right and 200 px down to (225,
        // 325).
        curve.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 25, 125, 0));
        curve.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 225, 325, 0));
        curve.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 225, 325, 0));
        assertEquals(path, curve.toMap().get("points").toString());
    }

    @Test
    public void everyLayerTypeComesBackAsItWasSaved() {
        // Every enum value is visited, and the types that edited() gives as null are skipped.
        for (PainterLayer.PainterLayerType type : PainterLayer.PainterLayerType.values()) {
            PainterLayer original = edited(type);
            if (original == null) {
                continue;
            }
            // Saved as the .cv2 file holds it, read back, and loaded into a new layer of the type.
            String saved = original.toMap().serialize();
            // The serialized text is turned into UTF-8 bytes and parsed as a loader would read the
            // file.
            PropertyMap loaded = (PropertyMap) DictionaryLoader.parseStream(new ByteArrayInputStream(saved.getBytes(StandardCharsets.UTF_8)));
            assertEquals(type.ordinal(), ((CanvasValue) loaded.get("layer-type")).intValue());

            PainterLayer restored = created(type);
            if (type == PainterLayer.PainterLayerType.Image) {
                // As the painter loads a frame: the frame's image first, then the saved state.
                ((ImageLayer) restored).setImage(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
            }
            restored.fromMap(loaded);

            // The parsed map is compared with the restored layer's own map. A key that fromMap
            // misses or that toMap writes differently fails with its path, for example
            // "Drawing.strokes[0]".
            assertSame(type.name(), loaded, restored.toMap());
        }
    }

    /** Equal maps, where numbers may differ by float rounding (positions go through floats). */
    private static void assertSame(String where, Object expected, Object actual) {
        if (expected instanceof PropertyMap) {
            PropertyMap e = (PropertyMap) expected;
            PropertyMap a = (PropertyMap) actual;
            // The sizes are compared first, so a key found only in the actual map also fails.
            assertEquals(where, e.entrySet().size(), a.entrySet().size());
            for (Map.Entry<String, Object> entry : e.entrySet()) {
                assertSame(where + "." + entry.getKey(), entry.getValue(), a.get(entry.getKey()));
            }
        } else if (expected instanceof CanvasArray) {
            CanvasArray e = (CanvasArray) expected;
            CanvasArray a = (CanvasArray) actual;
            assertEquals(where, e.count(), a.count());
            for (int i = 0; i < e.count(); i++) {
                assertSame(where + "[" + i + "]", e.get(i), a.get(i));
            }
        } else if (((CanvasValue) expected).getObject() instanceof Double) {
            assertEquals(where, ((CanvasValue) expected).doubleValue(), ((CanvasValue) actual).doubleValue(), 1e-4);
        } else {
            assertEquals(where, expected, actual);
        }
    }

    @Test
    public void theImageLayerShowsItsImageThroughTheChosenFilter() {
        Bitmap frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ImageLayer image = (ImageLayer) created(PainterLayer.PainterLayerType.Image);
        image.setImage(frame);

        image.setFilter(4); // red and blue swapped

        // The drawable shows a filtered copy: the red frame comes out blue.
        Bitmap shown = ((BitmapDrawable) image.imageView.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(1, 1));
        assertEquals("the frame itself is kept as it was", Color.RED, frame.getPixel(1, 1));
    }

    @Test
    public void textAndGridStateSurviveTheRoundTrip() {
        TextLayer text = (TextLayer) edited(PainterLayer.PainterLayerType.Text);
        TextLayer textCopy = (TextLayer) created(PainterLayer.PainterLayerType.Text);
        // A direct toMap and fromMap, with no serialization in between.
        textCopy.fromMap(text.toMap());
        assertEquals("Hello", textCopy.getText());
        assertEquals(Color.RED, Color.parseColor(textCopy.getTextColor()));
        assertEquals(TextLayer.TextAlignment.Left, textCopy.getTextLayerAlignment());
        // Alpha is carried over too, at the 0.5 set by edited.
        assertEquals(0.5f, textCopy.getAlpha(), 0.001f);

        GridGuideLayer grid = (GridGuideLayer) edited(PainterLayer.PainterLayerType.GuideGrid);
        GridGuideLayer gridCopy = (GridGuideLayer) created(PainterLayer.PainterLayerType.GuideGrid);
        gridCopy.fromMap(grid.toMap());
        assertEquals(5, gridCopy.getRowsAndColumns());
        assertEquals(Color.RED, Color.parseColor(gridCopy.getColor()));

        DrawLayer drawing = (DrawLayer) edited(PainterLayer.PainterLayerType.Drawing);
        // For the drawing only the recording is checked: the drag in edited left at least one
        // stroke.
        assertNotEquals(0, ((CanvasArray) drawing.toMap().get("strokes")).count());
    }
}
