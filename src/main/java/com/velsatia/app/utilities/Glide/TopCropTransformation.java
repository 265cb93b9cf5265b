/*
 * Glide bitmap transformation that scales a source image until it covers a fixed-size output, then
 * crops it so the top edge stays and the image is centred horizontally. The constructors store a
 * bitmap pool and the target size. transform draws the scaled source into a pooled or newly
 * created bitmap of that size. It then wraps the result in a resource that hands the bitmap back
 * to the same pool when released.
 */
package com.velsatia.app.utilities.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class TopCropTransformation implements Transformation<Bitmap> {

    private BitmapPool bitmapPool;
    private int width;
    private int height;

    public TopCropTransformation(Context context,int width,int height) {
        this(Glide.get(context).getBitmapPool(),width,height);
    }

    public TopCropTransformation(BitmapPool pool,int width,int height) {
        this.bitmapPool = pool;
        this.width = width;
        this.height = height;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();

        // a size of 0 is replaced by the source bitmap's size for this call only
        int width = this.width == 0 ? source.getWidth() : this.width;
        int height = this.height == 0 ? source.getHeight() : this.height;

        Bitmap.Config config =
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;

        // Reuses a free pooled bitmap of exactly this size and config when there is one; otherwise
        // a new bitmap is allocated.
        Bitmap result = bitmapPool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }

        float scaleX = (float) width / source.getWidth();
        float scaleY = (float) height / source.getHeight();
        // Taking the larger factor makes the scaled image cover both output dimensions, so one
        // axis overflows and gets cropped. Example: a 200x100 source into 100x100 gives scaleX 0.5
        // and scaleY 1, so scale is 1.
        float scale = Math.max(scaleX, scaleY);

        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        // Horizontal overflow is split evenly. In the example, left = (100 - 200) / 2 = -50, which
        // trims 50 px from each side. The top stays at 0, so any vertical overflow is cut from the
        // bottom.
        float left = (width - scaledWidth) / 2;

        RectF scaleDestination = new RectF(left, 0, left + scaledWidth, 0 + scaledHeight);

        Canvas canvas = new Canvas(result);
        // A null source rectangle draws the whole source into the destination rectangle; the parts
        // that fall outside the canvas are clipped.
        canvas.drawBitmap(source, null, scaleDestination, null);

        return BitmapResource.obtain(result, bitmapPool);
    }

    /**
     * Glide uses this id in its cache keys, so instances with equal width and height share cached
     * results.
     */
    @Override
    public String getId() {
        // The id shows the configured size, where 0 means the source bitmap's size.
        return "TopCropTransformation(width=" + width + ", height=" + height + ")";
    }
}
