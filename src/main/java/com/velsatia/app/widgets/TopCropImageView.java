/*
 * Scales the drawable so that it covers the whole view, keeping its proportions, with the top edge
 * aligned to the top of the view and any extra width cropped equally from both sides. The matrix
 * is recomputed in setFrame, before every new frame is applied. It only takes effect when the
 * scale type is MATRIX.
 */
package com.velsatia.app.widgets;

import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Custom ImageView allowing top-crop for scaling and cropping images.
 *
 */
public class TopCropImageView extends ImageView {

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Apply the top crop before the new frame is set.

        applyTopCrop(l, t, r, b);
        // The crop uses the new bounds passed in rather than the current size, so the matrix
        // already fits when the frame changes.
        return super.setFrame(l, t, r, b);
    }

    private void applyTopCrop(int l, int t, int r, int b) {

        // Nothing happens without a drawable or unless the scale type is MATRIX, because other
        // scale types replace the image matrix.
        if ((getDrawable() != null) && (getScaleType() == ImageView.ScaleType.MATRIX)) {
            float viewWidth = r-l;
            float drawableWidth = getDrawable().getIntrinsicWidth();
            float scale_x =  viewWidth/drawableWidth;

            float viewHeight = b-t;
            float drawableHeight = getDrawable().getIntrinsicHeight();
            float scale_y =  viewHeight/drawableHeight;

            float maxScale = Math.max(scale_x, scale_y);

            Matrix matrix = getImageMatrix();
            matrix.setScale(maxScale, maxScale, 0, 0);

            // Only wider overflow is centered. Taller overflow stays anchored at the top and is
            // cut at the bottom. For a 300x400 view and a 200x200 drawable, the scale is 2, the
            // scaled width is 400, and dx is -50. For a 400x300 view, the scale is 2, 100 px is
            // cut from the bottom, and there is no shift.
            if (scale_y > scale_x) {    //crop sides
                float diff = drawableWidth * maxScale - viewWidth;
                float dx = -diff/2;
                matrix.postTranslate(dx, 0);
            }
            setImageMatrix(matrix);
        }
    }

    protected TopCropImageView() {
        super(null);
    }
}
