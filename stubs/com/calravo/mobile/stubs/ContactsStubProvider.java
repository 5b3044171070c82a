/*
 * Imitates the contacts provider with an in-memory SQLite database. insert adds contact rows and
 * phone rows, query maps each known URI onto a table or joined view and appends the caller's
 * selection, and update changes contact rows only. All data is lost with the provider object,
 * whereas the platform's provider keeps its data in a stored database.
 */
package com.calravo.mobile.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not have. Register it as the OS would:
 * Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY).
 * An in-memory SQLite database keeps contacts and their data rows under the column names
 * ContactsContract uses, and each URI the app queries maps to a table or view on which the app's
 * projection, selection, arguments and sort order run as given:
 * contacts (also updated, e.g. STARRED), contacts/filter/NAME (name prefix), contacts/#/photo,
 * data, data/phones and phone_lookup/NUMBER (numbers compared loosely, as the platform does).
 * No photos are kept. Contacts are seeded through insert(), see addContact().
 */
public class ContactsStubProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_FILTER = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int DATA = 4;
    private static final int PHONES = 5;
    private static final int PHONE_LOOKUP = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " sort_key TEXT COLLATE NOCASE, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, mimetype, data1, data2, data3, data15,"
                + " display_name, lookup, starred, photo_thumb_uri FROM data JOIN contacts ON contacts._id = contact_id");
        db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contacts._id AS _id, data._id AS data_id, display_name,"
                + " lookup, starred, photo_thumb_uri, has_phone_number, data1 AS number, data2 AS type, data3 AS label"
                + " FROM data JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where;
        List<String> args = new ArrayList<String>();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                where = null;
                break;
            case CONTACTS_FILTER:
                // A name matches when it, or one of its words, starts with the filter.
                table = "contacts";
                where = "(display_name LIKE ? OR display_name LIKE ?)";
                args.add(uri.getLastPathSegment() + "%");
                args.add("% " + uri.getLastPathSegment() + "%");
                break;
            // This stub never stores a photo row, so this query always returns an empty cursor;
            // the platform's provider returns the contact's photo row when the contact has one.
            case CONTACT_PHOTO:
                table = "view_data";
                where = "contact_id = ? AND mimetype = ?";
                args.add(uri.getPathSegments().get(1));
                args.add(Photo.CONTENT_ITEM_TYPE);
                break;
            case DATA:
                table = "view_data";
                where = null;
                break;
            case PHONES:
                table = "view_data";
                where = "mimetype = ?";
                args.add(Phone.CONTENT_ITEM_TYPE);
                break;
            case PHONE_LOOKUP:
                table = "view_phone_lookup";
                where = matchingPhoneRows(db, uri.getLastPathSegment(), args);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null)
            where = where == null ? selection : where + " AND (" + selection + ")";
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        Cursor c = db.query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** Builds "data_id IN (?, ...)" over the phone rows whose number matches, adding their ids to args. */
    private static String matchingPhoneRows(SQLiteDatabase db, String number, List<String> args) {
        StringBuilder in = new StringBuilder();
        Cursor c = db.query("data", new String[] { "_id", "data1" }, "mimetype = ?",
                new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) {
                    in.append(in.length() == 0 ? "?" : ", ?");
                    args.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return in.length() == 0 ? "0" : "data_id IN (" + in + ")";
    }

    /**
     * Inserts a contact (display_name, starred) on contacts, or a phone row (contact_id, data1 =
     * number, data2 = type, data3 = label) on data/phones.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            // Inserting directly on the contacts URI works here and sets lookup to the new _id.
            // The platform's provider refuses inserts on this URI and builds aggregate contacts
            // from raw contacts instead.
            case CONTACTS:
                ContentValues contact = new ContentValues(values);
                contact.put("sort_key", values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
                id = db.insertOrThrow("contacts", null, contact);
                ContentValues lookup = new ContentValues();
                lookup.put(ContactsContract.Contacts.LOOKUP_KEY, String.valueOf(id));
                db.update("contacts", lookup, "_id = ?", new String[] { String.valueOf(id) });
                break;
            case PHONES:
                ContentValues phone = new ContentValues(values);
                phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                id = db.insertOrThrow("data", null, phone);
                ContentValues hasPhone = new ContentValues();
                hasPhone.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
                db.update("contacts", hasPhone, "_id = ?", new String[] { values.getAsString(Phone.CONTACT_ID) });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the contacts URI can be updated in this stub, while the platform's provider also
        // accepts updates on data and raw-contact URIs.
        if (MATCHER.match(uri) != CONTACTS)
            throw new IllegalArgumentException("Unknown URI " + uri);
        int count = db.update("contacts", values, selection, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws in this stub, while the platform's provider deletes contacts and
        // data rows.
        throw new UnsupportedOperationException("delete is not supported");
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; the platform's provider returns the MIME type of each contacts
        // URI, such as Contacts.CONTENT_TYPE for the contacts directory.
        return null;
    }

    /** Seeds a contact with mobile numbers through the provider; returns the contact's _id. */
    public static long addContact(ContentResolver cr, String name, boolean starred, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        long id = ContentUris.parseId(cr.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(Phone.CONTENT_URI, phone);
        }
        return id;
    }
}
