package com.velsatia.app.utilities.api;

/**
 * User-facing message strings. The fields are public and not final, so any code can replace them
 * at runtime.
 */
public class VolleyErrorHelper {

    //error to show when there is some server or network error
    public  static String genericErrorMessage = "Some thing went wrong ,Please try again after some time";

    //error to show when there is a connection error
    public static String networkErrorMessage = "Please check your internet connection and try again.";

    //error to show when the request should be retried later
    public static String retryErrorMessage = "Please try again after some time ";
}
