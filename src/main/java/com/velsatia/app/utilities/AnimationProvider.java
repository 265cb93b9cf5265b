/*
 * Keeps process-wide Rebound springs that are created lazily from one shared SpringSystem, along
 * with listeners that turn spring values into view scale and alpha or into RecyclerView scroll
 * offsets. Each start method configures its spring only when the spring is at rest. It sets the
 * start value, attaches a listener, and then sets the end value, which starts the motion. Both
 * recycler listeners remove themselves once their spring comes to rest, so the next start attaches
 * a single new listener. Both they and BouncySpringListener read values from a specific static
 * spring rather than the one passed in.
 */
package com.velsatia.app.utilities;

import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

import java.util.ArrayList;

public class AnimationProvider {

    /**
     * Static, so every caller shares these springs; the getters create one on first use and the
     * setters replace it.
     */
    private static SpringSystem mSpringSystem;
    private static Spring mBouncySpring;
    private static Spring mGrowHorizontalSpring;
    private static Spring mBouncyRecyclerSpring;
    private static Spring mBouncyRecyclerSpringWhileComingFromArchive;

    /**
     * Created through getmSpringSystem, so it runs on the same shared system as the other springs.
     */
    public static Spring getmBouncyRecyclerSpringWhileComingFromArchive() {
        if (mBouncyRecyclerSpringWhileComingFromArchive == null)
            mBouncyRecyclerSpringWhileComingFromArchive = getmSpringSystem().createSpring();
        return mBouncyRecyclerSpringWhileComingFromArchive;
    }

    public static Spring getmBouncyRecyclerSpring() {
        if (mBouncyRecyclerSpring == null)
            mBouncyRecyclerSpring = getmSpringSystem().createSpring();
        return mBouncyRecyclerSpring;
    }

    public static void setmBouncyRecyclerSpring(Spring bouncyRecyclerSpring) {
        AnimationProvider.mBouncyRecyclerSpring = bouncyRecyclerSpring;
    }

    /**
     * Created once on first use; setmSpringSystem affects only springs created after the swap.
     */
    public static SpringSystem getmSpringSystem() {
        if (mSpringSystem == null)
            mSpringSystem = SpringSystem.create();
        return mSpringSystem;
    }

    public static void setmSpringSystem(SpringSystem mSpringSystem) {
        AnimationProvider.mSpringSystem = mSpringSystem;
    }

    public static Spring getmBouncySpring() {
        if (mBouncySpring == null)
            mBouncySpring = getmSpringSystem().createSpring();
        return mBouncySpring;
    }

    public static void setmBouncySpring(Spring mBouncySpring) {
        AnimationProvider.mBouncySpring = mBouncySpring;
    }

    public static Spring getmGrowHorizontalSpring() {
        if (mGrowHorizontalSpring == null)
            mGrowHorizontalSpring = getmSpringSystem().createSpring();
        return mGrowHorizontalSpring;
    }

    public static void setmGrowHorizontalSpring(Spring growHorizontalSpring) {
        AnimationProvider.mGrowHorizontalSpring = growHorizontalSpring;
    }

    /**
     * The at-rest guard ignores calls made while the spring is moving, so listeners do not pile
     * up. Bounciness 4 and speed 1 drive the value from 1 down to 0, and recyclerView is not read
     * here.
     */
    public static void startBouncyRecyclerAnimation(LinearLayoutManager layoutManager, RecyclerView recyclerView, int targetHeight) {
        try {
            if (getmBouncyRecyclerSpring().isAtRest()) {
                final SpringConfig config = SpringConfig.fromBouncinessAndSpeed(4, 1);
                getmBouncyRecyclerSpring().setSpringConfig(config);
                getmBouncyRecyclerSpring().setCurrentValue(1f);
                getmBouncyRecyclerSpring().addListener(new BouncyRecyclerViewSpringListener(layoutManager, targetHeight));
                getmBouncyRecyclerSpring().setEndValue(0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern on a separate spring, but the value runs from 0 up to 1 and drives
     * BouncyRecyclerViewFirstTimeSpringListener.
     */
    public static void startBouncyRecyclerAnimationFromArchive(LinearLayoutManager layoutManager, RecyclerView recyclerView, int targetHeight) {
        try {
            if (getmBouncyRecyclerSpringWhileComingFromArchive().isAtRest()) {
                final SpringConfig config = SpringConfig.fromBouncinessAndSpeed(4, 1);
                getmBouncyRecyclerSpringWhileComingFromArchive().setSpringConfig(config);
                getmBouncyRecyclerSpringWhileComingFromArchive().setCurrentValue(0f);
                getmBouncyRecyclerSpringWhileComingFromArchive().addListener(new BouncyRecyclerViewFirstTimeSpringListener(layoutManager, targetHeight));
                getmBouncyRecyclerSpringWhileComingFromArchive().setEndValue(1f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales and fades a fixed list of views together; it must be attached to getmBouncySpring,
     * because that is the spring it reads.
     */
    public static class BouncySpringListener extends SimpleSpringListener {

        private ArrayList<View> views;

        public BouncySpringListener(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            super.onSpringUpdate(spring);
            try {
                // You can observe the updates in the spring
                // state by asking its current value in onSpringUpdate.
                float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(getmBouncySpring().getCurrentValue(), 0, 1, 0, 1);
                for (final View view : views) {
                    view.setScaleX(mappedValue);
                    view.setScaleY(mappedValue);
                    view.setAlpha(mappedValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            super.onSpringAtRest(spring);
            try {
                double currentValue = spring.getCurrentValue();
                // Only a rest at exactly 0 hides the views; a rest at 1 leaves them visible.
                if (currentValue == 0) {
                    for (final View view : views) {
                        view.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the list's last item from a 40dp offset down to 0 as the archive spring rises from 0
     * to 1.
     */
    public static class BouncyRecyclerViewFirstTimeSpringListener extends SimpleSpringListener {

        private int offset = 0;
        private float progress = 0;
        private LinearLayoutManager layoutManager;
        private Integer targetHeight;
        /**
         * Static and volatile, so the latest computed offset is shared with other threads and
         * instances.
         */
        public static volatile int mappedOffset;

        public BouncyRecyclerViewFirstTimeSpringListener(LinearLayoutManager layoutManager, int targetHeight) {
            this.layoutManager = layoutManager;
            this.targetHeight = targetHeight;
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            super.onSpringUpdate(spring);
            try {
                // The reversed range maps 1 to 0 and 0 to 40dp; if dpToPx(40) were 120, a spring
                // value of 0.25 would give 90.
                mappedOffset = (int) SpringUtil.mapValueFromRangeToRange(AnimationProvider.getmBouncyRecyclerSpringWhileComingFromArchive().getCurrentValue(), 1, 0, (double) Utils.dpToPx(40), 0);
                // The offset is measured from the list's start edge for the last adapter position.
                layoutManager.scrollToPositionWithOffset(layoutManager.getItemCount() - 1, mappedOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onSpringAtRest(Spring spring) {
            super.onSpringAtRest(spring);
            // Detaching here lets a later start add one new listener without duplicates.
            spring.removeListener(this);
        }

        /**
         * Needs offset and layoutManager assigned before the scroller asks for a vector, because
         * computeScrollVectorForPosition reads both.
         */
        public static class LinearSmoothScrollerWithOffset extends LinearSmoothScroller {

            int offset;
            private LinearLayoutManager layoutManager;

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Uses the layout manager's vector, with the vertical part replaced by the offset.
                PointF retPoint = layoutManager.computeScrollVectorForPosition(targetPosition);
                retPoint.y = offset + Utils.dpToPx(40);
                HomerLogger.debug("mappedValue ::" + offset);
                return retPoint;
            }

            /**
             * Protected, so only subclasses and classes in this package can create it.
             */
            protected LinearSmoothScrollerWithOffset() {
                super(null);
            }

        }
    }

    /**
     * Moves the last item from targetHeight + 40dp to 40dp as the main recycler spring falls from
     * 1 to 0.
     */
    public static class BouncyRecyclerViewSpringListener extends SimpleSpringListener {

        private int offset = 0;
        private float progress = 0;
        private LinearLayoutManager layoutManager;
        private Integer targetHeight;
        public static volatile int mappedOffset;

        public BouncyRecyclerViewSpringListener(LinearLayoutManager layoutManager, int targetHeight) {
            this.layoutManager = layoutManager;
            this.targetHeight = targetHeight;
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            super.onSpringUpdate(spring);
            try {
                // With targetHeight 300, a value of 1 gives 300 and 0.5 gives 150; the 40dp is
                // added afterwards.
                mappedOffset = (int) SpringUtil.mapValueFromRangeToRange(getmBouncyRecyclerSpring().getCurrentValue(), 1, 0, (double) (targetHeight), 0);
                layoutManager.scrollToPositionWithOffset(layoutManager.getItemCount() - 1, mappedOffset + Utils.dpToPx(40));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            super.onSpringAtRest(spring);
            spring.removeListener(this);
        }

        /**
         * Same vector rule as the scroller in the archive listener: the vertical part is offset
         * plus 40dp.
         */
        public static class LinearSmoothScrollerWithOffset extends LinearSmoothScroller {

            int offset;
            private LinearLayoutManager layoutManager;

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Uses the layout manager's vector, with the vertical part replaced by the offset.
                PointF retPoint = layoutManager.computeScrollVectorForPosition(targetPosition);
                retPoint.y = offset + Utils.dpToPx(40);
                HomerLogger.debug("mappedValue ::" + offset);
                return retPoint;
            }

            protected LinearSmoothScrollerWithOffset() {
                super(null);
            }

        }
    }
}
