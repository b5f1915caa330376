// Stand-in for Google Play services' CommonStatusCodes: the status codes that the stand-in reports.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
