/*
 * Outcome of registering or unregistering on-site wake-up, passed to
 * NAOWakeUpRegistrationListener.
 */
package com.telmeno.naosdk.api.external;

public enum TNAOWAKEUP_REGISTER_STATUS {
    REGISTERED,
    UNREGISTERED,
    REGISTER_ERROR,
    UNREGISTER_ERROR
}
