/*
 * Static helpers for contact lookups by number, a store-page link, and the block notification. The
 * lookups query the PhoneLookup filter URI with the encoded number. isExists uses the same number
 * comparison as the receiver's list checks. NOTIFICATION_ID is shared with CallReceiver, so
 * clearNotification removes the block notification.
 */
package com.solvonor.call.blocker.blacklist.calls.utils;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.solvonor.call.blocker.blacklist.calls.models.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Helper {

    public static final int NOTIFICATION_ID = 2;

    /**
     * Tries the market: scheme first. If no activity handles it, the web store page for the same
     * id is opened instead.
     */
    public static void rate(Context context, String app_link) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_link)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + app_link)));

        }

    }

    /**
     * Returns the _ID of the last matching row, or 0 when nothing matches or the query returns
     * null.
     */
    public static long getContactIDFromNumber(String contactNumber, Context context) {
        String UriContactNumber = Uri.encode(contactNumber);
        long phoneContactID = 0;
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        while (contactLookupCursor != null && contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        if (contactLookupCursor != null)
            contactLookupCursor.close();
        return phoneContactID;
    }

    /**
     * Same lookup as getContactIDFromNumber, but returns the last matching display name, or ""
     * when none matches. nameByNumber in CallReceiver returns null for that case instead.
     */
    public static String getContactName(String contactNumber, Context context) {
        String UriContactNumber = Uri.encode(contactNumber);
        String name = "";
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        while (contactLookupCursor != null && contactLookupCursor.moveToNext()) {
            name = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if (contactLookupCursor != null)
            contactLookupCursor.close();
        return name;
    }

    /**
     * Returns null when the contact has no photo stream; the stream is closed after decoding.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        Bitmap photo = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Linear scan that returns true on the first number matching under PhoneNumberUtils.compare;
     * an empty list gives false.
     */
    public static boolean isExists(ArrayList<Contact> list, Contact contact) {
        for (Contact entity : list) {
            if (PhoneNumberUtils.compare(entity.getNumber(), contact.getNumber())) {
                return true;
            }
        }
        return false;
    }

    public static void clearNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Helper.NOTIFICATION_ID);
    }

}
