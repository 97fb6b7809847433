/*
 * Checks the leaderboard QR resolver. validatesConditions recognises the codes, and resolve looks
 * a code up in the show database's qr_code table. For a known code, it appends a QrScanHistory row
 * to user_data and broadcasts that code's smart action before returning STATE_READY. setUp seeds
 * one known code before building the resolver, and rows summarises the stored history as
 * count|target_type|target_id.
 */
package com.syrivel.android.qrcode.scantouserdata;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.android.gui.qrcode.QRCodeState;
import com.syrivel.android.qrcode.scantouserdata.leaderboard.QrCodeLeaderBoardToUserDataFactory;
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver;
import com.syrivel.infrastructure.android.dataprovider.UserDataTable;
import com.syrivel.infrastructure.android.intent.NavigationIntentFactory;
import com.syrivel.testing.ShowDatabaseFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrLeaderBoardScanTest {

    private Application app;
    private QrCodeResponseResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SQLiteDatabase show = ShowDatabaseFixture.create(app);
        // 'LB-STAND12' links to target 7 and carries the smart action 'exhibitor/7' that the
        // broadcast is expected to hold.
        show.execSQL("INSERT INTO qr_code (qrc_data, targetid, smartaction_after_scan) VALUES ('LB-STAND12', '7', 'exhibitor/7')");
        show.close();
        resolver = new QrCodeLeaderBoardToUserDataFactory().createQrCodeResponseStrategy(app);
    }

    private String rows() {
        SQLiteDatabase db = UserDataTable.open(app);
        // Folds everything into one string, for example '1|qr_code|7' after one scan. With no rows
        // the count is 0 and ifnull turns the null maxima into empty text, giving '0||'.
        String rows = DatabaseUtils.stringForQuery(db, "SELECT count(*) || '|' || ifnull(max(target_type), '') || '|'"
                + " || ifnull(max(target_id), '') FROM user_data WHERE class_type = 'QrScanHistory'", null);
        db.close();
        return rows;
    }

    /** How many files this process holds open on the show database. */
    private long showDatabaseHandles() throws IOException {
        // The canonical path is used so it can equal the resolved link targets under
        // /proc/self/fd.
        Path show = app.getDatabasePath("show.db").getCanonicalFile().toPath();
        long handles = 0;
        // /proc/self/fd lists one symbolic link per open descriptor of this process, so this needs
        // a Linux /proc file system.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor can close between listing and reading, which throws; such a
                    // descriptor is skipped and not counted.
                    if (show.equals(Files.readSymbolicLink(descriptor))) handles++;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return handles;
    }

    @Test
    public void knownCodeStoresAQrScanAndBroadcastsItsSmartAction() throws IOException {
        assertTrue(resolver.validatesConditions("LB-STAND12"));
        assertFalse(resolver.validatesConditions("BADGE0001"));

        // Equal counts before and after resolve show that resolving leaves no extra show database
        // file open.
        long handles = showDatabaseHandles();
        assertEquals(QRCodeState.STATE_READY, resolver.resolve("LB-STAND12"));
        assertEquals(handles, showDatabaseHandles());

        assertEquals("1|qr_code|7", rows());
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        assertEquals(1, intents.size());
        assertEquals(NavigationIntentFactory.ACTION_SMART_ACTION, intents.get(0).getAction());
        assertEquals("exhibitor/7", intents.get(0).getStringExtra(NavigationIntentFactory.EXTRA_SMART_ACTION));

        // Resolving the same code again adds a second row rather than updating the first.
        resolver.resolve("LB-STAND12");
        assertEquals("2|qr_code|7", rows());
    }

    @Test
    public void unknownCodeShowsTheErrorToast() {
        // An unknown code still returns STATE_READY; the failure shows only as a toast, with no
        // row and no broadcast.
        assertEquals(QRCodeState.STATE_READY, resolver.resolve("LB-NOPE"));

        assertEquals(app.getString(R.string.error_scan_cannot_be_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("0||", rows());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
