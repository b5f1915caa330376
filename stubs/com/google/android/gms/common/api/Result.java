// Stand-in for Google Play services' Result: the outcome of a call, a() being its Status (getStatus).
package com.google.android.gms.common.api;

public interface Result {

    Status a();
}
