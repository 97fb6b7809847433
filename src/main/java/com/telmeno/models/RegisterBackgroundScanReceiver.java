package com.telmeno.models;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.naosdk.controllers.GeofenceWakeUpController;

/**
 * Registered by the coverage job: when Bluetooth is back on, the job is started again, with its
 * previous action.
 */
public class RegisterBackgroundScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
            GeofenceWakeUpController.startCoverageJob(context, null);
        }
    }
}
