/*
 * A popup layout that offers three choices: ask a friend, shop alone or cancel. Each matching
 * button click is reported with its event and the stored dialog to the listener set through
 * setmCustomPopupClickListener, and the listener decides whether to dismiss. With no listener, any
 * of the three simply dismisses the dialog. The view's saved state is nested in a Bundle under
 * INSTANCE_STATE_KEY and unwrapped on restore.
 */
package com.velsatia.app.widgets.popups;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SWRLBuyNowPopUp extends SWRLPopUpBase implements View.OnClickListener {

    public static String INSTANCE_STATE_KEY = "ARG_KEY_STR_INSTANCE_STATE";

    /**
     * These are the events reported to the listener, each naming the button that was clicked.
     */
    public enum BuyNowPopupClikedEvent {
        ASK_A_FRIEND,
        SHOP_ALONE,
        CANCEL
    }

    public SWRLBuyNowPopUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnBuyNowPopupClickedListener clickListener;
    private TextView askFriendButton;
    private TextView shopAloneButton;
    private TextView cancelButton;



    @Override
    public void onClick(View v) {
        // Buttons are matched by reference, so a click from a view that is none of the three does
        // nothing.
        if (v == this.askFriendButton) {
            if (clickListener != null) {
                clickListener.onPopupClicked(BuyNowPopupClikedEvent.ASK_A_FRIEND, dialog, v);
            } else {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        } else if (v == this.shopAloneButton) {
            if (clickListener != null) {
                clickListener.onPopupClicked(BuyNowPopupClikedEvent.SHOP_ALONE, dialog, v);
            } else {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        } else if (v == this.cancelButton) {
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

        // A non-Bundle state goes to the parent unchanged, while a Bundle is unwrapped first so
        // the parent gets back the state it saved.
        if (state instanceof Bundle) {
            restoreState((Bundle) state);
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
