/*
 * Drives a pull-to-zoom hero at the top of a RecyclerView inside a CoordinatorLayout by changing
 * the hero image's layout height and shifting the hero item up by a quarter of its extra height.
 * Pulling past the top grows the hero in onNestedScroll. Scrolling toward the end shrinks it in
 * onNestedPreScroll while taking up the scroll, and releasing runs a restore animation back to the
 * collapsed height. An upward fling is recorded in onNestedFling and, through the listener from
 * getScrollListener, ends in a short overshoot chained to a restore. New touch input cancels the
 * shared animation fields, and onStartNestedScroll refuses to start while either one still runs.
 */
package com.velsatia.app.widgets.behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.utilities.HomerLogger;

public class PullToZoomBehavior extends CoordinatorLayout.Behavior<RecyclerView> {

    /**
     * Slots for the running animations, or null. Before a non-null value counts as running it is
     * checked with hasEnded, and whoever starts one animation first cancels the one that would
     * fight it.
     */
    HeroShrinkAnimation expandAnimation;
    HeroRestoreAnimation collapseAnimation = null;
    /**
     * Set by onNestedFling and read by the scroll listener. onStartNestedScroll and the start of
     * an overshoot reset it, so one fling triggers at most one overshoot.
     */
    boolean flinging = false;
    float flingVelocityY = 0;

    public PullToZoomBehavior() {
        super();
    }

    public PullToZoomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a new listener on each call. The behavior never registers it, so the fling overshoot
     * only happens once the caller adds it with addOnScrollListener.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new HeroScrollListener();
    }

    private class HeroScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only flings toward the top of the list, which have a negative velocity, are handled.
            if (flinging && flingVelocityY < 0) {
                // State 0 is SCROLL_STATE_IDLE. Every non-idle state change halves the stored
                // velocity, so -6000 becomes -3000 after one change, which damps the later
                // overshoot.
                if (newState != 0) {
                    flingVelocityY *= 0.5;
                }
                else {
                    final ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter) recyclerView.getAdapter();
                    if (adapter.getHero() != null && adapter.getHero().getProductId() != null && adapter.getHeroViewHolder() != null) {

                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                        int[] heroPosition = new int[2];
                        staggeredGridLayoutManager.findFirstVisibleItemPositions(heroPosition);

                        // Reads the first visible position in each of two spans. The overshoot
                        // starts only when position 0 is showing and the hero item sits at y 0,
                        // meaning the list rests at its very top; otherwise the velocity is halved
                        // and the check waits for the next idle state.
                        if (Math.min(heroPosition[0], heroPosition[1]) == 0 && adapter.getHeroViewHolder().itemView.getY() == 0) {
                            final int collapsedHeight = adapter.getHero().mediumHeightForColumn(1F, 0F);
                            flinging = false;

                            if (collapseAnimation != null) {
                                collapseAnimation.cancel();
                                collapseAnimation = null;
                            }

                            // A negative velocity makes the multiplier exceed 1. Velocity -4000
                            // with a max fling of 8000 gives 1 + 4000/16000 = 1.25, so a 400 px
                            // collapsed hero animates to 500 px; the fastest fling gives at most
                            // 1.5.
                            final float endHeightMultiplier = 1.0f - (flingVelocityY / (2.0f * recyclerView.getMaxFlingVelocity()));

                            // This animation measures its shift from collapsedHeight, not from its
                            // end height, so the item moves up by a quarter of the overshoot as
                            // the hero grows: 25 px with the numbers above.
                            expandAnimation = new HeroShrinkAnimation();
                            expandAnimation.setHeroImage(adapter.getHeroViewHolder().headerImage);
                            expandAnimation.setCollapsedHeight(collapsedHeight);
                            expandAnimation.setTranslatedView(adapter.getHeroViewHolder().itemView);
                            expandAnimation.setEndHeight((int) (collapsedHeight * endHeightMultiplier));
                            expandAnimation.setInterpolator(new DecelerateInterpolator());
                            expandAnimation.setDuration(200);
                            expandAnimation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // When the overshoot ends, an accelerating 200 ms restore
                                    // brings the hero back to collapsedHeight and its shift back
                                    // to 0.
                                    expandAnimation = null;
                                    collapseAnimation = new HeroRestoreAnimation();
                                    collapseAnimation.setEndHeight(collapsedHeight);
                                    collapseAnimation.setHeroImage(adapter.getHeroViewHolder().headerImage);
                                    collapseAnimation.setTranslatedView(adapter.getHeroViewHolder().itemView);
                                    collapseAnimation.setInterpolator(new AccelerateInterpolator());
                                    collapseAnimation.setDuration(200);

                                    adapter.getHeroViewHolder().headerImage.startAnimation(collapseAnimation);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            adapter.getHeroViewHolder().headerImage.startAnimation(expandAnimation);
                        } else {
                            flingVelocityY *= 0.5;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View directTargetChild, View target, int nestedScrollAxes) {
        // Each new nested scroll clears the fling flag so that a fling from an earlier gesture
        // can't trigger an overshoot.
        flinging = false;
        boolean accept = (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;

        // Vertical scrolls are refused while either animation still runs, so touch input never
        // fights an animated height. Animations that have finished are dropped here.
        if (accept) {
            if (collapseAnimation != null) {
                if (!collapseAnimation.hasEnded()) {
                    accept = false;
                }
                else {
                    collapseAnimation = null;
                }
            }

            if (expandAnimation != null) {
                if (!expandAnimation.hasEnded()) {
                    accept = false;
                }
                else {
                    expandAnimation = null;
                }
            }
        }

        return accept;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY, boolean consumed) {
        flinging = true;
        flingVelocityY = velocityY;
        // Returning false lets the RecyclerView run its own fling. Only the velocity is kept, for
        // the scroll listener.
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY) {
        // Not consuming the pre-fling lets the fling go on to onNestedFling.
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView recyclerView, View target) {
        super.onStopNestedScroll(coordinatorLayout, recyclerView, target);
        HomerLogger.log("onStopNestedScroll");

        final ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter) recyclerView.getAdapter();
        if (adapter.getHero() != null && adapter.getHero().getProductId() != null && adapter.getHeroViewHolder() != null) {
            final ViewGroup.LayoutParams layoutParams = adapter.getHeroViewHolder().headerImage.getLayoutParams();
            final int collapsedHeight = adapter.getHero().mediumHeightForColumn(1F, 0F);

            // On release the hero snaps back if it is still taller than collapsed: any overshoot
            // is cancelled and a decelerating restore runs down to collapsedHeight.
            if (collapsedHeight < layoutParams.height) {
                if (expandAnimation != null) {
                    expandAnimation.cancel();
                    expandAnimation = null;
                }

                collapseAnimation = new HeroRestoreAnimation();
                collapseAnimation.setEndHeight(collapsedHeight);
                collapseAnimation.setHeroImage(adapter.getHeroViewHolder().headerImage);
                collapseAnimation.setTranslatedView(adapter.getHeroViewHolder().itemView);
                collapseAnimation.setInterpolator(new DecelerateInterpolator());
                collapseAnimation.setDuration(200);
                adapter.getHeroViewHolder().headerImage.startAnimation(collapseAnimation);
            }
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, RecyclerView recyclerView, View target, int dx, int dy, int[] consumed) {
        // Fresh scroll input takes over from any animation, and the hero stays at whatever height
        // the animation last wrote.
        if (collapseAnimation != null) {
            collapseAnimation.cancel();
            collapseAnimation = null;
        }

        if (expandAnimation != null) {
            expandAnimation.cancel();
            expandAnimation = null;
        }

        // A positive dy means the content scrolls toward its end. Only then does the hero shrink
        // before the list moves.
        if (dy > 0) {
            final ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter) recyclerView.getAdapter();
            if (adapter.getHero() != null && adapter.getHero().getProductId() != null && adapter.getHeroViewHolder() != null) {
                int collapsedHeight = adapter.getHero().mediumHeightForColumn(1F, 0F);
                ViewGroup.LayoutParams layoutParams = adapter.getHeroViewHolder().headerImage.getLayoutParams();

                if (layoutParams.height > collapsedHeight) {

                    // The hero shrinks by half the scrolled distance until it reaches its collapsed height
                    if (dy / 2 >= layoutParams.height - collapsedHeight) {
                        // Take a collapsed height of 400 and a current height of 500. A dy of 250
                        // gives 125 >= 100, so 100 px is consumed and the height snaps to 400. A
                        // dy of 30 gives 15 < 100, so all 30 px are consumed, the height drops to
                        // 485 and the item shifts up 85/4 = 21 px.
                        consumed[1] = layoutParams.height - collapsedHeight;
                        layoutParams.height = collapsedHeight;
                    }
                    else {
                        consumed[1] = dy;
                        // With integer division, a dy of 1 is consumed with no shrink.
                        layoutParams.height -= dy / 2;
                    }
                    adapter.getHeroViewHolder().headerImage.setLayoutParams(layoutParams);
                    adapter.getHeroViewHolder().itemView.setTranslationY(_translatedViewDelta(layoutParams, collapsedHeight) * -1);


                }
                else {
                    // At or below the collapsed height nothing is consumed and the list scrolls
                    // normally.
                    consumed[1] = 0;
                }
            }
        }
        else {
            consumed[1] = 0;
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView recyclerView, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Negative unconsumed dy is a pull past the top of the list. It grows the hero one pixel
        // per pixel, only once the hero image has loaded, and no upper bound is applied here.
        if (dyUnconsumed < 0) {
            final ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter) recyclerView.getAdapter();
            if (adapter.getHero() != null && adapter.getHero().getProductId() != null && adapter.getHeroViewHolder() != null) {
                if (adapter.getHeroViewHolder().imageLoaded) {
                    ViewGroup.LayoutParams layoutParams = adapter.getHeroViewHolder().headerImage.getLayoutParams();
                    layoutParams.height -= dyUnconsumed;
                    adapter.getHeroViewHolder().headerImage.setLayoutParams(layoutParams);

                    int collapsedHeight = adapter.getHero().mediumHeightForColumn(1F, 0F);
                    // Pulling 40 px on a 400 px collapsed hero makes it 440 px and shifts the item
                    // up 10 px.
                    adapter.getHeroViewHolder().itemView.setTranslationY(_translatedViewDelta(layoutParams, collapsedHeight) * -1);
                }
            }
        }
    }

    /**
     * Moves the hero height linearly from its height at start to endHeight. The shift is measured
     * from endHeight, so it reaches 0 on the last frame.
     */
    class HeroRestoreAnimation extends Animation {
        private float startHeight;
        private int endHeight;
        private ImageView heroImage;
        private View translatedView;

        public HeroRestoreAnimation() {
            super();
        }

        public void setTranslatedView(View translatedView) {
            this.translatedView = translatedView;
        }

        public void setEndHeight(int endHeight) {
            this.endHeight = endHeight;
        }

        public void setHeroImage(ImageView heroImage) {
            this.heroImage = heroImage;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // The start height is read when the view first draws the animation, not when it is
            // built, so it reflects any changes made before that.
            super.initialize(width, height, parentWidth, parentHeight);
            if (heroImage != null) {
                try {
                    startHeight = (float) heroImage.getLayoutParams().height;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            try {
                if (heroImage != null) {
                    ViewGroup.LayoutParams layoutParams = heroImage.getLayoutParams();
                    // With start 500, end 400 and t 0.5 the height is 450 and the item is 12 px
                    // up. At t 1 the height is 400 and the item is 0 px up.
                    layoutParams.height = (int) (((1.0f - interpolatedTime) * (startHeight - endHeight)) + endHeight);
                    translatedView.setTranslationY(-1 * _translatedViewDelta(layoutParams, endHeight));
                    heroImage.setLayoutParams(layoutParams);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that each frame changes layout bounds, since new layout params
            // are set on every step.
            return true;
        }
    }

    /**
     * Moves the hero height from its start to endHeight but measures the shift from
     * collapsedHeight, so an end height above collapsed leaves the item shifted up when the
     * animation finishes.
     */
    class HeroShrinkAnimation extends Animation {
        private float startHeight;
        private int endHeight;
        private View translatedView;
        private int collapsedHeight;
        private ImageView heroImage;

        public HeroShrinkAnimation() {
            super();
        }

        public void setTranslatedView(View translatedView) {
            this.translatedView = translatedView;
        }

        public void setCollapsedHeight(int collapsedHeight) {
            this.collapsedHeight = collapsedHeight;
        }

        public void setEndHeight(int endHeight) {
            this.endHeight = endHeight;
        }

        public void setHeroImage(ImageView heroImage) {
            this.heroImage = heroImage;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            if (heroImage != null) {
                try {
                    startHeight = (float) heroImage.getLayoutParams().height;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            try {
                if (heroImage != null) {
                    ViewGroup.LayoutParams layoutParams = heroImage.getLayoutParams();
                    // With start 400, end 500 and t 0.5 the height is 450 and the shift is 12 px
                    // up.
                    layoutParams.height = (int) (startHeight + ((endHeight - startHeight) * interpolatedTime));
                    heroImage.setLayoutParams(layoutParams);
                    translatedView.setTranslationY(-1 * _translatedViewDelta(layoutParams, collapsedHeight));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Gives the integer quarter of the hero's height above collapsedHeight, which is negative
     * below it. Callers negate it to shift upward; for example 480 over 400 gives 20.
     */
    private static int _translatedViewDelta(final ViewGroup.LayoutParams heroLayoutParams, final int collapsedHeight) {
        return (heroLayoutParams.height - collapsedHeight) / 4;
    }
}
