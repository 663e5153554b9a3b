package chromakey;

import android.graphics.Bitmap;

// State of the chroma key effect: key color, sensitivity, background image and on/off switch.
public interface ChromaKeySettings {
    /**
     * Sensitivity is stored as the filter value: 0.4 at slider zero, from 0.3 to 0.5 over the
     * slider.
     */
    float getChromaKeySensitivity();
    void setChromaKeyColor(int color);
    void setBackground(Bitmap bitmap);

    void setChromaKeyEnabled(boolean enabled);

    Bitmap getBackground();
    boolean isChromaKeyEnabled();

    void setChromaKeySensitivity(float sensitivity);

    int getChromaKeyColor();
}
