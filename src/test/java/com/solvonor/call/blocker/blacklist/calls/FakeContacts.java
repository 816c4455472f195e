/*
 * Registers as the contacts provider under Robolectric, so name and photo lookups reach two fields
 * the test fills. install creates and registers it under ContactsContract.AUTHORITY and returns
 * the instance. query decides by the URI path alone, ignoring projection, selection and order, and
 * the other operations do nothing.
 */
package com.solvonor.call.blocker.blacklist.calls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's contacts, for tests: PhoneLookup answers the names put in {@link #names} (contact
 * _ID 7), and contacts/7/photo answers {@link #photo}.
 */
public class FakeContacts extends ContentProvider {
    public final Map<String, String> names = new HashMap<>();
    public byte[] photo;

    public static FakeContacts install() {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getLastPathSegment().equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
            // In contacts/7/photo, segment 1 is the id, so only id 7 gets a row, and only once
            // photo is set; otherwise the cursor is empty.
            if (photo != null && uri.getPathSegments().get(1).equals("7")) {
                cursor.addRow(new Object[]{photo});
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name"});
        // Every other URI is read as a number lookup that ends in the number: a known one gives
        // the row (7, name), and an unknown one gives an empty cursor, never null.
        if (names.containsKey(uri.getLastPathSegment())) {
            cursor.addRow(new Object[]{7, names.get(uri.getLastPathSegment())});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
