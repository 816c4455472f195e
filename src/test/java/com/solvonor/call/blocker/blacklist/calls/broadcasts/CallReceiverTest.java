/*
 * Checks the call receiver end to end by broadcasting phone-state changes through the application,
 * and reads the outcome only from the stored blocked-call log and notification 2. phone, ring and
 * log are public and static so that MainActivityTest can reuse them. list builds stored JSON from
 * bare numbers, and set writes preferences with commit so the receiver sees them at the next
 * broadcast.
 */
package com.solvonor.call.blocker.blacklist.calls.broadcasts;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solvonor.call.blocker.blacklist.calls.FakeContacts;
import com.solvonor.call.blocker.blacklist.calls.models.Contact;
import com.solvonor.call.blocker.blacklist.calls.utils.SessionManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    /** Sends PHONE_STATE through the application, as the system does, and lets it be delivered. */
    public static void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra("incoming_number", number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are queued on the main looper; idling it delivers this one before the caller
        // checks the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void ring(String number) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    /** The blocked-call log, one "number source" string an entry. */
    public static List<String> log() {
        List<String> entries = new ArrayList<>();
        String json = new SessionManager(RuntimeEnvironment.getApplication()).getCallLogContacts();
        // An empty stored string means nothing was ever blocked, which gives an empty list.
        if (!json.equals("")) {
            for (Contact c : new Gson().<List<Contact>>fromJson(json, new TypeToken<List<Contact>>() {
            }.getType())) {
                entries.add(c.getNumber() + " " + c.getBlockVia());
            }
        }
        return entries;
    }

    private static String list(String... numbers) {
        List<Contact> contacts = new ArrayList<>();
        for (String number : numbers) {
            Contact contact = new Contact();
            contact.setNumber(number);
            contacts.add(contact);
        }
        return new Gson().toJson(contacts);
    }

    private static void set(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("callBlockPrefs", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void blackModeBlocksListedNumbersOnceEach() {
        // Though the list holds 5550100 twice in different forms, the ring of 555-0100 is logged
        // once, under the number as rung; the unlisted 5550199 passes.
        session.setBlackListContacts(list("+1 555 0100", "5550100", "5550111"));
        ring("555-0100");
        ring("5550199");
        assertEquals(Arrays.asList("555-0100 Black List"), log());
    }

    @Test
    public void whiteModeBlocksAllButListedNumbers() {
        set("MODE", "white");
        // Rung while the white list is still empty, so it is blocked; after 5550100 is listed, 555
        // 0100 passes as the same number.
        ring("5550100");
        session.setWhiteListContacts(list("5550100"));
        ring("555 0100");
        ring("5550199");
        assertEquals(Arrays.asList("5550100 White List", "5550199 White List"), log());
    }

    @Test
    public void unsavedModeBlocksNumbersWithoutAName() {
        FakeContacts contacts = FakeContacts.install();
        contacts.names.put("5550100", "Ann");
        // The expected log blocks 5550111 although it is named A, just like the unnamed 5550199,
        // while Ann passes.
        contacts.names.put("5550111", "A");
        set("MODE", "unsaved");
        ring("5550100");
        ring("5550111");
        ring("5550199");
        assertEquals(Arrays.asList("5550111 Unsaved", "5550199 Unsaved"), log());
    }

    @Test
    public void allModeBlocksEveryCallAndCancelNone() {
        set("MODE", "all");
        ring("5550100");
        // Going off-hook is not a ring, so nothing is logged even in all mode; cancel mode then
        // lets 5550199 through.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550111");
        set("MODE", "cancel");
        ring("5550199");
        assertEquals(Arrays.asList("5550100 All"), log());
    }

    @Test
    public void blockedCallIsNotifiedUnlessOffAndLoggedWithItsName() {
        Application app = RuntimeEnvironment.getApplication();
        FakeContacts.install().names.put("5550100", "Ann");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        set("MODE", "all");
        ring("5550100");
        assertNotNull(shadowOf(manager).getNotification(2));

        // Cleared so that the next check sees only what the second ring posts.
        manager.cancelAll();
        set("NOTIFY", "off");
        ring("5550100");
        assertNull(shadowOf(manager).getNotification(2));
        String json = session.getCallLogContacts();
        // Counts the name key with the value Ann: two log entries give three split pieces, and
        // three minus one is 2, so the call is logged with its name even when it is not notified.
        assertEquals(2, json.split("\"name\":\"Ann\"").length - 1);
    }
}
