/*
 * Told whether synchronizing an API key's data succeeded or failed, and why.
 */
package com.telmeno.naosdk.api.external;

public interface NAOSyncListener {
    void onSynchronizationSuccess();

    void onSynchronizationFailure(NAOERRORCODE errorCode, String text);
}
