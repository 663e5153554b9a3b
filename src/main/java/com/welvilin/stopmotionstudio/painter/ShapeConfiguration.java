/*
 * Builds the configuration panel for a shape or text layer as eight tabs, and writes each choice
 * straight into the public textLayer field. Tabs 0–3 are glyph pickers: each glyph list pairs a
 * one-character string with a font name, and picking one sets both on the layer. Tabs 4–7 wrap the
 * alignment, color, rotation and opacity controls; each one is read from the layer when its tab
 * opens and written back through a listener. getTabCount, getTabIcon, getTabIconRes and
 * getTabContent all index the same tab numbers, so their ranges must stay in step. textLayer must
 * be assigned before tabs 4–7 are opened, because those tabs read from it at once.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;
import app.media.MediaFileManager;

/**
 * Shape/Text layer configuration view.
 *
 */

public class ShapeConfiguration extends ConfigurationContent {
    // Painter text layer, that is edited by this configuration-view.
    public ShapeLayer textLayer;

    // Views:
    private VerticalAlignmentChooserView alignmentControl;
    /**
     * Created on the first opening of tab 6 and reused after that, like every control field below.
     */
    private CaseSliderSelectionView rotationControl;
    private ColorSelectionView colorPicker;
    private OpacityConfiguration opacityControl;

    /**
     * The four glyph pickers are built lazily in getTabContent, so each glyph list is generated at
     * most once per configuration view.
     */
    private ShapeSelectionView arrowView;
    private ShapeSelectionView blockView;
    private ShapeSelectionView shapeImageView;
    private ShapeSelectionView balloonView;

    /* ============================================================================================
        Shape resources:
     ============================================================================================ */

    /**
     * Get a list of text items -> arrow symbols
     *
     * @return  Returns a list of text items -> arrow symbols.
     */
    private List<LabelPair> getArrows() {
        List<LabelPair> items = new ArrayList<>();

        // Each character becomes one selectable item; the escaped \" and \\ each count as a single
        // character in the string.
        String source = "!\"#$%&'()*+,-./01234;:=>?@STUVWXYZ[\\]~^abcdefghijkoqrstuvwxyz{|}";
        for (int i=0; i < source.length(); ++i) {
            char symbol = source.charAt(i);

            LabelPair pair = new LabelPair();

            // Concatenating with the empty string turns the char into the one-character String
            // that later goes to textLayer.setText.
            pair.primary = "" + symbol;

            // The font name travels with the glyph, because the same character means a different
            // shape in each font.
            pair.secondary = "PWFreeArrows";

            items.add(pair);
        }

        return items;
    }

    /**
     * Get a list of text items -> block symbols
     *
     * @return  Returns a list of text items -> block symbols.
     */
    private List<LabelPair> getBlocks() {
        List<LabelPair> items = new ArrayList<>();

        // Uses the same one-item-per-character scheme as getArrows, with a different font.
        String source = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrtuvwxyz";
        for (int i=0; i < source.length(); ++i) {
            char symbol = source.charAt(i);

            LabelPair pair = new LabelPair();

            pair.primary = "" + symbol;

            pair.secondary = "Elbow-c64";

            items.add(pair);
        }

        return items;
    }

    /**
     * Get a list of text items -> "shape-image" symbols
     *
     * @return  Returns a list of text items -> "shape-image" symbols.
     */
    private List<LabelPair> getShapeImages() {
        // Resources.
        List<LabelPair> items = new ArrayList<>();

        // Three glyph sets go into one list, and the loop order fixes the order in which they
        // appear in the picker.
        String source = "ABDEFGHI";
        for (int i=0; i < source.length(); ++i) {
            char symbol = source.charAt(i);

            LabelPair pair = new LabelPair();

            pair.primary = "" + symbol;

            pair.secondary = "Comicfx";

            items.add(pair);
        }

        // The source is reused for the second font; its items follow the first set's.
        source = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrstuvwxyz";
        for (int i=0; i < source.length(); ++i) {
            char symbol = source.charAt(i);

            LabelPair pair = new LabelPair();

            pair.primary = "" + symbol;

            pair.secondary = "symbols-rock";

            items.add(pair);
        }

        source = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrtuvwxyz";
        for (int i=0; i < source.length(); ++i) {
            char symbol = source.charAt(i);

            LabelPair pair = new LabelPair();

            pair.primary = "" + symbol;

            pair.secondary = "Tombats";

            items.add(pair);
        }

        return items;
    }

    /**
     * Get a list of text items -> spech bubbles (text balloons)
     *
     * @return  Returns a list of text items -> spech bubbles (text balloons).
     */
    private List<LabelPair> getSpechBubbleItems() {
        List<LabelPair> items = new ArrayList<>();

        // The list must not be empty, because ShapeSelectionView selects its first item when it is
        // constructed.
        String source = "()+#:%\"xv{\\PNRTJs";
        for (int i=0; i < source.length(); ++i) {
            char symbol = source.charAt(i);

            LabelPair pair = new LabelPair();

            pair.primary = "" + symbol;

            pair.secondary = "CarrBalloons";

            items.add(pair);
        }
        return items;
    }

    /* ============================================================================================
    Public methods required for controller logic
     ============================================================================================ */

    /**
     * Tab count required for Shape configuration.
     * @return  Tab count.
     */
    @Override
    public int getTabCount() {
        // Four glyph tabs (0–3) plus alignment, color, rotation and opacity (4–7); this count must
        // match the cases in getTabContent and the icon list in getTabIconRes.
        return 8;
    }

    /**
     * Configuration id of this configuration view.
     * @return Configuration id.
     */
    @Override
    public String getConfigurationID() {
        return "Configuration-Shape";
    }

    /* ============================================================================================
        Tab controller code
     ============================================================================================ */

    /**
     * Get icon of tab page.
     *
     * @param tab  Tab index.
     * @return Drawable of icon used for tab page.
     */
    @Override
    public Drawable getTabIcon(int tab) {
        // A new 80 by 80 bitmap is drawn on every call; nothing is cached.
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(60);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // For tab 4 and above the symbol stays empty, so the bitmap is left blank; those tabs get
        // their icon from getTabIconRes instead.
        String symbol = "";
        String font = "";
        if (tab == 0) {
            symbol = "(";
            font = "CarrBalloons";
        } else if (tab == 1) {
            symbol = ".";
            font = "PWFreeArrows";
        } else if (tab == 2) {
            symbol = "O";
            font = "symbols-rock";
        } else if (tab == 3) {
            symbol = "w";
            font = "Elbow-c64";
        }
        mTextPaint.setTypeface(MediaFileManager.getInstance().loadTypeface(font));
        // With Align.CENTER, x = 40 centers the glyph, and a baseline at 80 - 10 = 70 leaves 10
        // pixels below it.
        canvas.drawText(symbol, bitmap.getWidth() / 2, bitmap.getHeight() - 10, mTextPaint);

        return new BitmapDrawable(this.getResources(), bitmap);
    }

    /**
     * Get icon resource for tab page.
     *
     * @param currentTab  Tab index.
     * @return Drawable resource id of icon used for tab page.
     */
    @Override
    public int getTabIconRes(int currentTab) {
        // The first four tabs use font icons from getTabIcon
        if (currentTab < 4) {
            // Returns 0 here because these tabs draw their icon as a font glyph in getTabIcon.
            return 0;
        }

        List<Integer> drawableIcons = new ArrayList<>();

        drawableIcons.add(R.drawable.ic_vertical_align_center);
        drawableIcons.add(R.drawable.ic_color);
        drawableIcons.add(R.drawable.ic_rotate_left);
        drawableIcons.add(R.drawable.ic_opacity);

        // The tab is shifted down by four: tab 4 maps to index 0 (alignment) and tab 7 to index 3
        // (opacity); tab 8 or more would make ArrayList.get throw IndexOutOfBoundsException.
        return drawableIcons.get(currentTab - 4);
    }

    /**
     * Get view of tab page.
     *
     * @param currentTab  Tab index.
     * @return View of tab page.
     */
    @Override
    public ViewGroup getTabContent(int currentTab) {
        // Hidden at the start of every tab switch; only the color tab hands the button to its
        // picker, so every other tab leaves it hidden.
        rightButton.setVisibility(View.INVISIBLE);

        switch (currentTab) {
            case 0:
            {
                if (balloonView == null) {
                    balloonView = new ShapeSelectionView(this.getContext(), null, this.getSpechBubbleItems());
                }
                // The listener is set again on each opening and replaces the earlier one; it reads
                // the textLayer field when it fires, so a layer assigned later is still the one
                // that gets updated.
                balloonView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(LabelPair text) {
                        // The glyph and its font are set together, because either one alone would
                        // show the wrong shape.
                        textLayer.setText(text.primary);
                        textLayer.setTextFont(text.secondary);
                    }
                });
                return balloonView;
            }

            case 1:
            {
                if (arrowView == null) {
                    arrowView = new ShapeSelectionView(this.getContext(), null, this.getArrows());
                }
                arrowView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(LabelPair text) {
                        textLayer.setText(text.primary);
                        textLayer.setTextFont(text.secondary);
                    }
                });
                return arrowView;
            }

            case 2:
            {
                if (shapeImageView == null) {
                    shapeImageView = new ShapeSelectionView(this.getContext(), null, this.getShapeImages());
                }
                shapeImageView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(LabelPair text) {
                        textLayer.setText(text.primary);
                        textLayer.setTextFont(text.secondary);
                    }
                });
                return shapeImageView;
            }

            case 3:
            {
                if (blockView == null) {
                    blockView = new ShapeSelectionView(this.getContext(), null, this.getBlocks());
                }
                blockView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(LabelPair text) {
                        textLayer.setText(text.primary);
                        textLayer.setTextFont(text.secondary);
                    }
                });
                return blockView;
            }

            case 4:
            {
                if (alignmentControl == null) {
                    alignmentControl = new VerticalAlignmentChooserView(this.getContext(), null);
                }
                // The control is refreshed from the layer each time the tab opens, so a cached
                // view shows the layer's current value, not the one from its last use.
                alignmentControl.setVerticalAlignment(textLayer.getVerticalAlignment());
                alignmentControl.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentChooserView.VerticalAlignmentListener() {
                    @Override
                    public void onVerticalAlignmentChanged(PainterLayer.VerticalAlignment alignment) {
                        textLayer.setVerticalAlignment(alignment);
                    }
                });

                return alignmentControl;
            }

            case 5:
            {
                if (colorPicker == null) {
                    colorPicker = new ColorSelectionView(this.getContext(), null);
                }
                // The shared right button is given to the color picker here; every other tab
                // leaves it hidden.
                colorPicker.setColorPickerButton(rightButton);
                // The picker starts from the layer's current color string.
                colorPicker.setColor(textLayer.getTextColor());
                colorPicker.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String color) {
                        textLayer.setTextColor(color);
                    }
                });
                return colorPicker;
            }

            case 6:
            {
                // Range, step, title and listener are set only inside this creation block, unlike
                // the other tabs, which attach their listener again on each opening.
                if (rotationControl == null) {
                    this.rotationControl = new CaseSliderSelectionView(this.getContext(), null);
                    // A range of -180 to 180 in steps of 10 covers one full turn in both
                    // directions.
                    this.rotationControl.minValue = -180;
                    this.rotationControl.maxValue = 180;
                    this.rotationControl.step = 10;
                    this.rotationControl.currentValue = 0;
                    this.rotationControl.title = Localizer.translate("Rotate");
                    this.rotationControl.continuous = true;
                    this.rotationControl.setSelectionViewListener(new CaseSelectionView.SelectionListener() {
                        @Override
                        public void onValueChanged(float value) {
                            textLayer.setAngle(value);
                        }
                    });
                    // Called after the range, step and title are set, so the items are built from
                    // the final values.
                    this.rotationControl.rebuildItems();
                }
                // Only the value is synced on later openings, using the layer's current angle.
                this.rotationControl.setValue(textLayer.getAngle(), false);
                return this.rotationControl;
            }

            case 7:
            {
                if (opacityControl == null) {
                    opacityControl = new OpacityConfiguration(this.getContext(), null);
                }
                // The layer's alpha is used as the opacity value, and the listener writes it back
                // through setAlpha.
                opacityControl.setOpacity(textLayer.getAlpha());
                opacityControl.setOpacitySelectionViewListener(new OpacityConfiguration.OpacitySelectionListener() {
                    @Override
                    public void onOpacitySelected(float opacity) {
                        textLayer.setAlpha(opacity);
                    }
                });
                return opacityControl;
            }

            // Any tab index outside 0–7 returns null.
            default:
                // Default (returns nothing)...
                return null;
        }
    }

    /**
     * This method is called when object is created via xml code.
     * @param context   Current context.
     * @param attrs     Current view attributes.
     */
    public ShapeConfiguration(Context context, AttributeSet attrs) {
        // No child views are created here; each one is built the first time its tab is requested.
        super(context, attrs);
    }
}
