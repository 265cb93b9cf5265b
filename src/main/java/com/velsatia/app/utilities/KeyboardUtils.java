/*
 * Declares only a private static SyncLock, created when the class first loads.
 */
package com.velsatia.app.utilities;

public class KeyboardUtils {
    private static SyncLock tracker = new SyncLock();
}
