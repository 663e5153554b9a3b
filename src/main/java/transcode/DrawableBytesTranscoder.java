/*
 * A Glide ResourceTranscoder that turns a decoded Drawable into bytes by handing it to one of two
 * other transcoders, chosen by the drawable's runtime type. Bitmap-backed drawables go to the
 * bitmap transcoder and GIF drawables go to the GIF transcoder.
 */
package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    /**
     * Used only to wrap a BitmapDrawable's bitmap in a BitmapResource.
     */
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder, ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    /**
     * Any other drawable type, such as a colour or vector drawable, returns null instead of bytes.
     */
    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // Bitmap drawables: the Bitmap is wrapped with BitmapResource.obtain and the pool, then transcoded.
            return bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            // The original resource is passed on unchanged, retyped, after the instanceof check
            // has confirmed it holds a GifDrawable.
            return gifTranscoder.transcode(asGifResource(toTranscode), options);
        } else {
            return null;
        }
    }

    /**
     * Resource<Drawable> cannot be cast directly to Resource<GifDrawable>, so the cast goes
     * through the raw Resource type. This is safe only after the instanceof check.
     */
    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> asGifResource(Resource<Drawable> resource) {
        return (Resource<GifDrawable>) (Resource) resource;
    }
}
