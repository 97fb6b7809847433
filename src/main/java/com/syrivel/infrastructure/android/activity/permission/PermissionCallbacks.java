package com.syrivel.infrastructure.android.activity.permission;

/**
 * Told by {@link PermissionManager} when the device's Bluetooth or location state changes.
 */
public interface PermissionCallbacks {

    /**
     * @param state one of the BluetoothAdapter.STATE_* values
     */
    void onBluetoothStatusChanged(int state);

    void onLocationStatusChanged(boolean isRegistered);

    void onNotificationStatusChanged(boolean enabled);
}
