/*
 * Checks the bridge QR resolver against a local ScanServer that answers from stubs/scan-data.json.
 * A scanned code is looked up over HTTP, stored as a ScanHistory row in user_data, and followed by
 * a smart-action broadcast, or by a toast when the scan fails. Each test starts the server and
 * logs in user u1. resolver builds a fresh resolver whose context points scan_webservice at the
 * server's port and returns the allowRepScanning field. scan waits on the main looper, because
 * resolve returns WAITING_PROCESS and the result arrives later.
 */
package com.syrivel.android.qrcode.scantouserdata;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syrivel.android.core.service.user.authentication.LoginService;
import com.syrivel.android.gui.qrcode.QRCodeState;
import com.syrivel.android.qrcode.scantouserdata.bridge.QrCodeScannerToUserDataFactory;
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver;
import com.syrivel.infrastructure.android.dataprovider.UserDataTable;
import com.syrivel.infrastructure.android.intent.NavigationIntentFactory;
import com.syrivel.stubs.scanserver.ScanServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrScanToUserDataTest {

    private Application app;
    private ScanServer server;
    /**
     * Read at call time by the getBoolean override, so a change takes effect on the next lookup.
     */
    private boolean allowRepScanning;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ScanServer(0, new File("stubs/scan-data.json"));
        server.start();
        // commit writes synchronously, so the logged-in id is in place before any resolver reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LoginService.LOGGED_USER_ID_KEY, "u1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app, with scan_webservice on the stand-in's port and allowRepScanning as the test sets it. */
    private QrCodeResponseResolver resolver() {
        final Resources base = app.getResources();
        // Building Resources over the application's assets, metrics and configuration keeps every
        // other lookup unchanged while two ids are rewritten.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                String value = super.getString(id);
                // Only ':8089/' is replaced, by the server's port, so a URL without that text is
                // returned unchanged.
                return id == R.string.scan_webservice ? value.replace(":8089/", ":" + server.getPort() + "/") : value;
            }

            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.allowRepScanning ? allowRepScanning : super.getBoolean(id);
            }
        };
        // The wrapper delegates everything except getResources to the application, which is where
        // the test reads broadcasts and toasts.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return new QrCodeScannerToUserDataFactory().createQrCodeResponseStrategy(context);
    }

    /** Scans the code and lets the main thread run until a broadcast or a toast comes. */
    private void scan(String code) throws InterruptedException {
        // The counts are taken first, so the wait ends on a new broadcast or toast, not on ones
        // from earlier scans.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        int toasts = ShadowToast.shownToastCount();
        assertEquals(QRCodeState.WAITING_PROCESS, resolver().resolve(code));
        // Waits at most 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round
        // so posted results run. On timeout it returns quietly and the assertions after it fail.
        for (int i = 0; i < 1000 && shadowOf(app).getBroadcastIntents().size() == broadcasts
                && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String lastSmartAction() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Throws if nothing was broadcast; it is called only after scans that are expected to
        // broadcast.
        Intent last = intents.get(intents.size() - 1);
        assertEquals(NavigationIntentFactory.ACTION_SMART_ACTION, last.getAction());
        return last.getStringExtra(NavigationIntentFactory.EXTRA_SMART_ACTION);
    }

    /** id, info, target type, target id, date of each stored scan. */
    private String rows() {
        SQLiteDatabase db = UserDataTable.open(app);
        StringBuilder rows = new StringBuilder();
        // Ordered by id so the text is stable. The date is reduced to whether it is positive, so
        // the check does not depend on the clock.
        Cursor c = db.rawQuery("SELECT id, param_string_1, target_type, target_id, date FROM user_data"
                + " WHERE class_type = 'ScanHistory' ORDER BY id", null);
        while (c.moveToNext()) {
            rows.append(c.getLong(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
                    .append('|').append(c.getInt(3)).append('|').append(c.getLong(4) > 0).append(';');
        }
        c.close();
        db.close();
        return rows.toString();
    }

    @Test
    public void scannedCodeIsLookedUpStoredAndItsSmartActionBroadcast() throws Exception {
        assertTrue(resolver().validatesConditions("BADGE0001"));
        assertFalse(resolver().validatesConditions("badge-1"));
        assertFalse(resolver().validatesConditions("LB-STAND12"));
        scan("BADGE0001");

        // One row is expected, with the name and type returned for the badge, target 1001 and a
        // positive date.
        assertEquals("1|Ada Martin|visitor|1001|true;", rows());
        assertEquals("scan_history/1", lastSmartAction());
    }

    @Test
    public void rescanRefreshesTheDateOfTheSameEntry() throws Exception {
        scan("STAND0042");
        SQLiteDatabase db = UserDataTable.open(app);
        // Zeroing the date makes a refresh visible: the row reads true again only if the rescan
        // rewrote the date.
        db.execSQL("UPDATE user_data SET date = 0");
        db.close();

        scan("STAND0042");

        // Still a single row with id 1, so the rescan updated the existing entry instead of
        // inserting a new one.
        assertEquals("1|Northwind Labs|exhibitor|42|true;", rows());
        assertEquals("scan_history/1", lastSmartAction());
    }

    @Test
    public void unknownCodeShowsTheErrorToast() throws Exception {
        scan("NOPE0000");

        // A code the server does not know leaves no row and no broadcast.
        assertEquals(app.getString(R.string.error_scan_cannot_be_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void exhibitorIsRefusedUnlessRepScanningIsAllowed() throws Exception {
        // Marking the user as an exhibitor makes the scan be refused while allowRepScanning is
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(LoginService.LOGGED_USER_IS_EXHIBITOR_KEY, true).commit();

        scan("BADGE0001");
        assertEquals(app.getString(R.string.scan_not_permitted_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows());

        // With the field set, the next resolver reports allowRepScanning as true and the same code
        // is stored.
        allowRepScanning = true;
        scan("BADGE0001");
        assertEquals("1|Ada Martin|visitor|1001|true;", rows());
    }
}
