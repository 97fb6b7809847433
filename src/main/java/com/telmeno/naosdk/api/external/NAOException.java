package com.telmeno.naosdk.api.external;

/**
 * Thrown by NAOServicesConfig when no NaoContext is running.
 */
public class NAOException extends Exception {

    public NAOException(String message) {
        super(message);
    }
}
