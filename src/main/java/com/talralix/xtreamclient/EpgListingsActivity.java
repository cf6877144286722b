package com.talralix.xtreamclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talralix.xtreamclient.Models.ChannelEPG;

/**
 * The programme list of an archive channel, opened from the channel screens (MENU / upperText).
 * Extras: "chid" (the channel id) and "duration" (its archive length in hours). The programmes
 * are read from the portal in the background and listed as "time - name"; "No Data Available..."
 * when there are none. Back returns to the caller, which replays its channel.
 */
public class EpgListingsActivity extends Activity {

    ArrayAdapter<String> epgAdapter;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_listings);
        Launcher.hideActionBar(this);

        // A missing "chid" becomes "0".
        String channelId = String.valueOf(getIntent().getIntExtra("chid", 0));
        int duration = getIntent().getIntExtra("duration", 0);

        TextView title = findViewById(R.id.epg_title);
        // Without a positive duration the layout's default title stays.
        if (duration > 0) {
            title.setText(getString(R.string.epg_title_archive, duration));
        }
        emptyText = findViewById(R.id.epg_empty);
        ListView epgList = findViewById(R.id.epg_list);
        epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item10);
        epgList.setAdapter(epgAdapter);

        new FetchEpgTask().execute(channelId);
    }

    /** Reads the channel's programmes with the session of the channel screen that opened this one. */
    class FetchEpgTask extends AsyncTask<String, String, ChannelEPG> {
        @Override
        protected ChannelEPG doInBackground(String... params) {
            try {
                String mac = StalkerThread.getMac();
                String host = StalkerThread.getHost();
                ChannelEPG epg = StalkerProtocol.getShortEpg(mac, host, StalkerThread.getAuth(), params[0]);
                // Only a 403 with no EPG leads to a new login; other errors give null and the
                // empty text.
                if (epg == null && StalkerProtocol.getLastError() == 403) {
                    // The portal refused the token: log in again once, as the channel screens do.
                    String auth = StalkerProtocol.openSession(mac, host);
                    // A failed login (null token) ends with no EPG instead of a second request.
                    epg = auth == null ? null : StalkerProtocol.getShortEpg(mac, host, auth, params[0]);
                }
                return epg;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChannelEPG epg) {
            // The result may arrive after the screen was closed; its views are then left alone.
            if (isFinishing()) {
                return;
            }
            epgAdapter.clear();
            if (epg != null) {
                for (ChannelEPG.Program program : epg.getPrograms()) {
                    epgAdapter.add(program.time + " - " + program.name);
                }
            }
            epgAdapter.notifyDataSetChanged();
            // A null EPG and one without programmes both show the no-data text.
            if (epgAdapter.isEmpty()) {
                emptyText.setText(R.string.epg_no_data);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
    }
}
