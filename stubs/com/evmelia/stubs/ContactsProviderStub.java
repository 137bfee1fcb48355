/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), kept in an
 * in-memory SQLite database. It answers queries on the Contacts, Data, Phone and Email URIs with
 * their projection, selection, arguments and sort order. The host registers it
 * (Robolectric.setupContentProvider) and inserts contacts on the Contacts URI and their name,
 * phone and email rows on the Data URI.
 */
package com.evmelia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " photo_uri TEXT, in_visible_group INTEGER DEFAULT 1)");
        // Data rows: data1 is the name, number or address, data2 the given name or type,
        // data3 the family name. The view adds the contact's display name, as the real one does.
        database.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        database.execSQL("CREATE VIEW data AS SELECT data_rows.*, contacts.display_name"
                + " FROM data_rows JOIN contacts ON contacts._id = data_rows.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        String mimetype = match == PHONES ? Phone.CONTENT_ITEM_TYPE
                : match == EMAILS ? Email.CONTENT_ITEM_TYPE : null;
        if (mimetype != null) {
            selection = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = mimetype;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return database.query(table(match, uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        String table = match == CONTACTS ? "contacts" : match == DATA ? "data_rows" : null;
        if (table == null) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // This stub inserts contacts directly and ties data rows to them by contact_id. The real
        // contacts provider builds contacts itself from raw contacts, refuses inserts on the
        // Contacts URI and links Data rows through raw_contact_id.
        return ContentUris.withAppendedId(uri, database.insertOrThrow(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the real provider, which returns a MIME type for each
        // URI it serves.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete always throw here, where the real provider changes or removes the
        // matching rows.
        throw new UnsupportedOperationException("Contacts are not updated here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Contacts are not deleted here");
    }

    private static String table(int match, Uri uri) {
        if (match == CONTACTS) {
            return "contacts";
        }
        if (match == DATA || match == PHONES || match == EMAILS) {
            return "data";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
