// Stands in for Google Play services (com.google.android.gms.common.api), which this machine lacks:
// a failure that the user could resolve, with its status code.
package com.google.android.gms.common.api;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(int statusCode, String message) {
        super(statusCode, message);
    }
}
