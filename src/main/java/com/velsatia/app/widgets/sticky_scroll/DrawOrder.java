/*
 * Chooses whether sticky headers are painted beneath or above the item views.
 */
package com.velsatia.app.widgets.sticky_scroll;

public enum DrawOrder {
    OverItems,
    UnderItems
}
