package app.imageloading;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request options of the picker thumbnails: centre-cropped into their cell.
 */
public class FadeTransition extends RequestOptions {

    public FadeTransition() {
        centerCrop();
    }
}
