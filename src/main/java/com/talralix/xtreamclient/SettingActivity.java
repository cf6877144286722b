package com.talralix.xtreamclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talralix.xtreamclient.Databases.ServerDatabase;
import com.talralix.xtreamclient.Models.Server;

import java.util.Vector;

/**
 * Settings tile of both launchers, and the "servers option" the channel screens' error dialogs
 * send users to. A portal address (e.g. http://127.0.0.1:8780/stalker_portal/c/), the MAC
 * (prefilled with the device's) and an optional username and password are saved with Save and
 * become the active server. Saved servers are listed; a tap makes one active. The TV style
 * ("p2pstyle" preview or "gridstyle" grid) is stored as "tvstyleis" in the "Preferences"
 * shared preferences, which Launcher.loadChannels reads.
 */
public class SettingActivity extends Activity {

    /**
     * These are stored values. Renaming one makes earlier saved choices unreadable, and the style
     * then falls back to preview.
     */
    static final String PREFERENCES = "Preferences";
    static final String TV_STYLE_KEY = "tvstyleis";
    static final String STYLE_PREVIEW = "p2pstyle";
    static final String STYLE_GRID = "gridstyle";

    EditText portalEdit;
    EditText macEdit;
    EditText usernameEdit;
    EditText passwordEdit;
    ListView serverList;
    ArrayAdapter<Server> serverAdapter;
    /**
     * Backs serverAdapter, so every change must be followed by notifyDataSetChanged.
     */
    final Vector<Server> servers = new Vector<Server>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Launcher.hideActionBar(this);

        // Created before loadServers, activate and saveServer call getInstance.
        ServerDatabase.createInstance(this);

        portalEdit = findViewById(R.id.setting_portal);
        macEdit = findViewById(R.id.setting_mac);
        usernameEdit = findViewById(R.id.setting_username);
        passwordEdit = findViewById(R.id.setting_password);
        serverList = findViewById(R.id.setting_server_list);

        serverAdapter = new ArrayAdapter<Server>(this, R.layout.setting_server_row, servers);
        serverList.setAdapter(serverAdapter);
        serverList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes servers directly, because the adapter is backed by it.
                Server server = servers.get(position);
                activate(server);
                Toast.makeText(SettingActivity.this,
                        getString(R.string.setting_active, server.getHost()), Toast.LENGTH_SHORT).show();
            }
        });

        // Loaded before the form is filled, since reading the servers is what gives StalkerThread
        // its active server.
        loadServers();

        // The form starts with the active server, or empty with the device's MAC.
        Server active = StalkerThread.getActiveServer();
        if (active != null) {
            portalEdit.setText(active.getHost());
            macEdit.setText(active.getMac());
            usernameEdit.setText(active.getUsername());
            passwordEdit.setText(active.getPassword());
        } else {
            macEdit.setText(deviceMac());
        }

        Button saveButton = findViewById(R.id.setting_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServer();
            }
        });

        final SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        RadioGroup styleGroup = findViewById(R.id.setting_tvstyle);
        // Anything other than the grid value, including no value, shows preview.
        if (STYLE_GRID.equals(settings.getString(TV_STYLE_KEY, STYLE_PREVIEW))) {
            styleGroup.check(R.id.setting_style_grid);
        } else {
            styleGroup.check(R.id.setting_style_p2p);
        }
        // The listener is set after the initial check, so restoring the selection does not write
        // the preference back.
        styleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String style = checkedId == R.id.setting_style_grid ? STYLE_GRID : STYLE_PREVIEW;
                settings.edit().putString(TV_STYLE_KEY, style).apply();
            }
        });
    }

    /**
     * The device's first MAC, or "" when none is found or the lookup throws.
     */
    private String deviceMac() {
        try {
            String[] macs = NetworkUtility.getMacAddresses(this);
            if (macs.length > 0) {
                return macs[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Reads the saved servers (the database hands the active one to StalkerThread) and checks the active one. */
    private void loadServers() {
        servers.clear();
        servers.addAll(ServerDatabase.getInstance().getServers());
        serverAdapter.notifyDataSetChanged();
        markActive();
    }

    private void markActive() {
        // Clears first, so at most the active server stays checked.
        serverList.clearChoices();
        Server active = StalkerThread.getActiveServer();
        if (active == null) {
            return;
        }
        for (int i = 0; i < servers.size(); i++) {
            // Matches by id, not by object, since the active Server may be a different instance
            // from the list's.
            if (servers.get(i).getId() == active.getId()) {
                serverList.setItemChecked(i, true);
            }
        }
    }

    private void activate(Server server) {
        ServerDatabase.getInstance().setActiveServer(server);
        Constants.checkServerAdded = true;
        markActive();
    }

    /** Saves the form as a server (once; saving the same one again only makes it active). */
    void saveServer() {
        // Trimmed the same way Server trims, so the duplicate check below compares like with like.
        String host = portalEdit.getText().toString().trim();
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.setting_empty_address, Toast.LENGTH_SHORT).show();
            return;
        }
        String mac = macEdit.getText().toString().trim();
        if (mac.isEmpty()) {
            // An empty MAC falls back to the device's, which may itself be "".
            mac = deviceMac();
        }
        String username = usernameEdit.getText().toString().trim();
        // The password is not trimmed, because its spaces are significant.
        String password = passwordEdit.getText().toString();

        Server server = null;
        for (Server s : servers) {
            // The MAC is compared ignoring case, since "aa:bb" and "AA:BB" are the same address.
            // Everything else must match exactly. With several matches, the last one wins.
            if (s.getHost().equals(host) && s.getMac().equalsIgnoreCase(mac)
                    && s.getUsername().equals(username) && s.getPassword().equals(password)) {
                server = s;
            }
        }
        if (server == null) {
            server = new Server(host, mac, username, password);
            ServerDatabase.getInstance().addServer(server);
            servers.add(server);
            serverAdapter.notifyDataSetChanged();
        }
        // Runs for an existing server too, so saving a duplicate only switches to it.
        activate(server);
        Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show();
    }
}
