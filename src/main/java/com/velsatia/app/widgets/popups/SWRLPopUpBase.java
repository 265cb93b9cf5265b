/*
 * Base layout for the popups. It holds the Dialog that subclasses dismiss or pass to listeners;
 * callers set it through setmDialog, and it may be null.
 */
package com.velsatia.app.widgets.popups;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SWRLPopUpBase extends RelativeLayout {

    protected Dialog dialog;

    public void setmDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    protected SWRLPopUpBase() {
        super(null);
    }

    protected SWRLPopUpBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
