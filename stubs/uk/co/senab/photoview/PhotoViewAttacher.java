// Small working replacement of PhotoView's PhotoViewAttacher (uk.co.senab.photoview): here only the two
// listener types PhotoView reports to; the zooming itself lives in PhotoView.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnScaleChangeListener {
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }
}
