/*
 * Reacts to phone-state broadcasts and, when a call starts ringing, uses the saved "MODE"
 * preference to decide whether to end it. Modes "all", "unsaved", "white" and "black" each lead to
 * blockCall with a source label; "cancel" turns blocking off, and a missing MODE acts as "black".
 * blockCall ends the call through the telephony service, which it reaches by reflection. It then
 * adds an entry to the JSON call log kept by SessionManager and, unless "NOTIFY" is off, posts a
 * notification under Helper.NOTIFICATION_ID. blockCall reads the sharedPreferences field that
 * onReceive sets, so onReceive must run first.
 */
package com.solvonor.call.blocker.blacklist.calls.broadcasts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.solvonor.call.blocker.blacklist.calls.MainActivity;
import com.solvonor.call.blocker.blacklist.calls.R;
import com.solvonor.call.blocker.blacklist.calls.models.Contact;
import com.solvonor.call.blocker.blacklist.calls.utils.Helper;
import com.solvonor.call.blocker.blacklist.calls.utils.SessionManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class CallReceiver extends BroadcastReceiver {

    Context ctx;
    /**
     * Filled by the "unsaved" check and filled again inside blockCall before it is logged.
     */
    String incomingName = null;
    /**
     * Preference file holding MODE and NOTIFY, separate from the SessionManager file that holds
     * the lists and the log.
     */
    String prefsName = "callBlockPrefs";
    String incomingNumber;
    SharedPreferences sharedPreferences;
    private Gson gson;
    private SessionManager sessionManager;
    static final int MODE_WORLD_READABLE = 1;

    /**
     * Finds the display name of a contact matching number through the PhoneLookup filter URI,
     * which matches by phone number rather than by exact text. Returns null when the query fails,
     * no row matches, or reading the row throws. The cursor is closed before returning.
     */
    public static String nameByNumber(String number, Context c) {
        Cursor cursor = null;
        String contactName = null;
        Uri contactURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            cursor = c.getContentResolver().query(contactURI, new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // From the position before the first row this moves to the first row; only the
                // first match's name is used.
                cursor.moveToNext();
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

        } catch (Throwable e) {
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ctx = context;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            // Only RINGING is handled; other states, such as the call being answered or ending, do
            // nothing here.
            if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(state)) {

                sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                String mode = sharedPreferences.getString("MODE", "black");
                // Any mode not named in the switch below also matches no case, so the call rings
                // through.
                if (!mode.equals("cancel")) {
                    gson = new Gson();
                    sessionManager = new SessionManager(context);
                    incomingNumber = intent.getStringExtra("incoming_number");

                    switch (mode) {
                        case "all":
                            blockCall(context, "All");
                            break;
                        case "unsaved":
                            try {
                                incomingName = nameByNumber(incomingNumber, context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A null name or a one-character name counts as unsaved. An unknown
                            // caller gets null from nameByNumber and is blocked; a contact named
                            // "Al" is not.
                            if (incomingName == null || incomingName.length() <= 1) {
                                blockCall(context, "Unsaved");
                            }
                            break;
                        case "white":
                            ArrayList<Contact> whiteListContacts = new ArrayList<>();
                            // An empty string means no white list has been stored. The list then
                            // stays empty, no number matches, and every call in this mode is
                            // blocked.
                            if (!sessionManager.getWhiteListContacts().equals("")) {
                                Type listType = new TypeToken<ArrayList<Contact>>() {
                                }.getType();
                                whiteListContacts = gson.fromJson(sessionManager.getWhiteListContacts(), listType);
                            }

                            boolean checkInWhiteList = false;
                            for (Contact contact : whiteListContacts) {
                                // PhoneNumberUtils.compare ignores formatting characters such as
                                // spaces and dashes, so stored and incoming numbers need not be
                                // written alike.
                                if (PhoneNumberUtils.compare(contact.getNumber(), incomingNumber)) {
                                    checkInWhiteList = true;
                                }
                            }
                            if (!checkInWhiteList) {
                                blockCall(context, "White List");
                            }
                            break;
                        case "black":
                            ArrayList<Contact> blackListContacts = new ArrayList<>();
                            // An empty stored black list leaves the list empty, so no call is
                            // blocked in this mode.
                            if (!sessionManager.getBlackListContacts().equals("")) {
                                Type listType = new TypeToken<ArrayList<Contact>>() {
                                }.getType();
                                blackListContacts = gson.fromJson(sessionManager.getBlackListContacts(), listType);
                            }
                            for (Contact contact : blackListContacts) {
                                // number in blackList
                                if (PhoneNumberUtils.compare(contact.getNumber(), incomingNumber)) {
                                    // block
                                    blockCall(context, "Black List");
                                    // Stops at the first match, so a number listed twice is
                                    // blocked and logged only once.
                                    break;
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ends the ringing call, records it in the call log with source as its blockVia label, and may
     * notify. Failures in ending the call are caught and printed, so logging and notifying still
     * happen.
     */
    public void blockCall(Context context, String source) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getITelephony is not public on TelephonyManager; reflection with setAccessible
            // reaches it. A missing method or a denied permission lands in the catch below.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            try {
                // Needs a system permission since Android 2.3; the call is still ended below.
                telephonyService.silenceRinger();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            telephonyService.endCall();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The name is looked up again so the log entry carries it in every mode, not only
        // "unsaved"; it is null for a number that is not a contact.
        incomingName = nameByNumber(incomingNumber, context);
        Contact contact = new Contact();
        contact.setName(incomingName);
        contact.setNumber(incomingNumber);
        contact.setBlockVia(source);

        gson = new Gson();
        sessionManager = new SessionManager(context);
        ArrayList<Contact> callLogContacts = new ArrayList<>();
        // The whole stored log is read, one entry is appended, and the full list is written back
        // as a single JSON string.
        if (!sessionManager.getCallLogContacts().equals("")) {
            Type listType = new TypeToken<ArrayList<Contact>>() {
            }.getType();
            callLogContacts = gson.fromJson(sessionManager.getCallLogContacts(), listType);
        }

        callLogContacts.add(contact);
        String json = gson.toJson(callLogContacts);
        sessionManager.setCallLogContacts(json);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // The activity opened from the notification receives 2 under "TAB". FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with request code 0.
        resultIntent.putExtra("TAB", 2);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // NOTIFY defaults to "on"; any other stored value suppresses the notification.
        String status = sharedPreferences.getString("NOTIFY", "on");
        boolean notify = status.equals("on");
        if (notify) {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Call Blocked")
                            .setContentText("A Call blocked");
            mBuilder.setContentIntent(notificationPendingIntent);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Helper.clearNotification cancels the same id, so it removes
            // this notification. A later block replaces it instead of adding another.
            mNotificationManager.notify(Helper.NOTIFICATION_ID, mBuilder.build());
        }
    }

}
