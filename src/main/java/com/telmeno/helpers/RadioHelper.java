/*
 * Switches the Bluetooth and Wi-Fi radios on and off and reports radio and network state for an
 * Android context. The turn methods ask the system to change state, then poll until the target
 * state is seen or a timeout passes, and return whether it was reached; they block the calling
 * thread meanwhile. All four are static synchronized methods on the same class lock, so two
 * toggles never run at once. ConnectivityHelperImpl exposes these static helpers through the
 * IConnectivityHelper type, holding the application context it passes to each.
 */
package com.telmeno.helpers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telmeno.naosdk.api.IConnectivityHelper;

public class RadioHelper {
    private static final String LOG_TAG = "d";

    /**
     * Below API 18 the static default adapter is used; from API 18 on, the adapter comes from
     * BluetoothManager, the newer call the lint annotation allows.
     */
    @SuppressLint("NewApi")
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter adapter;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            adapter = BluetoothAdapter.getDefaultAdapter();
        else
            adapter = bluetoothManager.getAdapter();
        return adapter;
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A network that is still connecting counts as online; with no active network the result is
     * false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Blocks the caller for up to about 3.2 seconds while the adapter shuts down.
     */
    public synchronized static boolean turnBluetoothOff(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            Log.alwaysError(LOG_TAG, "Cannot get Bluetooth adapter");
            return (false);
        }
        // Any state other than on or turning on, including turning off, counts as already stopped
        // and returns true at once.
        if (adapter.getState() != BluetoothAdapter.STATE_ON && adapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
            Log.alwaysWarn(LOG_TAG, "Bluetooth hardware already stopped !");
            return true;
        }
        Log.alwaysWarn(LOG_TAG, "bluetooth.disable()");
        adapter.disable();
        Log.alwaysWarn(LOG_TAG, "Waiting for bluetooth hardware to get stopped...");
        int i = 0;
        // Checks every 200 ms while the counter is at most 3000, so up to 16 sleeps. An
        // interrupted sleep does not advance the counter and so adds another round; the interrupt
        // is printed and dropped.
        while (adapter.getState() != BluetoothAdapter.STATE_OFF && i <= 3000) {
            try {
                Thread.sleep(200);
                i += 200;
                Log.alwaysWarn(LOG_TAG, "Waiting for bluetooth hardware to get stopped...");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The state is read again after the loop, so false means the adapter was still not off
        // when the wait ran out.
        if (adapter.getState() != BluetoothAdapter.STATE_OFF) {
            Log.alwaysWarn(LOG_TAG, "Failed to stop bluetooth hardware !");
            return false;
        }
        Log.alwaysWarn(LOG_TAG, "Bluetooth hardware stopped !");
        return true;
    }


    public synchronized static boolean turnBluetoothOn(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            Log.alwaysError(LOG_TAG, "Cannot get Bluetooth adapter");
            return (false);
        }
        // As in turnBluetoothOff, TURNING_ON counts as already on and returns true without
        // waiting.
        if (adapter.getState() != BluetoothAdapter.STATE_ON && adapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
            Log.alwaysWarn(LOG_TAG, "bluetooth.enable()");
            adapter.enable();

            Log.alwaysWarn(LOG_TAG, "Waiting for bluetooth hardware to get started...");
            int i = 0;
            // Same timing as the stop loop: up to 16 polls of 200 ms.
            while (adapter.getState() != BluetoothAdapter.STATE_ON && i <= 3000) {
                try {
                    Thread.sleep(200);
                    i += 200;
                    Log.alwaysWarn(LOG_TAG, "Waiting for bluetooth hardware to get started...");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                Log.alwaysWarn(LOG_TAG, "Failed to start bluetooth hardware !");
                return false;
            }
            Log.alwaysWarn(LOG_TAG, "Bluetooth hardware started !");
            return true;
        } else {
            Log.alwaysWarn(LOG_TAG, "Bluetooth hardware already started !");
            return true;
        }
    }

    /**
     * The result is the enabled flag read after up to 40 checks of 250 ms, about 10 seconds.
     * Unlike the Bluetooth loops, an interrupted sleep still counts as one check.
     */
    public synchronized static boolean turnWifiOn(Context context) {
        WifiManager manager = getWifiManager(context);
        if (manager == null) {
            Log.alwaysError(LOG_TAG, "Cannot get WiFi manager");
            return (false);
        }
        // The boolean returned by setWifiEnabled is not used; success is judged only by the polled
        // state.
        manager.setWifiEnabled(true);

        {
            int i = 0;
            while (i < 40 && !manager.isWifiEnabled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }

        return manager.isWifiEnabled();
    }

    public synchronized static boolean turnWifiOff(Context context) {
        WifiManager manager = getWifiManager(context);
        if (manager == null) {
            Log.alwaysError(LOG_TAG, "Cannot get WiFi manager");
            return (false);
        }
        manager.setWifiEnabled(false);

        {
            int i = 0;
            // Mirrors turnWifiOn, waiting for the enabled flag to drop instead of rise.
            while (i < 40 && manager.isWifiEnabled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }

        return !manager.isWifiEnabled();
    }


    /**
     * As an inner class it can only be created through a RadioHelper instance. Each method
     * forwards to a static helper, so the blocking and timeouts above apply to the turn methods
     * here.
     */
    public class ConnectivityHelperImpl extends IConnectivityHelper {
        private Context context;

        public ConnectivityHelperImpl(Context context) {
            // The application context is stored rather than the one passed in, so a passed
            // Activity is not held by this object.
            this.context = context.getApplicationContext();
        }

        @Override
        public boolean isBleON() {
            return isBluetoothOn(context);
        }

        @Override
        public boolean isOnline() {
            return RadioHelper.isOnline(context);
        }

        @Override
        public boolean isWifiON() {
            return isWifiOn(context);
        }

        @Override
        public boolean turnBleON() {
            return turnBluetoothOn(context);
        }

        @Override
        public boolean turnBleOff() {
            return turnBluetoothOff(context);
        }

        @Override
        public boolean turnWiFiON() {
            return turnWifiOn(context);
        }

        @Override
        public boolean turnWifiOFF() {
            return turnWifiOff(context);
        }
    }

    /**
     * Only STATE_ON reads as on here, while turnBluetoothOn also accepts TURNING_ON. A device
     * without Bluetooth reads as off.
     */
    private static boolean isBluetoothOn(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Reads the current flag without waiting or toggling.
     */
    private static boolean isWifiOn(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }
}
