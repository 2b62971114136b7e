// Stand-in for Google Play services common (not served): the status code for available services.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
