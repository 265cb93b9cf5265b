/*
 * Public class declared with no fields or methods.
 */
package com.velsatia.app.utilities;

public class ListViewScrollTracker {
}
