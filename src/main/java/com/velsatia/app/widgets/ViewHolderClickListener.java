/*
 * Callback for a tap on a list item, identified by its position.
 */
package com.velsatia.app.widgets;

public interface ViewHolderClickListener {
    void onItemClick(int position);
}
