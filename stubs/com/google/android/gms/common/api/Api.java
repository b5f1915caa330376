// Stand-in for Google Play services' Api token: names an API that a GoogleApiClient is built for.
// The stand-in serves every API through Android itself, so the token only carries its name.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
