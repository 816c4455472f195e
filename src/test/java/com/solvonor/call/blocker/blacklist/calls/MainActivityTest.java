/*
 * Drives the real MainActivity under Robolectric against the same stored lists and preferences
 * that CallReceiverTest's ring and log use. Each test checks an edit made on the screen by what
 * the receiver then does or logs. start runs the activity through create, start and resume, so the
 * lists are already loaded. list and add find a tab's list and press its add button the way a user
 * would.
 */
package com.solvonor.call.blocker.blacklist.calls;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solvonor.call.blocker.blacklist.calls.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static com.solvonor.call.blocker.blacklist.calls.broadcasts.CallReceiverTest.log;
import static com.solvonor.call.blocker.blacklist.calls.broadcasts.CallReceiverTest.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ListView list(MainActivity activity, int tab) {
        View content = activity.findViewById(tab);
        // Same rule as MainActivity: the Blocked Calls tab is its own ListView.
        return content instanceof ListView ? (ListView) content : (ListView) content.findViewById(R.id.list);
    }

    private static void add(MainActivity activity, int tab, String number) {
        ((TextView) activity.findViewById(tab).findViewById(R.id.number)).setText(number);
        activity.findViewById(tab).findViewById(R.id.add).performClick();
    }

    @Test
    public void addedNumbersRuleTheReceiverAndEmptyOrListedOnesAreRefused() {
        MainActivity activity = start(null);
        add(activity, R.id.black_tab, " 5550100 ");
        add(activity, R.id.white_tab, "5550111");
        // The field is emptied only after a successful add.
        assertEquals("", ((TextView) activity.findViewById(R.id.black_tab).findViewById(R.id.number)).getText().toString());
        // With no MODE stored, the receiver still blocks the black-listed number, matching the
        // menu's black default.
        ring("5550100");
        assertEquals(Arrays.asList("5550100 Black List"), log());

        add(activity, R.id.black_tab, "  ");
        assertEquals("Enter a number", ShadowToast.getTextOfLatestToast());
        // 555-0100 is refused as a duplicate of the stored 5550100, so only one row remains.
        add(activity, R.id.black_tab, "555-0100");
        assertEquals("Number already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity, R.id.black_tab).getCount());

        // commit writes at once, before the ring; in white mode the white-listed 5550111 passes,
        // so the log keeps one entry.
        activity.getSharedPreferences("callBlockPrefs", Context.MODE_PRIVATE).edit().putString("MODE", "white").commit();
        ring("5550111");
        assertEquals(1, log().size());
    }

    @Test
    public void longPressRemovesTheEntry() {
        // Stored before start, so onResume loads both entries.
        session.setWhiteListContacts("[{\"number\":\"5550100\"},{\"number\":\"5550111\"}]");
        MainActivity activity = start(null);
        ListView list = list(activity, R.id.white_tab);
        // Removing entry 0 rewrites storage; Gson leaves out the null name and blockVia, so the
        // remaining entry is written with its number alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("[{\"number\":\"5550111\"}]", session.getWhiteListContacts());
        assertEquals(1, list.getCount());
    }

    @Test
    public void notificationOpensBlockedCallsAndIsCleared() {
        app.getSharedPreferences("callBlockPrefs", Context.MODE_PRIVATE).edit().putString("MODE", "all").commit();
        ring("5550100");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 carries a PendingIntent; its saved Intent is what a tap would start.
        Intent intent = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();

        MainActivity activity = start(intent);
        assertEquals(2, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
        ListView list = list(activity, R.id.log_tab);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5550100 - All", ((TextView) row.findViewById(R.id.number)).getText().toString());
        // Starting the activity cleared notification 2.
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void menuSetsTheModeAndTurnsNotificationsOff() {
        MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.mode_all);
        // One click flips NOTIFY from its default on to off, so the blocked call is logged but not
        // notified.
        shadowOf(activity).clickMenuItem(R.id.notify);
        ring("5550100");
        assertEquals(Arrays.asList("5550100 All"), log());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void permissionsAreAskedForOnlyWhenMissing() {
        // A fresh install has no permissions, so the first start asks; once these five are
        // granted, a second start asks for nothing.
        assertNotNull(shadowOf(start(null)).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        assertNull(shadowOf(start(null)).getLastRequestedPermission());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        MainActivity activity = start(null);
        String id = activity.getPackageName();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        // With checkActivities on, Robolectric refuses to start an intent that nothing resolves,
        // so rate must pick one that does. At first only the web page resolves; once the market
        // link also resolves, it is the one chosen.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, store);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rowsShowTheContactPhotoAndNameOrTheLauncherIconAndNumber() {
        FakeContacts contacts = FakeContacts.install();
        contacts.names.put("5550100", "Ann");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2 by 2 PNG, so the photo decodes into a bitmap.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        contacts.photo = png.toByteArray();
        // The second entry has an empty name and a number FakeContacts does not know, so its row
        // shows the number and the launcher icon.
        session.setBlackListContacts("[{\"number\":\"5550100\",\"name\":\"Ann\"},{\"number\":\"5550199\",\"name\":\"\"}]");
        ListView list = list(start(null), R.id.black_tab);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertNotEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("5550199", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
    }
}
