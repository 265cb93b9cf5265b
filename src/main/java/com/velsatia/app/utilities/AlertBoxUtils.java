package com.velsatia.app.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds simple message dialogs with one button that dismisses them. The dialogs are returned
 * unshown; callers call show().
 */
public class AlertBoxUtils {

    public static AlertDialog createAlert(Context context, String message, String title) {
        return createAlertWithButton(context, message, title, "OK");
    }

    /**
     * An empty title leaves the dialog without a title bar.
     */
    public static AlertDialog createAlertWithButton(Context context, String message, String title, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }
}
