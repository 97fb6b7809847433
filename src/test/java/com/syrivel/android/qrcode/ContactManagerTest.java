/*
 * Checks that adding a scanned contact opens the system insert-contact screen. The contact's
 * fields are expected as ContactsContract Insert extras, and the current edition's short name as
 * the note.
 */
package com.syrivel.android.qrcode;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;

import com.syrivel.testing.ShowDatabaseFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    @Test
    public void addToUserContactOpensTheInsertScreenWithFieldsAndEditionShortName() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase show = ShowDatabaseFixture.create(app);
        show.execSQL("INSERT INTO edition (id, name, shortname) VALUES (1, 'Demo Show', 'DEMO25')");
        // The fixture connection is closed before the manager runs, so the short name asserted
        // below reaches the intent through the manager's own database access.
        show.close();

        new ContactManager(app).addToUserContact(
                new Contact("ada@example.org", "Ada Martin", "+33 123", "Northwind", "CTO", "null"));

        // The activity is started from the application context, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.getType());
        assertEquals("ada@example.org", intent.getStringExtra(Insert.EMAIL));
        assertEquals("Ada Martin", intent.getStringExtra(Insert.NAME));
        assertEquals("+33 123", intent.getStringExtra(Insert.PHONE));
        assertEquals("Northwind", intent.getStringExtra(Insert.COMPANY));
        assertEquals("CTO", intent.getStringExtra(Insert.JOB_TITLE));
        assertFalse(intent.hasExtra(Insert.POSTAL));
        assertEquals("DEMO25", intent.getStringExtra(Insert.NOTES));
    }
}
