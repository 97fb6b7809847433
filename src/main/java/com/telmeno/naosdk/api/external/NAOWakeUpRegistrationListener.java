package com.telmeno.naosdk.api.external;

/**
 * Tells the app how the registration (or removal) of the on-site wake-up went.
 */
public interface NAOWakeUpRegistrationListener {
    void onStatusChanged(TNAOWAKEUP_REGISTER_STATUS status, String message);
}
