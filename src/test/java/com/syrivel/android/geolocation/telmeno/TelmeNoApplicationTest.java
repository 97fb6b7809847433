/*
 * End-to-end Robolectric test of the app with the NAO SDK. It sets up a show database with an API
 * key and a welcome notification, granted location permissions, a magnetic sensor, and a root URL
 * pointing at a folder in the cache dir from which app data is read. The helpers move the clock on
 * and wait for the SDK's worker threads, count synchronizations from the NaoContext log, and feed
 * GPS fixes. The test checks sync retries, power mode following the activity, and what a fix in
 * the alert zone stores and notifies under the repeat and enable preferences.
 */
package com.syrivel.android.geolocation.telmeno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.*;
import android.location.*;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.syrivel.android.geolocation.telmeno.service.NaoService;
import com.syrivel.testing.ShowDatabaseFixture;
import com.telmeno.naosdk.api.external.*;
import com.telmeno.naosdk.managers.NaoContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TelmeNoApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService("notification");

    /** Clock on by ms, then runs the main looper until it and the NAO worker threads stay idle (30 s at most). */
    private static void after(long ms) throws InterruptedException {
        // Runs the main-looper tasks due within ms first, so timed retries posted there fire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        long deadline = System.currentTimeMillis() + 30000;
        // Needs three checks in a row, 10 ms apart, with the workers and the looper idle, because
        // one idle moment can fall between a worker posting and the looper running it; the
        // deadline caps the wait at 30 s.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            quiet = workersIdle() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Executor threads waiting for a task, as the NAO handles' and engine's are between calls. */
    private static boolean workersIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Threads named pool- are default executor threads; a stack without getTask means the
            // thread is running a task rather than waiting for one.
            if (thread.getKey().getName().startsWith("pool-") && !Arrays.toString(thread.getValue()).contains("getTask")) {
                return false;
            }
        }
        return true;
    }

    private static int syncs() {
        int n = 0;
        // One NaoContext log line starting with sync key: is counted per synchronization attempt.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NaoContext")) n += item.msg.startsWith("sync key:") ? 1 : 0;
        return n;
    }

    private void fix(double lat, double lon) throws InterruptedException {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService("location")).simulateLocation(location);
        after(2000);
    }

    private int notificationsOnComingBack() throws InterruptedException {
        // Clears earlier notifications, leaves with a fix about 1 km away, then returns to the
        // zone's centre; the count shows whether coming back notifies again.
        notifications.cancelAll();
        fix(48.86, 2.36);
        fix(48.8501, 2.3502);
        return shadowOf(notifications).getAllNotifications().size();
    }

    @Test
    public void applicationStartsTheNaoClient() throws Exception {
        SQLiteDatabase show = ShowDatabaseFixture.create(app);
        show.execSQL("INSERT INTO geolocation_settings (api_key) VALUES ('key')");
        // Notification 7 belongs to zone-12, the name the alert in app.json is given below.
        show.execSQL("INSERT INTO beacon_notification (id, foreign_id, message) VALUES (7, 'zone-12', 'Welcome')");
        prefs.edit().putBoolean("GEOLOCATION_ACTIVATED", true).apply();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        SensorManager sensors = (SensorManager) app.getSystemService("sensor");
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        File cloud = new File(app.getCacheDir(), "cloud");
        // Created first so a NaoContext is already running when app.onCreate sets up the NAO
        // handles.
        ServiceController<NaoService> service = Robolectric.buildService(NaoService.class).create();
        // Data for an API key is then read from a folder of that name under cloud, written below.
        NAOServicesConfig.setRootURL("file:" + cloud.getPath());
        app.onCreate();
        after(0);
        // Both syncs fail (no data yet): retried after 5 s, then 7 s.
        after(4999);
        // Two first attempts, both failing since the cloud folder is still empty.
        assertEquals(2, syncs());
        after(1);
        // At 5000 ms each attempt is retried once, giving 4.
        assertEquals(4, syncs());
        after(6999);
        // The next retries come 7 s after the first ones, at 12000 ms, so there are still 4 at
        // 11999 ms.
        assertEquals(4, syncs());
        // The data is written before the 12000 ms retries, so they find it; the alert is named
        // zone-12, matching the notification's foreign_id.
        new File(cloud, "key").mkdirs();
        Files.write(new File(cloud, "key/app.json").toPath(),
                "{\"alerts\": [{\"name\": \"zone-12\", \"lat\": 48.8501, \"lon\": 2.3502, \"radius\": 15}]}".getBytes());
        after(1);
        assertEquals(6, syncs());

        NaoContext engine = service.get().getNaoContext();
        // setup then pause leaves the activity in the background, so the engine is in LOW mode;
        // resume switches it to HIGH.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().pause();
        after(0);
        assertEquals(TPOWERMODE.LOW, engine.getPowerMode());
        activity.resume();
        after(0);
        assertEquals(TPOWERMODE.HIGH, engine.getPowerMode());

        // A fix in the alert zone: position statistic, notification once.
        fix(48.8501, 2.3502);
        // One USER_LOCATION_CHANGED row, stored in the same statistics.db that
        // LocationStatsSenderTest reads.
        assertEquals(1, DatabaseUtils.longForQuery(app.openOrCreateDatabase("statistics.db", 0, null), "SELECT COUNT(*) FROM event_stat WHERE type = 'USER_LOCATION_CHANGED'", null));
        // The text comes from notification row 7 of the show database.
        assertEquals("Welcome", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        // An unreliable compass: the user is asked to calibrate it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                new float[3]).setTimestamp(1).setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE).build());
        after(0);
        assertEquals(app.getString(R.string.telmeno_calibrate_compass), ShadowToast.getTextOfLatestToast());
        // With the default preferences, coming back into the zone shows no second notification.
        assertEquals(0, notificationsOnComingBack());
        prefs.edit().putBoolean("BEACON_NOTIFICATION_REPEATABLE", true).apply();
        // With BEACON_NOTIFICATION_REPEATABLE true, coming back notifies once more.
        assertEquals(1, notificationsOnComingBack());
        prefs.edit().putBoolean(app.getString(R.string.telmeno_beacon_preference_enable_key), false).apply();
        // With the beacon setting switched off, even a repeatable notification is no longer shown.
        assertEquals(0, notificationsOnComingBack());
        service.destroy(); // stops its Wi-Fi sensor
    }
}
