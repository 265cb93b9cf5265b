/*
 * Package-private class where each instance holds its own private final monitor object.
 */
package com.velsatia.app.utilities;

class SyncLock {
    private final Object lock = new Object();
}
