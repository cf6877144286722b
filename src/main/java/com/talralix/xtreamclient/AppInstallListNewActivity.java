/*
 * Shows every installed launcher activity as a tile in a full-screen grid and starts the tapped
 * app. onCreate loads a drawable background through Glide, hides the bars, queries the package
 * manager once into allApps, and binds that list to the grid through the inner AppsAdapter. The
 * adapter reads allApps for its count and tiles, and the click listener indexes the same list by
 * position, so list and grid stay in step only while allApps is left unchanged.
 * Launcher.hideActionBar is called again when a launched app returns and two seconds after the
 * system bars reappear.
 */
package com.talralix.xtreamclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;
import java.util.Random;

public class AppInstallListNewActivity extends Activity {

    GridView gridView;
    AppsAdapter appsAdapter;
    RelativeLayout mainBack;
    /**
     * Filled by loadApps before the adapter is created; read by both the adapter and the click
     * listener by grid position.
     */
    private List<ResolveInfo> allApps;
    private final static String TAG = "AppInstallListNewActivi";
    //                background gradients
    private int[] backgroundArray = {R.drawable.gradient_kodi,
            R.drawable.gradient_hulu, R.drawable.gradient_chrome,
            R.drawable.gradient_youtube, R.drawable.gradient_skype,
            R.drawable.gradient_fileexplorer};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_grid);
        // mainBack must be found before the Glide call, because every callback and the catch block
        // write its background.
        try {
            mainBack = findViewById(R.id.top_relative_layout);
            Glide.with(AppInstallListNewActivity.this)
                    .load(R.drawable.test1)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(
                                @NonNull Drawable resource,
                                @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(
                                @Nullable Drawable placeholder) {
                            // The plain settings colour gives the layout a background while the
                            // image is still loading.
                            mainBack.setBackgroundColor(ContextCompat.getColor(AppInstallListNewActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // On a failed load the plain colour from onLoadStarted is kept, so the
                            // screen never shows an empty background.
                            mainBack.setBackgroundColor(ContextCompat.getColor(AppInstallListNewActivity.this, R.color.colorSettingBackground));
                        }
                    });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(AppInstallListNewActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
        // On older platforms only the ActionBar hide above runs; the Launcher call is limited to
        // Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            Launcher.hideActionBar(AppInstallListNewActivity.this);


        TextView myapps = findViewById(R.id.myapps1);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "santor.otf");
        myapps.setTypeface(typeface);

        // Must run before the adapter is attached, since getCount and getView read allApps
        // straight away.
        loadApps();

        gridView = findViewById(R.id.apps_grid_id);
        appsAdapter = new AppsAdapter(getBaseContext());
        gridView.setAdapter(appsAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes allApps directly, which matches the adapter because getItem
                // returns the same list entry.
                ResolveInfo selItem = allApps.get(position);
                Intent startApp = getPackageManager()
                        .getLaunchIntentForPackage(selItem.activityInfo.packageName);
                // The result for request 9800 comes back to onActivityResult, which ignores the
                // code and only re-hides the bars.
                startActivityForResult(startApp, 9800);
            }
        });

        // re-hide the system bars shortly after they become visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Either flag being cleared means the status or navigation bar is showing
                        // again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // The Handler is created on the UI thread, so the re-hide runs there
                            // 2000 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Launcher.hideActionBar(AppInstallListNewActivity.this);
                                }
                            }, 2000);
                        }

                    }
                });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning result, whatever its request or result code, only re-hides the bars;
        // super is not called.
        Launcher.hideActionBar(AppInstallListNewActivity.this);
    }

    /**
     * Removes only the first entry whose package name matches case-insensitively; breaking right
     * after remove means the shifted next element is never examined.
     */
    private void removeApp(String packageName) {
        for (int i = 0; i < allApps.size(); i++) {
            if (allApps.get(i).activityInfo.packageName.equalsIgnoreCase(packageName)) {
                allApps.remove(i);
                break;
            }
        }
    }

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER and flags 0 matches each activity a home screen would
     * list, so a package with two launcher activities yields two tiles.
     */
    private void loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        allApps = getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    /**
     * Inner, non-static class, so it reads the activity's allApps and backgroundArray directly
     * rather than holding its own copy.
     */
    public class AppsAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public AppsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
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
            // The id is simply the position, so ids change whenever the list order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled tile is reused as is; a new one is inflated with no parent, so its root
            // layout params are not applied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apps_grid_item, null);
            }
            // A failed lookup, for example getApplicationIcon throwing NameNotFoundException, is
            // only printed, and the tile keeps whatever its recycled view last showed.
            try {
                // A fresh colour is picked on every bind, so a tile's background changes whenever
                // it scrolls back into view.
                int randomIndex = new Random().nextInt(backgroundArray.length);
                Log.d(TAG, "getView: " + randomIndex);
                convertView.setBackgroundResource(backgroundArray[randomIndex]);
                ImageView appLogo = convertView.findViewById(R.id.app_logo);
                // The icon is looked up by package name while the label comes from the entry's
                // applicationInfo.
                appLogo.setImageDrawable(context.getPackageManager()
                        .getApplicationIcon(allApps.get(position).activityInfo.packageName));
                appLogo.setContentDescription(allApps.get(position).activityInfo.packageName);
                ((TextView) convertView.findViewById(R.id.app_name))
                        .setText(context.getPackageManager()
                                .getApplicationLabel(allApps.get(position).activityInfo.applicationInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
