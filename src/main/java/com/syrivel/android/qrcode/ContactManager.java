/*
 * Opens the system contact editor pre-filled with a scanned Contact, adding the application's
 * short name from the database as a note. addToUserContact builds an ACTION_INSERT intent for raw
 * contacts and starts it with FLAG_ACTIVITY_NEW_TASK, which lets a context that is not an activity
 * launch it.
 */
package com.syrivel.android.qrcode;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

public class ContactManager {

    private Context context;

    public ContactManager(Context context) {
        this.context = context;
    }

    public void addToUserContact(Contact contact) {
        Intent intent = buildAddContactIntent(contact, getApplicationShortName());
        context.startActivity(intent);
    }

    private Intent buildAddContactIntent(Contact contact, String applicationShortName) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        putContactValue(intent, ContactsContract.Intents.Insert.EMAIL, contact.getEmail());
        putContactValue(intent, ContactsContract.Intents.Insert.NAME, contact.getName());
        putContactValue(intent, ContactsContract.Intents.Insert.PHONE, contact.getPhone());
        putContactValue(intent, ContactsContract.Intents.Insert.COMPANY, contact.getCompany());
        putContactValue(intent, ContactsContract.Intents.Insert.JOB_TITLE, contact.getJobTitle());
        putContactValue(intent, ContactsContract.Intents.Insert.POSTAL, contact.getPostal());

        putContactValue(intent, ContactsContract.Intents.Insert.NOTES, applicationShortName);

        return intent;
    }

    /**
     * Fields whose value is the literal string "null" are left out of the intent, so the editor
     * shows them empty.
     */
    private void putContactValue(Intent intent, String property, String value) {
        if(!value.equals("null")) {
            intent.putExtra(property, value);
        }
    }

    /**
     * Reads the shortname column of the first row of the edition query; the cursor is closed in
     * the finally block even when the read throws.
     */
    private String getApplicationShortName() {
        Cursor cursor = SQLiteQueryFactory.buildShowDataQueryWithNoParameter(context, R.string.sql_req_select_edition).execForCursor();
        try {
            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex("shortname"));
        } finally {
            cursor.close();
        }
    }
}
