// Stand-in for Play services' Api (com.google.android.gms.common.api): a token naming an API that a
// GoogleApiClient is built with (AppIndex.API).
package com.google.android.gms.common.api;

public class Api {
}
