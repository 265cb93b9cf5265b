/*
 * Draws the view's drawable clipped to a circle. Each onDraw turns the drawable into a bitmap and
 * takes the smaller canvas side as bitmapSize. updateShader then scales the bitmap to a bitmapSize
 * square and installs it as a clamped shader on the anti-aliased paint, which fills the circle.
 * onMeasure makes the view square from either the measured width or the measured height, chosen by
 * an integer styled attribute that the constructors read. The bitmap, bitmapSize and radius fields
 * are shared state that onDraw refreshes before every draw.
 */
package com.velsatia.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velsatia.app.R;

/**
 * Circular image view
 */
public class CircularImageView extends ImageView
{
    private Paint paint;
    private BitmapShader shader;
    private Bitmap bitmap;

    private int bitmapSize;
    private int radius;
    private int measureSource;

    /**
     * {@inheritDoc}
     */
    public CircularImageView(Context context)
    {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void updateShader()
    {
        // Requires bitmap and bitmapSize to be set first, as onDraw does. The bitmap is stretched
        // to a square whatever its aspect ratio. radius, half the view width, becomes the x and y
        // of the circle's center.
        radius = getWidth() / 2;
        shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmapSize, false),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    /**
     * {@inheritDoc}
     */
    public CircularImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);

        TypedArray styledAttributes =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularImageView, 0, 0);

        try
        {
            // Reads index 0 of the styleable array; a missing attribute gives 0, which sizes by
            // width. Recycling in finally returns the TypedArray even if the read throws.
            measureSource =
                    styledAttributes.getInteger(0,
                            0);
        }
        finally
        {
            styledAttributes.recycle();
        }
    }

    /**
     * {@inheritDoc}
     */
    public CircularImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);

        TypedArray styledAttributes =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularImageView, 0, 0);

        try
        {
            measureSource =
                    styledAttributes.getInteger(0,
                            0);
        }
        finally
        {
            styledAttributes.recycle();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super sets both measured dimensions first, and then both sides are set to one of them.
        // Example: a measured 300x200 with source 1 becomes 200x200; source 0 or any other value
        // gives 300x300.
        switch (measureSource)
        {
            case 0:
                setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
                break;
            case 1:
                setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
                break;

            default:
                setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        bitmap = drawableToBitmap(getDrawable());
        if (bitmap == null) return;
        // Example: a 120x80 canvas gives bitmapSize 80 and a circle of radius 40.
        bitmapSize = canvas.getWidth();
        if (canvas.getHeight() < bitmapSize) bitmapSize = canvas.getHeight();
        updateShader();
        canvas.drawCircle(radius, radius, bitmapSize / 2, paint);
    }

    /**
     * Convert drawable to bitmap.
     * 
     * @param drawable
     * @return Bitmap
     */
    public Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // The drawable's own bitmap is returned, and no new bitmap is made here.
            return bitmapDrawable.getBitmap();
        }

        // Null gives null, and onDraw then draws nothing. A ColorDrawable, or a drawable without
        // an intrinsic size, fills a 2x2 bitmap, which the shader stretches. Other drawables are
        // drawn at their intrinsic size.
        if (drawable == null) return bitmap;
        else if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds span the whole new bitmap, so the drawable fills it at either size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
