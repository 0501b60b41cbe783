// Stand-in for Play services' Scope: an OAuth scope that a signed-in account may hold.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
