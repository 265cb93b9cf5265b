// Small working replacement of ActiveAndroid's Log: info messages go to android.util.Log, under the tag
// "ActiveAndroid" when no tag is given.
package com.activeandroid.util;

public final class Log {

    private Log() {
    }

    public static int i(String msg) {
        return android.util.Log.i("ActiveAndroid", msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
