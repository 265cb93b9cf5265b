// Small working replacement of QuickAction's ActionItem (com.example.manishdeora.quickaction): the id, title
// and optional icon of one entry in a QuickAction popup.
package com.example.manishdeora.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {

    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
