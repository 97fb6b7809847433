/*
 * Tests RadioHelper.ConnectivityHelperImpl against Robolectric's shadow system services. It
 * switches Bluetooth LE and Wi-Fi off and on, reading the state back after each switch, and checks
 * that isOnline follows whether the connectivity manager reports an active network.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.telmeno.naosdk.api.IConnectivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio control. */
@RunWith(RobolectricTestRunner.class)
public class RadioHelperTest {

    @Test
    public void radiosAreSwitchedAndReported() {
        Context context = RuntimeEnvironment.getApplication();
        // ConnectivityHelperImpl is an inner class, so it is built from a RadioHelper instance.
        IConnectivityHelper helper = new RadioHelper().new ConnectivityHelperImpl(context);

        assertTrue(helper.turnBleOff());
        assertFalse(helper.isBleON());
        // Turning BLE off when it is already off still reports success.
        assertTrue(helper.turnBleOff());
        assertTrue(helper.turnBleON());
        assertTrue(helper.isBleON());

        assertTrue(helper.turnWifiOFF());
        assertFalse(helper.isWifiON());
        assertTrue(helper.turnWiFiON());
        assertTrue(helper.isWifiON());
    }

    @Test
    public void onlineFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        IConnectivityHelper helper = new RadioHelper().new ConnectivityHelperImpl(context);
        // Robolectric's connectivity manager starts with an active network, so the helper begins
        // online.
        assertTrue(helper.isOnline());

        // Clearing the active network info is enough to make isOnline false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(helper.isOnline());
    }
}
