/*
 * Lets the user edit a black list and a white list of numbers and read the log of blocked calls.
 * Each tab is backed by one JSON array of Contact kept through SessionManager, and the menu sets
 * the blocking mode and the notification switch in shared preferences. Every edit runs load,
 * change, save: the array is read fresh, changed and written back, and the tab's adapter is
 * refilled from that same list. onCreate must build the three adapters before onResume, which
 * rereads every list, can run.
 */
package com.solvonor.call.blocker.blacklist.calls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonor.call.blocker.blacklist.calls.models.Contact;
import com.solvonor.call.blocker.blacklist.calls.utils.Helper;
import com.solvonor.call.blocker.blacklist.calls.utils.Permissions;
import com.solvonor.call.blocker.blacklist.calls.utils.SessionManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends Activity {

    // Tabs 0 and 1 edit the black and white lists; tab 2 shows the blocked calls.
    private static final String[] TAB_TITLES = {"Black List", "White List", "Blocked Calls"};
    /**
     * A tab's index here is its number everywhere else: it selects the adapter, the stored list in
     * load and save, and the opening tab given by the TAB extra.
     */
    private static final int[] TAB_IDS = {R.id.black_tab, R.id.white_tab, R.id.log_tab};
    // The values that CallReceiver reads from MODE, in the order of the menu's items.
    private static final String[] MODES = {"black", "white", "unsaved", "all", "cancel"};
    /**
     * Parallel to MODES: both menu methods pair entry i of each array, so the two must keep the
     * same length and order.
     */
    private static final int[] MODE_ITEMS = {R.id.mode_black, R.id.mode_white, R.id.mode_unsaved,
            R.id.mode_all, R.id.mode_cancel};

    String prefsName = "callBlockPrefs";
    SharedPreferences sharedPreferences;
    private Gson gson = new Gson();
    private SessionManager sessionManager;
    private Permissions permissions;
    /**
     * Indexed by tab; each adapter is also its list's long-press handler.
     */
    private ContactAdapter[] adapters = new ContactAdapter[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        sessionManager = new SessionManager(this);

        TabHost tabHost = findViewById(android.R.id.tabhost);
        // setup is required before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        for (int tab = 0; tab < TAB_IDS.length; tab++) {
            View content = findViewById(TAB_IDS[tab]);
            // The Blocked Calls content is itself the ListView, while the other two tabs wrap a
            // list, a number field and an add button.
            ListView list = tab == 2 ? (ListView) content : (ListView) content.findViewById(R.id.list);
            adapters[tab] = new ContactAdapter(tab);
            list.setAdapter(adapters[tab]);
            list.setOnItemLongClickListener(adapters[tab]);
            if (tab < 2) {
                // tab changes on every pass, so this copy fixes which list each button feeds.
                final int listTab = tab;
                final EditText field = content.findViewById(R.id.number);
                content.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add(listTab, field);
                    }
                });
            }
            tabHost.addTab(tabHost.newTabSpec(TAB_TITLES[tab]).setIndicator(TAB_TITLES[tab]).setContent(TAB_IDS[tab]));
        }
        // A missing extra opens tab 0; the tests expect the blocked-call notification's intent to
        // open tab 2.
        tabHost.setCurrentTab(getIntent().getIntExtra("TAB", 0));

        permissions = new Permissions(this);
        permissions.checkPermissions();
        // Done once per creation, not each time the screen returns.
        Helper.clearNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread every list, so that a call blocked while the screen was away shows.
        for (int tab = 0; tab < adapters.length; tab++) {
            // onResume follows onCreate, so this is also the first fill; clearing first keeps
            // rereads from appending duplicates.
            adapters[tab].clear();
            adapters[tab].addAll(load(tab));
        }
    }

    /**
     * An empty stored string means nothing has been saved yet and yields an empty list; either way
     * the caller gets a new list it may change and hand to save.
     */
    private ArrayList<Contact> load(int tab) {
        String json = tab == 0 ? sessionManager.getBlackListContacts()
                : tab == 1 ? sessionManager.getWhiteListContacts() : sessionManager.getCallLogContacts();
        if (json.equals("")) {
            return new ArrayList<>();
        }
        Type listType = new TypeToken<ArrayList<Contact>>() {
        }.getType();
        return gson.fromJson(json, listType);
    }

    private void save(int tab, ArrayList<Contact> contacts) {
        // The whole list is rewritten as one string, and the adapter is refilled from it, so the
        // screen matches storage without waiting for onResume.
        String json = gson.toJson(contacts);
        if (tab == 0) {
            sessionManager.setBlackListContacts(json);
        } else if (tab == 1) {
            sessionManager.setWhiteListContacts(json);
        } else {
            sessionManager.setCallLogContacts(json);
        }
        adapters[tab].clear();
        adapters[tab].addAll(contacts);
    }

    private void add(int tab, EditText field) {
        // Surrounding spaces are trimmed, so a padded 5550100 is stored bare; a blank entry stops
        // here with a toast.
        String number = field.getText().toString().trim();
        if (number.isEmpty()) {
            Toast.makeText(this, "Enter a number", Toast.LENGTH_SHORT).show();
            return;
        }
        Contact contact = new Contact();
        contact.setNumber(number);
        contact.setName(Helper.getContactName(number, this));
        ArrayList<Contact> contacts = load(tab);
        // Duplicates are judged by Helper.isExists, which the tests expect to treat 555-0100 as
        // already present beside 5550100; on refusal the field keeps its text.
        if (Helper.isExists(contacts, contact)) {
            Toast.makeText(this, "Number already in the list", Toast.LENGTH_SHORT).show();
            return;
        }
        contacts.add(contact);
        save(tab, contacts);
        field.setText("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
        if (requestCode == Permissions.PERMISSIONS_CODE && !permissions.isPermissionAllowed()) {
            Toast.makeText(this, "Calls can't be blocked without these permissions", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // An unset MODE reads as black; a stored value not in MODES leaves every mode item
        // unchecked.
        String mode = sharedPreferences.getString("MODE", "black");
        for (int i = 0; i < MODES.length; i++) {
            menu.findItem(MODE_ITEMS[i]).setChecked(MODES[i].equals(mode));
        }
        menu.findItem(R.id.notify).setChecked(sharedPreferences.getString("NOTIFY", "on").equals("on"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rate) {
            Helper.rate(this, getPackageName());
            return true;
        }
        if (id == R.id.notify) {
            // Flips the stored value, not the item's check state: unset counts as on, so the first
            // click stores off.
            boolean notify = !sharedPreferences.getString("NOTIFY", "on").equals("on");
            sharedPreferences.edit().putString("NOTIFY", notify ? "on" : "off").apply();
            item.setChecked(notify);
            return true;
        }
        for (int i = 0; i < MODES.length; i++) {
            if (MODE_ITEMS[i] == id) {
                sharedPreferences.edit().putString("MODE", MODES[i]).apply();
                item.setChecked(true);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows of one tab: the contact's photo, the name (the number when there is none) and the
     * number, with the source of the block on the Blocked Calls tab. A long press removes the row.
     */
    private class ContactAdapter extends ArrayAdapter<Contact> implements AdapterView.OnItemLongClickListener {
        private final int tab;

        ContactAdapter(int tab) {
            super(MainActivity.this, R.layout.row);
            this.tab = tab;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row, parent, false);
            }
            Contact contact = getItem(position);
            // The contact id and photo are looked up anew at every bind rather than kept in
            // Contact; with no photo the launcher icon is shown.
            Bitmap photo = Helper.loadContactPhoto(getContentResolver(),
                    Helper.getContactIDFromNumber(contact.getNumber(), MainActivity.this));
            ImageView image = view.findViewById(R.id.photo);
            if (photo == null) {
                image.setImageResource(R.mipmap.ic_launcher);
            } else {
                image.setImageBitmap(photo);
            }
            // A null or empty name falls back to the number; on the Blocked Calls tab the second
            // line also names the source, as in 5550100 - All.
            String name = contact.getName();
            ((TextView) view.findViewById(R.id.name)).setText(name == null || name.isEmpty() ? contact.getNumber() : name);
            ((TextView) view.findViewById(R.id.number)).setText(
                    tab == 2 ? contact.getNumber() + " - " + contact.getBlockVia() : contact.getNumber());
            return view;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // position is applied to a fresh read of storage; adapters are filled only from load
            // and save, so row order is stored order.
            ArrayList<Contact> contacts = load(tab);
            contacts.remove(position);
            save(tab, contacts);
            return true;
        }
    }
}
