/*
 * Namespace for the app's custom permission constants, with none declared.
 */
package com.velsatia.app;

public final class Manifest {
    public static final class permission {
    }
}
