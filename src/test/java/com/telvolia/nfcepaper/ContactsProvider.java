/*
 * Answers contacts queries from an in-memory SQLite database holding one contact: id 7, raw
 * contact 70 and five data rows (name, phone, email, website, organisation). query picks the table
 * from the URI's first path segment. Contacts URIs are filtered by the id in the second segment.
 * Raw_contacts and plain data URIs apply the caller's selection unchanged, and data/phones or
 * data/emails put a mimetype filter in front of it. Insert, update and delete change nothing.
 */
package com.telvolia.nfcepaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.List;

/** The contacts provider of a phone with one contact, enough for EncodeFragment's queries. */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path opens a database kept only in memory, so each provider instance starts with
        // the same rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, photo_thumb_uri TEXT, has_phone_number TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        // The contact has no photo, and has_phone_number is the text '1'.
        db.execSQL("INSERT INTO contacts VALUES (?, ?, NULL, '1')", new Object[]{7, "Alice Chen"});
        db.execSQL("INSERT INTO raw_contacts VALUES (?, ?)", new Object[]{70, 7});
        // Each row is mimetype, data1, data2, data3. data1 holds the value; for the name, data2
        // and data3 are the given and family names, and for the other rows data2 is a type code.
        String[][] data = {
                {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Alice Chen", "Alice", "Chen"},
                {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "886212345678", "2", null},
                {CommonDataKinds.Email.CONTENT_ITEM_TYPE, "alice@example.org", "1", null},
                {CommonDataKinds.Website.CONTENT_ITEM_TYPE, "https://alice.example.org", "1", null},
                {CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Telvolia", "1", null}};
        for (String[] row : data) {
            // Every data row belongs to contact 7 and raw contact 70.
            db.execSQL("INSERT INTO data VALUES (7, 70, ?, ?, ?, ?)", row);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts")) {
            return db.query("contacts", projection, "_id = ?", new String[]{path.get(1)}, null, null, sortOrder);
        }
        if (path.get(0).equals("raw_contacts")) {
            return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
        }
        // Any second segment other than phones is treated as emails.
        if (path.size() > 1) { // data/phones, data/emails
            String kind = path.get(1).equals("phones") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE : CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            // The mimetype binds the first placeholder, so it goes first and the caller's
            // arguments follow. Example: selection "contact_id = ?" with {"7"} becomes "mimetype =
            // ? AND (contact_id = ?)" with {phone type, "7"}.
            String[] all = new String[(args == null ? 0 : args.length) + 1];
            all[0] = kind;
            if (args != null) System.arraycopy(args, 0, all, 1, args.length);
            return db.query("data", projection, "mimetype = ? AND (" + selection + ")", all, null, null, sortOrder);
        }
        return db.query("data", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
