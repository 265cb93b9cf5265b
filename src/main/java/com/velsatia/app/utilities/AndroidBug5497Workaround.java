/*
 * Keeps the activity's first content child as tall as the visible window while the soft keyboard
 * covers it, and passes the measurements to one static callback. The constructor registers a
 * global layout listener that runs dispatchLayoutChange on every layout pass. That method measures
 * the visible frame with getVisibleFrameHeight and compares it with the last height kept in static
 * state. Only when the height has changed does it resize the child, request a layout, fill a map
 * and call the listener. All instances share that state and the listener, which starts as a no-op
 * until setmOnLayoutListener replaces it.
 */
package com.velsatia.app.utilities;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.HashMap;

// Resizes the activity's content view when the soft keyboard appears or disappears
// and reports the measured heights to the registered listener.
public class AndroidBug5497Workaround {

    public static OnLayoutListenerForFullScreenPage getmOnLayoutListener() {
        return mOnLayoutListener;
    }

    public static void setmOnLayoutListener(OnLayoutListenerForFullScreenPage mOnLayoutListener) {
        AndroidBug5497Workaround.mOnLayoutListener = mOnLayoutListener;
    }

    /**
     * Receives the map keyed by the static key strings below, plus true when the gap under the
     * visible frame exceeds a quarter of the root view's height.
     */
    public interface OnLayoutListenerForFullScreenPage {
        void onLayoutChanged(HashMap<String, Integer> data,Boolean keyBoardShown);
    }

    /**
     * Starts as a no-op so dispatchLayoutChange has something to call before any caller sets a
     * listener.
     */
    public static OnLayoutListenerForFullScreenPage mOnLayoutListener = new OnLayoutListenerForFullScreenPage() {
        @Override
        public void onLayoutChanged(HashMap<String, Integer> data,Boolean keyBoardShown) {

        }
    };
    /**
     * Map keys: the keyboard key holds root minus visible height, the raw key holds the visible
     * height, the showing key holds 1 or 0, and the flag key is always 1 in a filled map.
     */
    public static String keyboardHeightKey = "mStrHmKeyKeyBoardheight";
    public static String keyboardHeightRawKey = "mStrHmKeyKeyBoardheightRaw";
    public static String rootViewHeightKey = "mStrHmKeyRootviewHeight";
    public static String isKeyboardShowingKey = "mStrHmKeyIsKeyboardShowing";
    public static String isKeyboardShowingFlagKey = "mStrHmKeyIsKeyboardShowingFlag";

    private View contentChild;

    /**
     * Call after setContentView, so that android.R.id.content is a FrameLayout with a first child;
     * the cast to FrameLayout.LayoutParams in dispatchLayoutChange depends on that parent.
     */
    public AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentChild = content.getChildAt(0);
        contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                dispatchLayoutChange(contentChild);

            }
        });
        contentChild.setPadding(0, 0, 0, 0);
    }

    /**
     * Static, so every instance compares against the same previous height; starting at 0 makes the
     * first non-zero measurement count as a change.
     */
    private static int previousVisibleHeight = 0;
    private static int keyboardHeight = 0;

    /**
     * Returns an empty map when the visible height is unchanged, and the listener is not called in
     * that case.
     */
    private static HashMap<String, Integer> dispatchLayoutChange(View contentChild) {
        HashMap<String, Integer> data = new HashMap<>();
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
        int visibleHeight = getVisibleFrameHeight(contentChild);
        // Reset on each pass, so a pass with no change leaves it at 0.
        keyboardHeight = 0;
        if (visibleHeight != previousVisibleHeight) {
            int keyboardShowingFlag = 0;
            int rootView = contentChild.getRootView().getHeight();
            keyboardHeight = rootView - visibleHeight;
            // Quarter rule: root 2000 and visible 1200 give 800 > 500, so the child is set to 1200
            // and the flag to 1; visible 1900 gives 100 ≤ 500, so the child goes back to 2000 and
            // the flag to 0.
            if (keyboardHeight > (rootView / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = visibleHeight;
                keyboardShowingFlag = 1;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = rootView;
                keyboardShowingFlag = 0;
            }
            // Without this, the new height stored in the layout params is not applied until some
            // other layout happens.
            contentChild.requestLayout();
            data.put(keyboardHeightKey, keyboardHeight);
            data.put(keyboardHeightRawKey, visibleHeight);
            data.put(rootViewHeightKey, rootView);
            data.put(isKeyboardShowingKey, keyboardShowingFlag);
            data.put(isKeyboardShowingFlagKey, 1);
            // Applies the same quarter rule again to pick the Boolean passed to the listener.
            int root = contentChild.getRootView().getHeight();
            keyboardHeight = root - visibleHeight;
            if (keyboardHeight > (root / 4)) {
                getmOnLayoutListener().onLayoutChanged(data, true);
            } else {
                getmOnLayoutListener().onLayoutChanged(data, false);
            }
            // Stored only after dispatch, so the next pass is measured against this height.
            previousVisibleHeight = visibleHeight;
        }

        return data;
    }

    /**
     * Visible frame height is bottom minus top; for example, top 60 and bottom 1260 give 1200, so
     * a status bar inset at the top is excluded.
     */
    private static int getVisibleFrameHeight(View contentChild) {
        Rect r = new Rect();
        contentChild.getWindowVisibleDisplayFrame(r);
        Log.i("", "r.top ==" + r.top + " , r.bottom == " + r.bottom);
        return r.bottom - r.top;
    }
}
