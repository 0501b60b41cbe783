// Stand-in for Play services' ApiException: how a failed sign-in task reports its failure.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
