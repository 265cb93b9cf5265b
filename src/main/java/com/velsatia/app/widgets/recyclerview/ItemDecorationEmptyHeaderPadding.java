/*
 * Reuses the divider decoration but gives the item at adapter position 0 a 35 dp top offset in
 * place of the divider's 5 dp gap.
 */
package com.velsatia.app.widgets.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.velsatia.app.utilities.Utils;

/**
 * Item decoration
 * Adds empty padding on the top of the first item in list
 */
public class ItemDecorationEmptyHeaderPadding extends DividerItemDecoration {

    public ItemDecorationEmptyHeaderPadding(Context context, int orientation) {
        super(context, orientation);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == 0) {
            // set replaces the whole rect, so the first item loses the bottom or right divider
            // space that the parent just assigned. Every other item keeps it.
            outRect.set(0, Utils.dpToPx(35), 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }
}
