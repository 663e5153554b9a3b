package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import transcode.e_2;

import options.h_2;

import o1.v_2;

import p1.d_2;

import v1.f_2;

import z1.c_2;

public final class DrawableBytesTranscoder implements e_2<Drawable, byte[]> {
    private final d_2 bitmapPool;
    private final e_2<Bitmap, byte[]> bitmapTranscoder;
    private final e_2<c_2, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(d_2 bitmapPool, e_2<Bitmap, byte[]> bitmapTranscoder, e_2<c_2, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public v_2<byte[]> a(v_2<Drawable> toTranscode, h_2 options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // Bitmap drawables: the Bitmap is wrapped with f_2.f and the pool, then transcoded.
            return bitmapTranscoder.a(f_2.f(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof c_2) {
            return gifTranscoder.a(asGifResource(toTranscode), options);
        } else {
            // Other drawable types yield null rather than an exception, so callers must check.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static v_2<c_2> asGifResource(v_2<Drawable> resource) {
        return (v_2<c_2>) (v_2) resource;
    }
}
