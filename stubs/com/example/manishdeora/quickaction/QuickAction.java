// Small working replacement of QuickAction (com.example.manishdeora.quickaction): a PopupWindow shown above
// (or, without room, below) an anchor view, listing its action items as TextViews in a row (orientation 0) or
// a column (1); a click reports the item and dismisses the popup, and every dismissal is reported.
package com.example.manishdeora.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout itemsView;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        itemsView = new LinearLayout(context);
        itemsView.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        window = new PopupWindow(itemsView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal reaches the listener here, including one caused by an item
                // click; the QuickAction library calls it only when the popup closes without an
                // item having been chosen.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(final ActionItem item) {
        final int pos = itemsView.getChildCount();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        TextView view = new TextView(context);
        view.setText(item.title);
        view.setTextColor(Color.WHITE);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, item.actionId);
                }
                // Every click closes the popup in this stub, while the library keeps it open for
                // an ActionItem marked sticky.
                dismiss();
            }
        });
        itemsView.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * The library's animation styles (1 to 5) name no window animation resource here, so none is applied.
     */
    public void setAnimStyle(int animStyle) {
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        itemsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = itemsView.getMeasuredWidth();
        int height = itemsView.getMeasuredHeight();
        if (location[1] >= height) {
            int x = Math.max(0, location[0] + (anchor.getWidth() - width) / 2);
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, location[1] - height);
        } else {
            window.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        window.dismiss();
    }
}
