package com.telmeno.naosdk.api.external;

/**
 * Error codes reported to the listeners of the NAO services.
 */
public enum NAOERRORCODE {
    /** Any other failure, e.g. no NaoContext, no root URL, unreadable data. */
    GENERIC_ERROR,
    /** The server holds no data for the API key. */
    INVALID_API_KEY,
    /** The data could not be fetched from the server. */
    NETWORK_ERROR,
    /** A service was started before its data was synchronized. */
    MISSING_DATA,
    /** The location permission is not granted. */
    MISSING_PERMISSION
}
