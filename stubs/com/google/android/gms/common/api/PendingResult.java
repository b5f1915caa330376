// Stand-in for Google Play services' PendingResult. The stand-in works out its results at once
// (from Android's own state), so await() hands back the ready result without waiting.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
