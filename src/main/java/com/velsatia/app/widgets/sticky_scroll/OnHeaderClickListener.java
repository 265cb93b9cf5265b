/*
 * Receives a tapped sticky header view together with its header id.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.view.View;

public interface OnHeaderClickListener {
    void onHeaderClick(View header, long headerId);
}
