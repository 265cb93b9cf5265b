// Small working replacement of EasyRatingDialog (com.github.fernandodev.easyratingdialog.library): counts the
// launches reported by onStart in its own preferences and, from the fifth one on, showIfNeeded shows a plain
// "rate this app" dialog until it is answered; "Rate now" opens the app's store page, "Later" starts the count
// again.
package com.github.fernandodev.easyratingdialog.library;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class EasyRatingDialog {

    private static final int LAUNCHES_BEFORE_ASKING = 5;
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_ANSWERED = "answered";

    private final Context context;
    private final SharedPreferences prefs;

    public EasyRatingDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE);
    }

    public void onStart() {
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    public void showIfNeeded() {
        if (prefs.getBoolean(KEY_ANSWERED, false) || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES_BEFORE_ASKING) {
            return;
        }
        // asked once per count of launches; answering stops it for good
        prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.w("EasyRatingDialog", "no store app", e);
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                    }
                })
                .show();
    }
}
