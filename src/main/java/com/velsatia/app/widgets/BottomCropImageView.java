/*
 * Positions the drawable through the image matrix each time the view's frame is set. It scales the
 * drawable up, never down, until it covers the frame, centers it horizontally and puts its bottom
 * edge on the frame's bottom, so any overflow is cut from the top and sides.
 */
package com.velsatia.app.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView which scales its drawable up to cover the frame, centers it
 * horizontally and aligns it to the bottom.
 */
public class BottomCropImageView extends ImageView {
    
    @Override
    protected boolean setFrame(int frameLeft, int FrameTop, int frameRight,
            int frameBottom) {
        if (getDrawable() != null) {
            float frameWidth = frameRight - frameLeft;
            float frameHeight = frameBottom - FrameTop;
            float originalDrawableWidth = getDrawable().getIntrinsicWidth();
            float originalDrawableHeight = getDrawable().getIntrinsicHeight();
            float factor = 1.0f;
            // Scales only when the frame is larger than the drawable in either dimension; max
            // picks the larger ratio so that both sides are covered. Example: a 400x300 frame and
            // a 200x200 drawable give factor max(2, 1.5) = 2, so the image becomes 400x400.
            if (frameWidth > originalDrawableWidth
                    || frameHeight > originalDrawableHeight) {
                float scaleFactorWidth = frameWidth / originalDrawableWidth;
                float scaleFactorHeight = frameHeight / originalDrawableHeight;
                factor = Math.max(scaleFactorWidth, scaleFactorHeight);
            }
            float scaledWidth = originalDrawableWidth * factor;
            float scaledHeight = originalDrawableHeight * factor;
            Matrix matrix = getImageMatrix();
            matrix.setScale(factor, factor, 0, 0);
            // In the example the shift is (0, -100): the image is centered across and its top 100
            // px are cut off.
            matrix.postTranslate((frameWidth - scaledWidth) / 2, frameHeight
                    - scaledHeight);
            setImageMatrix(matrix);
        }
        return super.setFrame(frameLeft, FrameTop, frameRight, frameBottom);
    }

    protected BottomCropImageView() {
        super(null);
    }

    public BottomCropImageView(Context context) {
        super(context);
    }

    public BottomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
}
