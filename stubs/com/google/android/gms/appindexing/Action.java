// Stand-in for App Indexing's Action (com.google.android.gms.appindexing): the type, name and URIs of a
// user action, which the stand-in AppIndexApi writes to android.util.Log.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    private final String type;
    private final String name;
    private final Uri webUri;
    private final Uri appUri;

    private Action(String type, String name, Uri webUri, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUri = webUri;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUri, Uri appUri) {
        return new Action(type, name, webUri, appUri);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + webUri + " " + appUri;
    }
}
