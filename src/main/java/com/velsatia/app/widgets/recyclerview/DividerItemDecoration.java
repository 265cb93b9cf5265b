/*
 * Draws a 5 dp band in a resource colour after every visible child of a RecyclerView and reserves
 * matching space for it. The orientation, checked against LinearLayout's constants, sets where
 * getItemOffsets leaves room: below each item or to its right. It also sets which draw method
 * onDraw calls, so the space and the band stay in step. The bands are painted in onDraw, beneath
 * the item views.
 */
package com.velsatia.app.widgets.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.velsatia.app.R;
import com.velsatia.app.utilities.Utils;

//Horizontal or vertical divider for RecyclerView
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Protected so the subclass can pick the same draw method. Once the constructor has run it
     * holds only LinearLayout.HORIZONTAL or VERTICAL.
     */
    protected int orientation;
    /**
     * One drawable is reused for every band, and its bounds are reset before each draw.
     */
    private Drawable divider;

    public DividerItemDecoration(Context context, int orientation) {
        divider = new ColorDrawable(context.getResources().getColor(R.color.color_grey_background));
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Any other value fails here, which keeps onDraw's two-way branch exhaustive.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Spans the parent's width inside its left and right padding, and starts each band below the
     * child's bottom margin. With a child bottom of 200, a bottom margin of 8 and dpToPx(5)
     * returning 15, the band covers 208 to 223.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + (Utils.dpToPx(5));
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draws a band across the parent's padded height, starting after each child's right margin.
     * It is always 5 dp wide.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + Utils.dpToPx(5);
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * A vertical orientation puts the 5 dp band in the bottom of outRect. A horizontal one puts
     * it in the right.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, 0, 0, Utils.dpToPx(5));
        } else {
            outRect.set(0, 0, Utils.dpToPx(5), 0);
        }
    }
}
