/*
 * Declares one private static string cache field that starts as null.
 */
package com.velsatia.app.utilities;

public class NetUtils {
    private static String cachedValue = null;
}
