/*
 * Shows a caller-supplied view as a full-screen dialog fragment without frame or title.
 * onCreateView inflates alert_l, finds the wrapper, notifies the load listener and then moves the
 * stored view into the wrapper. setmContentView works before or after that, because
 * refreshContentView does nothing until both the view and the wrapper exist. The popup dismisses
 * itself whenever the fragment pauses.
 */
package com.velsatia.app.widgets.popups;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velsatia.app.R;

public class FragmentCustomPopup extends DialogFragment {

    private View contentView = null;
    private RelativeLayout contentWrapper = null;
    private OnDialogFragmentUiLoadListener uiLoadListener = null;

    public void setmFragmentUiLoadListener(OnDialogFragmentUiLoadListener listener) {
        uiLoadListener = listener;
    }

    public void setmContentView(View contentView) {
        this.contentView = contentView;
        refreshContentView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-frame style makes the dialog window draw only the inflated layout.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null) {
            try {
                Window window = getDialog().getWindow();
                // The transparent background lets the layout's own background show, and the
                // fullscreen flag hides the status bar.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.alert_l, null);

        this.bindViews(contentView);
        this.bindListeners(contentView);
        // The listener runs before the refresh, so it can supply the content view through
        // setmContentView at this point and still have it attached.
        this.notifyUiLoaded(contentView);
        return contentView;
    }

    private void bindViews(View contentView) {
        contentWrapper = (RelativeLayout) contentView.findViewById(R.id.alert_l_rl_cvWrapper);
    }

    private void bindListeners(View contentView) {
    }

    private void notifyUiLoaded(View contentView) {
        if (uiLoadListener != null) {
            uiLoadListener.onUiLoaded(this);
        }
        this.refreshContentView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets content, so it is done
        // here rather than in onActivityCreated.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void refreshContentView() {
        if (this.contentView != null && contentWrapper != null) {
            // Clearing the wrapper first means repeated refreshes leave a single copy of the
            // content view.
            contentWrapper.removeAllViews();
            contentWrapper.addView(this.contentView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pausing closes the popup, so it does not come back after the host goes to the
            // background. A dismiss that fails at this stage is only logged.
            this.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface OnDialogFragmentUiLoadListener {
        public void onUiLoaded(DialogFragment dialogFragment);
    }

}
