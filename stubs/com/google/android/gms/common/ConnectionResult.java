// Stand-in for Play services' ConnectionResult (com.google.android.gms.common): the result code the stand-in
// GooglePlayServicesUtil answers.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
