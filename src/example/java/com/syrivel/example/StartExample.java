/*
 * Runs the whole integration in one Robolectric test. It seeds the show database and a local NAO
 * cloud folder, sets up the device and starts the NAO service, then drives each module in turn and
 * prints what comes back. Later steps lean on earlier ones: the API key in the show database names
 * the cloud folder, the alert zone and the simulated location share coordinates, and the hall row
 * serves the map converter. The helpers after and awaitBroadcastOrToast let main-looper tasks and
 * background threads run between steps.
 */
package com.syrivel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.syrivel.android.geolocation.telmeno.NaoBeaconDataProvider;
import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.android.geolocation.telmeno.position.MapPositionConverterFactory;
import com.syrivel.android.geolocation.telmeno.preference.GeolocationSettingsActivity;
import com.syrivel.android.geolocation.telmeno.preference.TelmeNoPreferenceBuilderFactoryTest.HostSettingsFragment;
import com.syrivel.android.geolocation.telmeno.service.NaoService;
import com.syrivel.android.geolocation.telmeno.sharelocation.TelmenoSharedLocation;
import com.syrivel.android.qrcode.Contact;
import com.syrivel.android.qrcode.ContactManager;
import com.syrivel.android.qrcode.scantouserdata.bridge.QrCodeScannerToUserDataFactory;
import com.syrivel.android.qrcode.scantouserdata.leaderboard.QrCodeLeaderBoardToUserDataFactory;
import com.syrivel.android.core.service.user.authentication.LoginService;
import com.syrivel.atouch.domain.geolocalization.GeolocationPosition;
import com.syrivel.atouch.domain.geolocalization.peoplefinder.ShareRequestAggregate;
import com.syrivel.beacon.common.beacon.BeaconNotification;
import com.syrivel.beacon.common.data.NotificationFinderStrategy;
import com.syrivel.domain.map.coordinate.MapPosition;
import com.syrivel.stubs.scanserver.ScanServer;
import com.syrivel.testing.ShowDatabaseFixture;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: Robolectric plays the device, this class the show's content server and the
 * event app that hosts the modules. It prints what the jobs give back and asserts nothing.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The Robolectric application for this test. Every context below, from the databases to the
     * notification manager, is this one object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The steps run in a fixed order: the seeded data, the sign-in and the root URL have to be in
     * place before app.onCreate runs.
     */
    @Test
    public void start() throws Exception {
        // The show's content server delivers the show database and the positioning data.
        SQLiteDatabase show = ShowDatabaseFixture.create(app);
        // The api_key here, demo-key, is also the name of the folder made under the cloud
        // directory below, where the app.json for this key is written.
        show.execSQL("INSERT INTO geolocation_settings (api_key, pdb_version, share_location_minimal_distance) VALUES ('demo-key', '42', 3)");
        // SQLite computes the dates at run time, from today to two days on in local time, so the
        // edition is current on whatever day the example runs.
        show.execSQL("INSERT INTO edition (name, shortname, start_date, end_date) VALUES ('Demo Show', 'DEMO25', date('now', 'localtime'), date('now', 'localtime', '+2 days'))");
        // With lat_x and lon_y 1000 and the cross terms and offsets 0, the hall formula gives x =
        // lat * 1000 and y = lon * 1000. For example lat 0.25 and lon 0.2 land at (250, 200) in
        // the 1000 by 1000 image. The altitude 3 is the third argument of the first converter call
        // below.
        show.execSQL("INSERT INTO telmeno_hall_config (floorplan_name, altitude, lat_x, lat_y, lon_x, lon_y, offset_x, offset_y,"
                + " image_width, image_height, pixels_per_meter, clockwise_rotation_degrees) VALUES ('level0', 3, 1000, 0, 0, 1000, 0, 0, 1000, 1000, 10, 30)");
        show.execSQL("INSERT INTO floorplan (name, width, height) VALUES ('level0', 2000, 2000)");
        show.execSQL("INSERT INTO lattice_point (floorplan_name, x, y) VALUES ('level0', 540, 400)");
        // Its foreign_id matches the alert named zone-12 in app.json. Its id 7 is the one looked
        // up through NaoBeaconDataProvider further down.
        show.execSQL("INSERT INTO beacon_notification (id, foreign_id, message, action) VALUES (7, 'zone-12', 'Welcome to hall 1', 'exhibitor/42')");
        // LB-STAND12 is the code later handed to the leaderboard resolver.
        show.execSQL("INSERT INTO qr_code (qrc_data, targetid, smartaction_after_scan) VALUES ('LB-STAND12', '12', 'exhibitor/12')");
        // Closed so this handle does not stay open while the app's own code opens the show
        // database.
        show.close();
        // A folder in the cache dir that the NAO root URL will point at, with one subfolder per
        // API key.
        File cloud = new File(app.getCacheDir(), "cloud");
        new File(cloud, "demo-key").mkdirs();
        // The alert zone-12 is centred on 48.8501, 2.3502 with radius 15, the same point as the
        // simulated location later, so that location falls inside it. The site hall-1 has radius
        // 300 around 48.85, 2.35.
        Files.write(new File(cloud, "demo-key/app.json").toPath(), ("{\"sites\": [{\"name\": \"hall-1\", \"lat\": 48.85, \"lon\": 2.35, \"radius\": 300}],"
                + " \"alerts\": [{\"name\": \"zone-12\", \"lat\": 48.8501, \"lon\": 2.3502, \"radius\": 15}]}").getBytes());

        // The device has Bluetooth LE, switched on; the user allowed location and is signed in.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Fine and coarse location are granted on the application itself, so permission checks
        // made with this context pass.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // commit writes synchronously, so LoginService.getLoggedUserId returns u1 rather than an
        // empty string for everything started afterwards.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LoginService.LOGGED_USER_ID_KEY, "u1").commit();
        // The app starts with its NAO service.
        Robolectric.buildService(NaoService.class).create();
        // The root URL, a file: URL to the local cloud folder, is set before app.onCreate, so a
        // client created there reads its data from that folder.
        NAOServicesConfig.setRootURL("file:" + cloud.getPath());
        // Called directly so the application's start-up code runs after the service exists and the
        // root URL is set.
        app.onCreate();
        after(1000);
        // The synced copy is looked for under the .nao external files folder, in a subfolder named
        // after the API key.
        System.out.println("NAO data synced: " + new File(app.getExternalFilesDir(".nao"), "demo-key/app.json").exists()
                + ", power mode " + NAOServicesConfig.getPowerMode());

        // The settings screen; its geolocation switch starts on.
        ActivityController<GeolocationSettingsActivity> settings = Robolectric.buildActivity(GeolocationSettingsActivity.class).setup();
        // setup drives the activity through create, start and resume. The transaction committed in
        // onCreate is run during start, so by now the fragment sits in android.R.id.content.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (int key : new int[]{R.string.telmeno_geolocation_preference_enable_key, R.string.telmeno_preference_problem_dates_key,
                R.string.telmeno_preference_version_key, R.string.telmeno_beacon_preference_enable_key}) {
            // findPreference gives null for an entry the screen does not show. That case prints as
            // hidden instead of failing on getTitle.
            Preference preference = screen.findPreference(app.getString(key));
            System.out.println("settings: " + (preference == null ? app.getString(key) + " hidden"
                    : preference.getTitle() + " | " + preference.getSummary()));
        }
        settings.pause().stop().destroy();

        // The device's location fix in the alert zone.
        Location fix = new Location("gps");
        // The same coordinates as the centre of zone-12 in app.json.
        fix.setLatitude(48.8501);
        fix.setLongitude(2.3502);
        // Stamped with the device's current elapsed-realtime clock, the time base Android uses to
        // age a location.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the location to the listeners registered on this LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        after(2000);
        // group_concat joins the type of every event_stat row with commas, and gives null when the
        // table is empty.
        System.out.println("position statistics stored: " + DatabaseUtils.stringForQuery(app.openOrCreateDatabase("statistics.db", 0, null),
                "SELECT group_concat(type) FROM event_stat", null));
        // A zone alert becomes a notification only when the beacon switch is on, the current time
        // lies within the notification's start and end times, and its id was not shown before
        // unless repeats are allowed.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("zone alert notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        // The host looks a beacon notification up by id.
        new NaoBeaconDataProvider().retrieveNotification(7, new NotificationFinderStrategy() {
            @Override
            public void processNotification(BeaconNotification notification) {
                // Prints the message and action of the notification the provider hands back for id
                // 7.
                System.out.println("notification 7: " + notification.getMessage() + " -> " + notification.getAction());
            }
        }, app);

        // The map asks for a converter.
        GeolocationPosition position = MapPositionConverterFactory.newPositionConverter(app).convert(0.25, 0.2, 3, 5, 40f, true);
        System.out.println("map position: " + position.getFloorplan() + " x=" + position.getX() + " y=" + position.getY()
                + " accuracy=" + position.getAccuracy());
        // Besides the last two arguments, only the third changes: 9 instead of the hall's altitude
        // 3. No seeded hall row has altitude 9, and the print tells whether the converter then
        // gives GeolocationPosition.NULL.
        System.out.println("without a hall: " + (MapPositionConverterFactory.newPositionConverter(app).convert(0.25, 0.2, 9, 5, 0f, false) == GeolocationPosition.NULL ? "NULL" : "a position"));

        // The app's settings fragment (as the event app writes it) adds the geolocation entry.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // Set before setup runs onCreate, so the theme is in place when the fragment below builds
        // its preference views.
        host.get().setTheme(R.style.TelmeNoSettingsTheme);
        host.setup();
        HostSettingsFragment fragment = new HostSettingsFragment();
        // commitNow adds the fragment at once, so its preferences exist when the entry is looked
        // up.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Preference entry = fragment.findPreference(app.getString(R.string.telmeno_geolocation_preference_key));
        // performClick runs the entry's click handling as a tap would. The activity it starts is
        // then read back from the host's shadow.
        entry.performClick();
        System.out.println("settings entry: " + entry.getTitle() + ", opens " + shadowOf(host.get()).getNextStartedActivity().getComponent().getShortClassName());

        // Share my location.
        new TelmenoSharedLocation(new MapPosition("level0", 500, 400)).share(app, new ShareRequestAggregate() {
            // putArg returns this, so the sharing code can chain its arguments before calling send
            // or cancel.
            @Override
            public ShareRequestAggregate putArg(String key, String value) {
                System.out.println("share " + key + " = " + value);
                return this;
            }

            @Override
            public void send() {
                System.out.println("share request sent");
            }

            @Override
            public void cancel() {
                System.out.println("share request cancelled");
            }
        });

        // Add a scanned contact.
        new ContactManager(app).addToUserContact(new Contact("ada@example.org", "Ada Martin", "+33 1 23 45", "Northwind Labs", "CTO", "1 rue de la Paix"));
        // ContactManager starts its activity from the application context, so the intent is read
        // from the application's shadow rather than an activity's.
        Intent insert = shadowOf(app).getNextStartedActivity();
        System.out.println("contact insert: " + insert.getAction() + " " + insert.getExtras());

        // The scanner screen hands codes to the resolvers, with the scan server running.
        ScanServer server = new ScanServer(8089, new File("stubs/scan-data.json"));
        server.start();
        // The finally stops the server on port 8089 even when a resolve throws, so the port is not
        // left bound.
        try {
            System.out.println("scan BADGE0001: " + new QrCodeScannerToUserDataFactory().createQrCodeResponseStrategy(app).resolve("BADGE0001"));
            // Waits up to about five seconds for one more broadcast or a new toast before the next
            // scan, so each scan's output is printed next to it.
            awaitBroadcastOrToast(1);
            System.out.println("scan NOBODY99: " + new QrCodeScannerToUserDataFactory().createQrCodeResponseStrategy(app).resolve("NOBODY99"));
            awaitBroadcastOrToast(1);
        } finally {
            server.stop();
        }
        // Resolved after the scan server has stopped, against the code seeded in the show
        // database's qr_code table.
        System.out.println("leaderboard LB-STAND12: " + new QrCodeLeaderBoardToUserDataFactory().createQrCodeResponseStrategy(app).resolve("LB-STAND12"));
        // Lists every broadcast the application has sent during this test, including those that
        // came after the badge scans.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts) {
            System.out.println("smart action broadcast: " + broadcast.getExtras());
        }
    }

    /** The device's clock moves on by ms, then the NAO threads get time to run. */
    private static void after(long ms) throws InterruptedException {
        // idleMainLooper(ms) moves the device clock on by ms and runs every main-looper task that
        // falls due, delayed ones included.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // Background threads run on real time. So 20 rounds of 20 ms, about 400 ms in all, give
        // them time to work, and each round then runs whatever they posted to the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private void awaitBroadcastOrToast(int count) throws InterruptedException {
        // The counts are taken first, so only broadcasts and toasts that appear after this call
        // count.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        int toasts = ShadowToast.shownToastCount();
        // At most 500 rounds of 10 ms, about five seconds. The loop ends early once count more
        // broadcasts have arrived or any new toast is shown. For example, with count 1 and 3
        // earlier broadcasts, it stops at 4.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() < broadcasts + count
                && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Only a toast is printed here. New broadcasts are listed at the end of start.
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
