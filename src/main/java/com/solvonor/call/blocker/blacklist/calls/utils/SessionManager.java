/*
 * Stores the black list, white list and call log as JSON strings under fixed keys in a private
 * preference file. Getters return "" for a key never written, which callers treat as an empty
 * list. Setters use apply(), so a new value is visible to reads through these preferences at once
 * and is written to disk later.
 */
package com.solvonor.call.blocker.blacklist.calls.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREFS_NAME = "call_blocker_prefs";
    private SharedPreferences mPrefs;
    /**
     * One editor made in the constructor is reused by every setter of this instance.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = mPrefs.edit();
    }

    public String getBlackListContacts() {
        return mPrefs.getString("BLACK_LIST", "");
    }

    public void setBlackListContacts(String contactList) {
        editor.putString("BLACK_LIST", contactList);
        editor.apply();
    }

    public String getWhiteListContacts() {
        return mPrefs.getString("WHITE_LIST", "");
    }

    public void setWhiteListContacts(String contactList) {
        editor.putString("WHITE_LIST", contactList);
        editor.apply();

    }

    public String getCallLogContacts() {
        return mPrefs.getString("CALL_LOG", "");
    }

    public void setCallLogContacts(String contactList) {
        editor.putString("CALL_LOG", contactList);
        editor.apply();
    }
}
