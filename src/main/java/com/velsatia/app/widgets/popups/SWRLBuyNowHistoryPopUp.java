/*
 * A popup layout with one cancel action. A click on the cancel button goes to the listener from
 * setmCustomPopupClickListener as CANCEL along with the stored dialog, or dismisses that dialog
 * itself when no listener is set. Saved state wraps the parent's state in a Bundle under
 * INSTANCE_STATE_KEY, and restore unwraps it before handing it to the parent.
 */
package com.velsatia.app.widgets.popups;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SWRLBuyNowHistoryPopUp extends SWRLPopUpBase implements View.OnClickListener {

    public static String INSTANCE_STATE_KEY = "ARG_KEY_STR_INSTANCE_STATE";

    public enum BuyNowPopupClikedEvent {
        ASK_A_FRIEND,
        SHOP_ALONE,
        CANCEL
    }

    public SWRLBuyNowHistoryPopUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnBuyNowPopupClickedListener clickListener;
    private TextView cancelButton;



    @Override
    public void onClick(View v) {
        // Views are matched by reference, so clicks from any other view are ignored.
        if (v == this.cancelButton) {
            if (clickListener != null) {
                clickListener.onPopupClicked(BuyNowPopupClikedEvent.CANCEL, dialog, v);
            } else {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    /*
    InstanceState Logic
     */

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {
            restoreState((Bundle) state);
            // Only the wrapped parent state is passed up, because the parent expects the state it
            // saved itself.
            state = ((Bundle) state).getParcelable(INSTANCE_STATE_KEY);
        }
        super.onRestoreInstanceState(state);
    }

    private void restoreState(Bundle bundle) {
    }


    public void setmCustomPopupClickListener(OnBuyNowPopupClickedListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnBuyNowPopupClickedListener {
        void onPopupClicked(BuyNowPopupClikedEvent clikedEvent, Dialog dialog, View view);
    }
}
