/*
 * Runs a Wi-Fi scanning loop on its own looper thread, WS_Thread, and hands each finished scan to
 * a SensorListener and the native observer. Control reaches that thread as MSG_START, MSG_STOP,
 * MSG_SCAN and MSG_RESET messages on a shared static handler, and scan-results broadcasts are
 * delivered on the same handler. A scan is delivered once two things have happened: its results
 * have arrived and SCAN_TIMEOUT has passed since it started. Delivery then launches the next scan.
 * Supplicant drops, long mobile-data outages and weak connections lead to queued resets or a short
 * stop-start reconnect. In optimized mode, every enabled saved network is disabled while scanning
 * and enabled again on stop.
 */
package com.telmeno.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.RadioHelper;
import com.telmeno.models.Sensor;
import com.telmeno.models.WifiScan;
import com.telmeno.models.SensorListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi scanning sensor: runs periodic scans on its own looper thread and
 * passes the results to the native observer.
 */
public class WifiSensor extends Sensor {
	/**
	 * Only logs network state changes; nothing else here reads them. The static
	 * stateReceiverRegistered flag makes a second register call a no-op until unregister succeeds.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo netInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			Log.restricted(getClass().getName(), "Net state --> "
					+ netInfo.getState().name());

		}

		public void register() {
			if (context != null && stateChangeFilter != null
					&& !stateReceiverRegistered) {
				context.registerReceiver(this, stateChangeFilter);
				stateReceiverRegistered = true;
			}
		}

		public void unregister() {
			// If the system says the receiver was not registered, it throws
			// IllegalArgumentException; the flag then stays true and the error is just logged.
			if (stateReceiverRegistered) {
				try {
					context.unregisterReceiver(this);
					stateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					Log.alwaysError(getClass().getName(), e.toString());
				}
			}
		}

	}

	/**
	 * Each results broadcast calls handleScan(true), which stores the results and delivers them
	 * only if the MSG_SCAN timeout has already fired.
	 */
	private class ScanResultsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			handleScan(true);
		}

		public void register() {
			if (context != null && scanResultsFilter != null
					&& !scanReceiverRegistered) {
				// Delivered on WS_Thread, with the sensor's other actions.
				context.registerReceiver(this, scanResultsFilter, null, handler);
				scanReceiverRegistered = true;
			}
		}

		public void unregister() {
			if (scanReceiverRegistered && context != null) {
				try {
					context.unregisterReceiver(this);
					scanReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					Log.alwaysError(getClass().getName(), e.toString());
				}
			}
		}
	}

	/**
	 * Holds the sensor through a WeakReference, so a queued message does not keep it reachable;
	 * once it is collected, any messages that arrive are dropped.
	 */
	private static class WifiHandler extends Handler {
		private WeakReference<WifiSensor> ownerRef;

		public WifiHandler(WifiSensor owner) {
			// The no-argument constructor binds to the calling thread's looper, and run creates
			// this handler on WS_Thread after Looper.prepare.
			super();
			ownerRef = new WeakReference<WifiSensor>(owner);
		}

		@Override
		public void handleMessage(final Message msg) {
			final WifiSensor owner = ownerRef.get();
			if ((msg == null) || (owner == null))
				return;

			switch (msg.what) {
			case MSG_SCAN:
				// Marks that SCAN_TIMEOUT has passed. For example, if results arrive at 400 ms,
				// they wait, and this message at about 1100 ms delivers them. If this message
				// comes first and the scan is still empty, delivery waits for the results
				// broadcast.
				owner.scanPending = true;
				if ((owner.currentScan != null)
						&& (owner.currentScan.size() > 0))
					owner.handleScan(false);
				break;
			case MSG_RESET:
				owner.resetLevel1();
				break;
			case MSG_STOP:
				owner.stopScanner();
				break;
			case MSG_START:
				owner.startScanner();
				break;
			default:
				Log.alwaysError(this.getClass().getName(),
						"Unexpected message!");
				break;
			}
		}

	}
	/**
	 * Asks for a reset when the link drops from COMPLETED straight to DISCONNECTED. COMPLETED,
	 * then SCANNING, then DISCONNECTED does not trigger it, because lastState would be SCANNING.
	 */
	private class SupplicantStateReceiver extends BroadcastReceiver {
		private SupplicantState lastState = null;

		@Override
		public void onReceive(Context c, Intent intent) {
			final SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (this.lastState != null) {
				if ((this.lastState == SupplicantState.COMPLETED) && (newState == SupplicantState.DISCONNECTED)) {
					reset();
				} 
			}
			this.lastState = newState;
		}
		
		public void register() {
			if (context != null && supplicantFilter != null
					&& !supplicantReceiverRegistered) {
				context.registerReceiver(this, supplicantFilter);
				supplicantReceiverRegistered = true;
			}
		}

		public void unregister() {
			if (supplicantReceiverRegistered && context != null) {
				try {
					context.unregisterReceiver(this);
					supplicantReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					Log.alwaysError(getClass().getName(), e.toString());
				}
			}
		}
	}
	/**
	 * Message codes handled by WifiHandler on WS_Thread.
	 */
	private static final int MSG_SCAN = 1;
	private static final int MSG_START = 2;
	private static final int MSG_STOP = 3;
	private static final int MSG_RESET = 4;
	/**
	 * Scan timing in ms. A scan result is delivered no earlier than SCAN_TIMEOUT after its start,
	 * and a reset is deferred until SCAN_MIN_DELAY after the last scan start. Failed scan starts
	 * are retried every SCAN_RETRY_TIME, up to MAX_SCAN_RETRY times.
	 */
	private static final long SCAN_TIMEOUT = 1000L;
	private static final long SCAN_MIN_DELAY = 5000L;
	/**
	 * A data outage longer than this is taken as a reason for a reset.
	 */
	private static final long MAX_RESET_INTERVAL = 6000L;
	/**
	 * A data-suggested reset acts only if more than this has passed since the last delivered scan,
	 * which is what lastResetTime stamps.
	 */
	private static final long RESET_COOLDOWN = 6000L;
	/**
	 * The interval since the last reconnect must reach this before a weak connection can trigger
	 * another reconnect.
	 */
	private static final long RESET_BOUNCE_MIN_DELAY = 10000L;
	private static final int MAX_SCAN_RETRY = 9;
	private static final long SCAN_RETRY_TIME = 1000L;
	/**
	 * Static, so it is shared by every instance; the last sensor whose run method executed owns
	 * it.
	 */
	private static WifiHandler handler;
	/**
	 * Static, so registration state is tracked across instances as well.
	 */
	private static boolean scanReceiverRegistered = false;
	private static boolean supplicantReceiverRegistered = false;
	private static boolean stateReceiverRegistered = false;
	/**
	 * Networks this sensor disabled; enableNetworks enables exactly these again.
	 */
	private ArrayList<WifiConfiguration> disabledNetworks;
	private ScanResultsReceiver scanResultsReceiver = null;
	private IntentFilter scanResultsFilter = null;
	private SupplicantStateReceiver supplicantReceiver = null;
	private IntentFilter supplicantFilter = null;
	private NetworkStateReceiver stateReceiver = null;
	private IntentFilter stateChangeFilter = null;
	private WifiManager wifiManager = null; // Reference to the Application
											// WifiManager
	private boolean wifiEnabled = false;
	private SensorListener listener;
	/**
	 * scanPending is set when MSG_SCAN fires and cleared on delivery. resetPending keeps at most
	 * one MSG_RESET queued at a time.
	 */
	private boolean scanPending, resetPending, busy, optimizedMode, networksDisabled;
	boolean reconnecting = false;
	/**
	 * lastScanStart is 0 before any scan, so an early reset() finds a huge delta and posts
	 * MSG_RESET without delay.
	 */
	private long lastScanStart, lastScanResult, lastResetTime = 0;
	/**
	 * currentScan collects the batches of the scan in progress and is cleared after each delivery;
	 * lastScan is the scan most recently delivered.
	 */
	private WifiScan currentScan = null, lastScan = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Connected BSSID last seen after a delivery; a change is logged and then stored here.
	 */
	private String lastBssid = null;
	/**
	 * Time from the last reconnect to the latest delivery; isConnectionPoor compares it with
	 * RESET_BOUNCE_MIN_DELAY.
	 */
	private long scanInterval = -1;

	private long lastReconnectTime;

	/**
	 * The state codes are -1 (unusable), 0 (initial, or Wi-Fi was already on), 1 (ready), and 2
	 * (scanning). Without a context, state is -1 and wifiManager stays null.
	 */
	public WifiSensor(ContextWrapper contextWrapper, ISensorObserver o,
			boolean optimizedMode) {
		this.setObserver(o);
		this.thread = new Thread(this);
		this.thread.setName("WS_Thread");
		this.state = 0;
		if (contextWrapper == null) {
			this.state = -1;
		} else {
			this.wifiManager = (WifiManager) contextWrapper.getSystemService(Context.WIFI_SERVICE);
		}
		this.context = contextWrapper;
		this.optimizedMode = optimizedMode;
		this.lastReconnectTime = System.currentTimeMillis();
		// Started last, so that initialize sees the fields above.
		this.thread.start();
	}

	/**
	 * Runs on WS_Thread before the looper starts, so it completes before any queued message is
	 * handled. It does nothing unless state is still 0.
	 */
	private synchronized void initialize() {
		if (this.state != 0) {
			return;
		} else if (this.optimizedMode) {
			// Watches mobile data. Any change away from DISCONNECTED arms a reset. A DISCONNECTED
			// callback that follows another state stamps lastDisconnect. A repeated DISCONNECTED
			// callback more than MAX_RESET_INTERVAL later fires the reset once and disarms it.
			// Example: connected, then disconnected at t=0, then disconnected again at t=7000
			// gives one reset.
			PhoneStateListener pListener = new PhoneStateListener() {
				public long lastDisconnect = 0;
				public int lastDataState = TelephonyManager.DATA_DISCONNECTED;
				public boolean resetArmed = false;

				@Override
				public void onDataConnectionStateChanged(int state) {
					String stateStr = "UNKNOWN";

					switch (state) {
					case TelephonyManager.DATA_DISCONNECTED:
						stateStr = "DATA_DISCONNECTED";
						break;
					case TelephonyManager.DATA_CONNECTED:
						stateStr = "DATA_CONNECTED";
						break;
					case TelephonyManager.DATA_CONNECTING:
						stateStr = "DATA_CONNECTING";
						break;
					case TelephonyManager.DATA_SUSPENDED:
						stateStr = "DATA_SUSPENDED";
						break;
					}
					Log.restricted(getClass().getName(),
							"Telephony Data state --> " + stateStr);

					if (state == TelephonyManager.DATA_DISCONNECTED) {
						if (this.lastDataState != TelephonyManager.DATA_DISCONNECTED)
							this.lastDisconnect = System.currentTimeMillis();
						else if ((System.currentTimeMillis() - this.lastDisconnect > WifiSensor.MAX_RESET_INTERVAL)
								&& (this.resetArmed == true)) {
							WifiSensor.this.resetFromDataSuggestion();
							this.resetArmed = false;
						}
					} else if (this.lastDataState == TelephonyManager.DATA_DISCONNECTED)
						this.resetArmed = true;
					this.lastDataState = state;
				}
			};
			TelephonyManager tm = (TelephonyManager) this.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(pListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
		this.wifiEnabled = ((this.wifiManager != null) && this.wifiManager.isWifiEnabled());
		// With Wi-Fi already on, state stays 0 here; startScanner later moves it to 1.
		if (this.wifiManager == null || this.wifiManager.isWifiEnabled())
			return;
		if (this.turnWifiOn())
			this.state = 1;
		else
			this.state = -1;
	}

	/**
	 * Reports a weak link: the device is associated or completed, RSSI is at most -70, and the
	 * scan list has an access point with the same SSID, a different BSSID and a higher level.
	 * Example: connected at -75 while another BSSID of that SSID is heard at -60 counts as poor.
	 */
	private boolean isConnectionPoor() {
		boolean flag = false;
		SupplicantState supState = null;
		List<ScanResult> list = null;
		if ((wifiManager == null)
				|| (wifiManager.getConnectionInfo() == null)
				|| ((supState = wifiManager.getConnectionInfo()
						.getSupplicantState()) == null)
				|| (!supState.equals(SupplicantState.ASSOCIATED) && !supState
						.equals(SupplicantState.COMPLETED))) {
			return false;
		}
		if (wifiManager.getConnectionInfo().getRssi() > -70) 
			return false;

		list = wifiManager.getScanResults();
		// poor when another access point of the same network is heard stronger
		if (list != null) {
			for (int k = 0; k < list.size(); k++) {
				if (list.get(k).SSID.equals(wifiManager.getConnectionInfo()
						.getSSID())
						&& !list.get(k).BSSID.equals(wifiManager
								.getConnectionInfo().getBSSID())
						&& (list.get(k).level > wifiManager.getConnectionInfo()
								.getRssi())) {
					flag = true;
					break;
				}
			}
		}
		// Suppresses a reconnect within 10 s of the last one, even when the link is weak.
		if ((scanInterval != -1) && (scanInterval < RESET_BOUNCE_MIN_DELAY)) 
			return false;

		return flag;
	}

	/**
	 * Runs from MSG_RESET and acts only while scanning with Wi-Fi on. It stops the scanner, and if
	 * the supplicant is not COMPLETED it also power-cycles the radio. Then it starts scanning
	 * again and clears resetPending.
	 */
	private void resetLevel1() {
		if ((wifiManager == null) || wifiManager.isWifiEnabled()) {
			Log.restricted(getClass().getName(), "reset lvl1");
		} else {
			return;
		}

		int oldState = this.state;
		if (oldState != 2)
			return;
		/* stop the scanner while resetting */
		setMode(1, 0);
		/* not connected: restart the Wi-Fi radio */
		if ((wifiManager.getConnectionInfo() != null)
				&& (wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED)) {
			Log.restricted(getClass().getName(), "reset lvl2");
			turnWifiOff();
			turnWifiOn();
		}
		if (oldState == 2)
			setMode(0, 0);
		resetPending = false;
	}

	/**
	 * Clears the old results, stamps lastScanStart and asks the system to scan. It then posts
	 * MSG_SCAN SCAN_TIMEOUT later. It returns false if startScan fails, there is no handler, or
	 * the message cannot be queued.
	 */
	private synchronized boolean launchScan() {
		boolean ret = true;

		if (this.currentScan != null)
			this.currentScan.clear();
		this.lastScanStart = System.currentTimeMillis();
		if (this.wifiManager != null) {
			ret = this.wifiManager.startScan();
			if (!ret)
				Log.restricted(this.getClass().getName(),
						"Error in launchScan(): mWifiMng.startScan() failed!");
		} else
			ret = false;

		if (WifiSensor.handler == null) {
			Log.restricted(this.getClass().getName(),
					"Error in launchScan(): mWifiCollectorHandler is null!");
			ret = false;
		}

		if (ret) {
			try {
				// Blocks the calling thread for 100 ms, so MSG_SCAN lands about 1100 ms after
				// lastScanStart.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			final Message msg = Message.obtain(WifiSensor.handler, MSG_SCAN);
			if (msg != null)
				ret = WifiSensor.handler.sendMessageDelayed(msg, SCAN_TIMEOUT);
			else
				ret = false;
		}

		if (!ret)
			Log.alwaysError(this.getClass().getName(),
					"Error: cannot start a new wifi scan!");
		return ret;
	}
	/**
	 * Handles MSG_START. From state 1 it takes the Wi-Fi lock, applies optimized mode, registers
	 * the three receivers and starts the first scan. When already scanning, it just drops any
	 * further queued MSG_START.
	 */
	private void startScanner() {
		this.wifiEnabled = ((wifiManager != null) && wifiManager.isWifiEnabled());
		if ((state != 2) && (wifiManager != null) && wifiManager.isWifiEnabled())
			state = 1;
		if (state == 1) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.telmeno.Nao");
			// Not reference counted, so the single release in stopScanner frees the lock however
			// many times it was acquired.
			wifiLock.setReferenceCounted(false);
			currentScan = new WifiScan();
			// Runs while state is still 1, so setOptimizedMode applies disableNetworks or
			// enableNetworks here.
			setOptimizedMode(optimizedMode);
			if ((wifiLock != null) && !wifiLock.isHeld())
				wifiLock.acquire();
			scanResultsFilter = new IntentFilter();
			scanResultsFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			supplicantFilter = new IntentFilter();
			supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			stateChangeFilter = new IntentFilter();
			stateChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			scanResultsReceiver = new ScanResultsReceiver();
			supplicantReceiver = new SupplicantStateReceiver();
			stateReceiver = new NetworkStateReceiver();
			scanResultsReceiver.register();
			supplicantReceiver.register();
			stateReceiver.register();
			// Up to 10 attempts 1 s apart, blocking WS_Thread for up to about 9 s. State becomes 2
			// even when every attempt fails.
			boolean started = launchScan();
			int retry = 0;
			while (!started && (retry < MAX_SCAN_RETRY) ){
				try {
					Thread.sleep(SCAN_RETRY_TIME);
				} catch (InterruptedException e) {}
				started = launchScan();
				retry++;
			}
			state = 2;
			mode = 0;
		} else if (state == 2)
			WifiSensor.handler.removeMessages(MSG_START);
		else
			Log.alwaysWarn(getClass().getName(), "cannot start Wifi scanner (not ready)");
	}
	/**
	 * Locks on wifiManager so that radio on and off requests from different threads run one at a
	 * time.
	 */
	private boolean turnWifiOn() {
		if (context == null)
			Log.alwaysError(getClass().getName(), "Error turnWifiOn : ContextWrapper is null!");
		else 
			synchronized (this.wifiManager) {
			return RadioHelper.turnWifiOn(this.context);
		}
		return false;
	}
	/**
	 * Handles MSG_STOP. It first drops every queued message so that no late scan or reset runs
	 * after stopping. Then, if scanning, it undoes what startScanner set up and returns to state
	 * 1.
	 */
	private void stopScanner() {
		if (WifiSensor.handler != null) {
			WifiSensor.handler.removeMessages(MSG_SCAN);
			WifiSensor.handler.removeMessages(MSG_RESET);
			WifiSensor.handler.removeMessages(MSG_START);
			WifiSensor.handler.removeMessages(MSG_STOP);
			scanPending = false;
			resetPending = false;
		}
		if (state == 2) {
			if (scanResultsReceiver != null)
				scanResultsReceiver.unregister();
			if (this.supplicantReceiver != null)
				this.supplicantReceiver.unregister();
			if (this.stateReceiver != null)
				this.stateReceiver.unregister();
			if ((wifiLock != null) && wifiLock.isHeld())
				wifiLock.release();
			// Restores the networks disabled at start; optimized mode stays set for the next start.
			enableNetworks();
			currentScan = null;
			scanResultsReceiver = null;
			this.supplicantReceiver = null;
			this.stateReceiver = null;
			scanResultsFilter = null;
			this.supplicantFilter = null;
			this.stateChangeFilter = null;
			wifiLock = null;
			state = 1;
			mode = 1;
		} else {
			Log.alwaysWarn(getClass().getName(),
					"cannot stop Wifi scanner (not running)");
			return;
		}
	}
	private boolean turnWifiOff() {
		synchronized (this.wifiManager) {
			return RadioHelper.turnWifiOff(this.context);
		}
	}
	/**
	 * A no-op once networksDisabled is set. Networks whose status is
	 * WifiConfiguration.Status.DISABLED are left out of disabledNetworks, so enableNetworks
	 * never enables networks that were already disabled.
	 */
	private void disableNetworks() {
		if (wifiManager != null) {
			if (!networksDisabled) {
				// Disconnects when connected or part way through association or key handshakes,
				// before the saved networks are disabled.
				if ((wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)
						|| (wifiManager.getConnectionInfo()
								.getSupplicantState() == SupplicantState.ASSOCIATING)
						|| (wifiManager.getConnectionInfo()
								.getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE)
						|| (wifiManager.getConnectionInfo()
								.getSupplicantState() == SupplicantState.GROUP_HANDSHAKE))
					wifiManager.disconnect();
				disabledNetworks = new ArrayList<WifiConfiguration>();
				final List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
				for (final WifiConfiguration config : configuredNetworks) {
					if (config.status != WifiConfiguration.Status.DISABLED) {
						disabledNetworks.add(config);
						Log.alwaysWarn(
								getClass().getName(),
								"DBG: disable network :" + config.SSID + "  id:" + config.networkId);
						wifiManager.disableNetwork(config.networkId);
					}
				}
				// Saves the disabled state; networksDisabled then blocks repeat calls until
				// enableNetworks clears it.
				wifiManager.saveConfiguration();
				networksDisabled = true;
			}
		}

	}

	/**
	 * Turns Wi-Fi off for 500 ms and back on before asking for a reset, which acts only with Wi-Fi
	 * on; exceptions are logged and the reset is still requested.
	 */
	protected void resetFromDataSuggestion() {
		// lastResetTime is stamped on every delivered scan, so this acts only when no scan has
		// been delivered for more than 6 s.
		if ((System.currentTimeMillis() - lastResetTime) > RESET_COOLDOWN) {
			String msg;
			try {
				if (wifiManager.isWifiEnabled()) {
					this.wifiManager.setWifiEnabled(false);
					Thread.sleep(500);
					turnWifiOn();
				}
			} catch (SecurityException e) {
				msg = "SecurityException : "+ e.toString();
				Log.alwaysError(getClass().getName(), msg);
			} catch (InterruptedException e) {} 
			catch (Exception e) {	
				msg = "Exception : "+ e.toString();
				Log.alwaysError(getClass().getName(), msg);
			}

			Log.restricted(getClass().getName(), "dataConnectivitySuggestsReset!");
			reset();
		}
	}

	public void setListener(SensorListener listener) {
		this.listener = listener;
	}

	/**
	 * Called with true from the results broadcast and with false from MSG_SCAN. Results are stored
	 * only on the broadcast path. Delivery happens only once scanPending is set, and then the next
	 * scan is launched from here.
	 */
	public synchronized void handleScan(boolean transmitLocation) {
		if (this.state != 2)
			return;
		else if (transmitLocation) {
			lastScanResult = System.currentTimeMillis();
			if (currentScan != null)
				currentScan.addResults(this.wifiManager.getScanResults(), lastScanStart, lastScanResult);
			// Results have arrived, so a queued reset is no longer needed and is cancelled.
			if ((resetPending == true) && (currentScan != null) && (currentScan.size() > 0)) {
				if (handler != null)
					handler.removeMessages(MSG_RESET);
				resetPending = false;
				Log.restricted(getClass().getName(),
						"Removing pending MSG_RESET messages from the queue");
			}
		}
		if (!scanPending)
			return;
		else {
			// Measured from the constructor until the first reconnect, then from each reconnect.
			scanInterval = System.currentTimeMillis() - lastReconnectTime;
			this.lastScan = this.currentScan;
			if (this.listener != null)
				listener.onScan(currentScan);
			if (observer != null)
				observer.notifyOfNewData(TSENSORTYPE.WIFI, currentScan.getData());
			// This stamp is the cooldown reference for resetFromDataSuggestion.
			lastResetTime = System.currentTimeMillis();
			this.scanPending = false;
			currentScan.clear();
			try {
				// For a weak link, the scanner is stopped and restarted 2.5 s later on this
				// thread, and that time is recorded for the bounce guard.
				if (this.isConnectionPoor()) {
					try {
						this.reconnecting = true;
						this.setMode(1, 0);
						Thread.sleep(2500);
						this.setMode(0, 0);
						this.lastReconnectTime = System.currentTimeMillis();
					} catch (InterruptedException e) {
						Log.alwaysError(getClass().getName(), e.toString());
					}
				}

				// An empty string makes the first connected BSSID count as a change, so it is
				// logged and stored.
				if (lastBssid == null)
					lastBssid = "";

				if (lastBssid != null && this.wifiManager != null
						&& wifiManager.getConnectionInfo() != null
						&& wifiManager.getConnectionInfo().getSupplicantState() != null
						&& (wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.ASSOCIATED)
								|| wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED))
						&& wifiManager.getConnectionInfo().getBSSID() != null
						&& lastBssid.equalsIgnoreCase(wifiManager.getConnectionInfo().getBSSID()) == false) {
					Log.alwaysWarn(
							getClass().getName(),
							lastBssid + " - [ " + wifiManager.getConnectionInfo().getBSSID() + " ]");
					lastBssid = wifiManager.getConnectionInfo().getBSSID();
				}
			} catch (NullPointerException e) {
				Log.alwaysError(getClass().getName(), e.toString());
			}
			// After a reconnect, no scan is launched here; otherwise the scan loop continues.
			if(this.reconnecting){
				this.reconnecting = false;
			}else{
				this.launchScan();
			}
		}

	}
	/**
	 * Returns true once MSG_START is queued, not once scanning has begun.
	 */
	@Override
	public boolean requestScannerStart() {
		if (WifiSensor.handler != null) {
			WifiSensor.handler.sendEmptyMessage(MSG_START);
			return true;
		}
		return false;
	}
	/**
	 * Outside states 1 and 2, only the flag is stored, and startScanner applies it later.
	 */
	public synchronized void setOptimizedMode(boolean optimized) {
		this.optimizedMode = optimized;
		if ((state == 1) || (state == 2))
			if (this.optimizedMode)
				disableNetworks();
			else
				enableNetworks();
		Log.restricted(getClass().getName(), "ws_optim=" + this.optimizedMode + " disabled=" + networksDisabled);
	}

	@Override
	public void awaitStop() {
		if (WifiSensor.handler != null)
			WifiSensor.handler.sendEmptyMessage(MSG_STOP);
		try {
			for (int retry = 0; (retry < 10) && (this.state == 2); retry++)
				Thread.sleep(20);
		} catch (final InterruptedException e) {
		}

	}

	@Override
	protected void finalize() {
		this.listener = null;
		this.context = null;

		this.wifiManager = null;
	}

	private void enableNetworks() {
		if ((this.wifiManager != null) && this.networksDisabled) {
			if (this.disabledNetworks != null) {
				for (WifiConfiguration config : this.disabledNetworks) {
					// Each network disabled at start is enabled again. Enabling with false leaves
					// the other networks enabled.
					Log.alwaysWarn(
							this.getClass().getName(),
							"DBG: enable network :" + config.SSID + "  id:"
									+ config.networkId);
					this.wifiManager.enableNetwork(config.networkId, false);
				}
			}
			this.wifiManager.saveConfiguration();
			this.disabledNetworks = null;
			this.networksDisabled = false;
			// Reassociates after the saved networks are enabled again, so the device can
			// reconnect.
			this.wifiManager.reassociate();
		}
	}

	@Override
	public boolean isActive() {
		if (this.wifiManager == null)
			return false;
		else
			return wifiManager.isWifiEnabled();
	}
	@Override
	public boolean isRunning() {
		return (this.state == 2);
	}
	@Override
	public void pause() {	}
	/**
	 * Only one reset is queued at a time, and only when mode is 0. MSG_RESET runs no sooner than
	 * SCAN_MIN_DELAY after the last scan start. Example: a scan started 2000 ms ago gives a 3000
	 * ms delay.
	 */
	@Override
	public void reset() {
		if ((mode != 0) || resetPending)
			return;
		resetPending = true;
		final long now = System.currentTimeMillis();

		final long delta = (now - lastScanStart);
		if (delta < SCAN_MIN_DELAY) {
			final long next = SCAN_MIN_DELAY - delta;
			Log.restricted(getClass().getName(), "MSG_RESET message posted with a " + next + "ms delay");
			handler.sendEmptyMessageDelayed(MSG_RESET, next);
		} else {
			Log.restricted(getClass().getName(), "MSG_RESET message posted");
			handler.sendEmptyMessage(MSG_RESET);
		}
	}

	@Override
	public void resume() {
	}

	/**
	 * Entry point of WS_Thread. Looper.prepare must come before the handler is created so the
	 * handler binds to this thread. Looper.loop then blocks, handling messages for the life of the
	 * sensor.
	 */
	@Override
	public void run() {
		Looper.prepare();
		this.looper = Looper.myLooper();
		WifiSensor.handler = new WifiHandler(this);
		// The scanner starts out stopped; startScanner sets mode 0.
		this.mode = 1;
		this.initialize();
		Looper.loop();
	}

	@Override
	public void setPowerMode(TSENSORPOWERMODE mode) {

	}
	/**
	 * Calls setMode(0, 0) unless the inherited started flag is set.
	 */
	@Override
	public void start() {
		Log.alwaysWarn(getClass().getName(), "Starting Wifi sensors from native .....");
		if (started)
			return;
		this.setMode(0, 0);
	}
	/**
	 * Calls setMode(1, 0) unless the inherited started flag is set.
	 */
	@Override
	public void stop() {
		Log.alwaysWarn(getClass().getName(), "Stoping Wifi sensors from native .....");
		if (started) {
			return;
		}
		this.setMode(1, 0);
	}


}
