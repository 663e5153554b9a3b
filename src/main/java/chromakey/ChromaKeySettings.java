package chromakey;

import android.graphics.Bitmap;

// State of the chroma key effect: key color, sensitivity, background image and on/off switch.
public interface ChromaKeySettings {
    /**
     * Sensitivity is stored as the filter value: 0.4 at slider zero, from 0.3 to 0.5 over the
     * slider.
     */
    float getSensitivity();
    void setColor(int color);
    void setBackground(Bitmap bitmap);

    void setEnabled(boolean enabled);

    Bitmap getBackground();
    boolean isEnabled();

    void setSensitivity(float sensitivity);

    int getColor();
}
