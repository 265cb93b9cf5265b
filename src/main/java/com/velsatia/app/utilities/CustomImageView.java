/*
 * Gives an image a press effect: on touch-down it shrinks to 93% and on release or cancel it
 * animates back to targetScale. Each event builds ObjectAnimators on the view's scaleX and scaleY
 * properties and runs them together in an AnimatorSet. That set is kept in a field so the release
 * and cancel paths can stop the running press animation before starting their own. Every action
 * except ACTION_UP reports the touch as handled.
 */
package com.velsatia.app.utilities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    private ObjectAnimator pressScaleX;
    private ObjectAnimator pressScaleY;
    private AnimatorSet animatorSet;
    /**
     * Scale restored on release or cancel; nothing here assigns it, so it stays 1.
     */
    private float targetScale = 1f;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator scaleXAnimator;

    protected CustomImageView() {
        super(null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.logDebug("customimage view", "action" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With a single value, ofFloat animates from the current scale to 0.93, so a press
                // that interrupts a release continues from wherever the view is.
                pressScaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.93f);
                pressScaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.93f);
                animatorSet = new AnimatorSet();
                animatorSet.play(pressScaleX).with(pressScaleY);
                animatorSet.start();
                break;
            case MotionEvent.ACTION_UP:
                Logger.logDebug("customimage view", "action up");
                // Stops the shrink at its current scale. This relies on an earlier ACTION_DOWN
                // having created animatorSet.
                animatorSet.cancel();
                animatorSet = new AnimatorSet();
                // Starts from the live scale, e.g. 0.96 if the press animation was cut short, and
                // ends at 1, so the view does not jump.
                scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", this.getScaleX(), targetScale);
                scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", this.getScaleY(), targetScale);
                animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // ACTION_UP alone reports the event as not consumed.
                return false;
            case MotionEvent.ACTION_CANCEL:
                animatorSet.cancel();
                animatorSet = new AnimatorSet();
                scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", this.getScaleX(), targetScale);
                scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", this.getScaleY(), targetScale);
                animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                animatorSet.start();
                break;
        }

        // Returning true for ACTION_DOWN keeps the later move, up and cancel events of the gesture
        // coming to this view.
        return true;
    }
}
