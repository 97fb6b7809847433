package com.telmeno.naosdk.api.external;

/**
 * What every service listener receives: the errors of its service.
 */
public interface NAOServiceListener {
    void onError(NAOERRORCODE errorCode, String text);
}
