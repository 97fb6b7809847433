// Stands in for Google Play services (com.google.android.gms.common.api), which this machine lacks:
// a failure that the user could resolve, with its status code.
package com.google.android.gms.common.api;

public class ResolvableApiException extends Exception {
    private final int statusCode;

    public ResolvableApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
