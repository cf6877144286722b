/*
 * Lists installed launcher activities in a grid, minus a fixed set of packages, and starts the
 * tapped one. onCreate calls Launcher.hideActionBar, fills allApps through loadApps, then attaches
 * the inner AppsAdapter, which reads allApps for the count and for each tile's icon and label. The
 * click listener looks up the same list by position, so every removal has to happen before the
 * adapter is attached.
 */
package com.talralix.xtreamclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListActivity extends Activity {

    GridView gridView;
    AppsAdapter appsAdapter;

    /**
     * Filtered launcher entries; adapter and click listener both index it by grid position.
     */
    private List<ResolveInfo> allApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apps_grid);

        Launcher.hideActionBar(AppListActivity.this);

        // Filtering happens inside loadApps, so the adapter only ever sees the reduced list.
        loadApps();

        gridView = findViewById(R.id.apps_grid_id);
        appsAdapter = new AppsAdapter(this.getBaseContext());
        gridView.setAdapter(appsAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPostion, long id) {
                ResolveInfo selItem = allApps.get(itemPostion);

                Intent startApp = AppListActivity.this.getPackageManager().getLaunchIntentForPackage(selItem.activityInfo.packageName);
                // Started with startActivity, so no result comes back to this activity.
                startActivity(startApp);
            }
        });
    }


    public class AppsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public AppsAdapter(Context c) {
            this.context = c;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return allApps.size();
        }

        @Override
        public Object getItem(int position) {
            return allApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View cView, ViewGroup parent) {
            View rowView = cView;
            if (cView == null) {
                // A new view is inflated only when there is no recycled one to reuse.
                rowView = inflater.inflate(R.layout.apps_grid_item, null);
            }
            // Lookup failures are printed and the tile keeps the content of its recycled view.
            try {
                ImageView appLogo = rowView.findViewById(R.id.app_logo);
                appLogo.setImageDrawable(this.context.getPackageManager().getApplicationIcon(allApps.get(position).activityInfo.packageName));
                appLogo.setContentDescription(allApps.get(position).activityInfo.packageName);

                ((TextView) rowView.findViewById(R.id.app_name)).setText(
                        this.context.getPackageManager().getApplicationLabel(allApps.get(position).activityInfo.applicationInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowView;
        }
    }


    /**
     * Drops only the first entry whose package name matches case-insensitively; a name that is not
     * present leaves the list unchanged.
     */
    private void removeApp(String packegeName) {
        for (int i = 0; i < allApps.size(); i++)
            if (allApps.get(i).activityInfo.packageName.equalsIgnoreCase(packegeName)) {
                allApps.remove(i);
                break;
            }
    }

    private void loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        allApps = AppListActivity.this.getPackageManager().queryIntentActivities(mainIntent, 0);
        // Each call scans the list once; names that are not installed are no-ops, so the exclusion
        // list can hold packages absent on a given device.
        removeApp("android.rk.RockVideoPlayer");
        removeApp("com.android.Camera");
        removeApp("com.android.settings");
        removeApp("com.rockchip.mediacenter");
        removeApp("com.selfip.updater");
        removeApp("com.selfip.setter");
        removeApp("com.selfip.poweroff");
        removeApp("com.google.android.gms");
        removeApp("com.google.android.youtube");
        removeApp("com.android.vending");
    }


}
