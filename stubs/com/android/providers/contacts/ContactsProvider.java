/*
 * Stand-in for the Android system's contacts provider (authority com.android.contacts), which the
 * host here does not have. It keeps contacts, their phone numbers and their photos in an
 * in-memory SQLite database and answers the contacts, phone and contact photo queries that the
 * app makes, running their selection and sort order as given. A contact inserted with a photo's
 * bytes (data15) gets a photo row and that row's id as its photo_id. Runs and tests register it
 * for that authority.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/" + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                        + " lookup TEXT, send_to_voicemail INTEGER DEFAULT 0, photo_id INTEGER,"
                        + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
                db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, contact_id INTEGER, data15 BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                return "contacts";
            case PHONES:
                return "phones";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (matcher.match(uri) == CONTACT_PHOTO) {
            return db.query("photos", projection, "contact_id = ?",
                    new String[]{uri.getPathSegments().get(1)}, null, null, null);
        }
        String table = table(uri);
        return (table == null) ? null
                : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        values = new ContentValues(values);
        byte[] photo = values.getAsByteArray(ContactsContract.Contacts.Photo.PHOTO);
        values.remove(ContactsContract.Contacts.Photo.PHOTO);
        long id = db.insert(table, null, values);
        if (photo != null) {
            ContentValues photoRow = new ContentValues();
            photoRow.put(ContactsContract.Contacts.Photo.PHOTO, photo);
            photoRow.put("contact_id", id);
            db.execSQL("UPDATE contacts SET photo_id = ? WHERE _id = ?",
                    new Object[]{db.insert("photos", null, photoRow), id});
        }
        if (matcher.match(uri) == PHONES) {
            db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?",
                    new Object[]{values.getAsLong(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)});
        }
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the Android contacts provider reports a MIME type for each
        // contacts and phone URI it serves.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports zero rows whatever the URI or selection, unlike the Android
        // contacts provider, which removes the rows the selection matches.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Leaves every row as it is and reports zero, whereas the Android contacts provider writes
        // the values into the rows the selection matches.
        return 0;
    }
}
