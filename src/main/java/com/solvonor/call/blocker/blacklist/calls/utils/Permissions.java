/*
 * Checks and requests the five runtime permissions the blocker uses: phone state, calling,
 * contacts, call log and SMS. checkPermissions asks only when at least one is missing.
 * requestPermissions casts the stored context to Activity, so the object must be built with an
 * Activity for that path. The answer is delivered to that activity tagged with PERMISSIONS_CODE.
 */
package com.solvonor.call.blocker.blacklist.calls.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissions {
    /**
     * Request code (23) that tags the permission result, so the activity can tell it apart.
     */
    public static int PERMISSIONS_CODE = 23;
    private Context mContext;

    public Permissions(Context context) {
        mContext = context;
    }

    public void checkPermissions() {

        if (!isPermissionAllowed()) {
            requestPermissions();
        }
    }

    public boolean isPermissionAllowed() {

        int resultReadPhoneState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int resultCallPhone = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE);
        int resultReadContacts = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS);
        int resultReadCallLog = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG);
        int resultReadSms = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS);

        // All five must be granted; one denial makes the whole check false.
        return resultReadPhoneState == PackageManager.PERMISSION_GRANTED
                && resultCallPhone == PackageManager.PERMISSION_GRANTED
                && resultReadContacts == PackageManager.PERMISSION_GRANTED
                && resultReadCallLog == PackageManager.PERMISSION_GRANTED
                && resultReadSms == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(
                (Activity) mContext,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_SMS,
                },
                PERMISSIONS_CODE);
    }
}
