/*
 * Runs a home screen whose focusable tiles open channel, movie, settings and app-list screens, or
 * launch an external app found by package prefix, downloading its APK for the system installer
 * when it is missing. Once a network is connected, one shared Volley queue loads banner content,
 * update info and the public IP, which chains to a coordinate lookup and then a WeatherTask whose
 * result returns through the listener callbacks. Handler runnables refresh the clock, check for a
 * forced update and poll a watchdog, each rescheduling only while destroying is false. The inner
 * download task shares its byte counters with the activity, and permission grants restart
 * downloads by request code.
 */
package com.talralix.xtreamclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talralix.xtreamclient.Databases.ServerDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the timezone and weather listener callbacks and handles every tile click itself;
 * onCreate publishes this instance through the static accessors, so code reaching the screen
 * through getInstance needs onCreate to have run.
 */
public class Launcher extends AppCompatActivity implements Timezone.TimezoneListener, WeatherTask.WeatherTaskListener,View.OnClickListener {

    ImageView iconIV;
    TextView showDate, showTime, currentTempTV, userId;
    AppLocationService appLocationService;
    ViewFlipper viewFlipper;
    RelativeLayout mainBack;
    Thread myThread;
    ImageView vpImg1, vpImg2, vpImg3;
    RelativeLayout youtubeRL, googlePlayRL, kodiRL, videoPrimeRL;
    LinearLayout tvLayout, movieLayout, vodStuLayout, filesLayout, aptoidetvLayout, netflixLayout,
    appsLayout, settingLayout;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult matches each one to
     * the APK it downloads after a grant, so the values must stay distinct from each other.
     */
    private static final int APPS_REQUEST_CODE = 1122;
    private static final int APTOIDE_REQUEST_CODE = 49305;
    private static final int UPDATE_REQUEST_CODE = 4123;
    private static final int VODSTU_REQUEST_CODE = 4124;
    private static final int YOUTUBE_REQUEST_CODE = 4125;
    private static final int KODI_REQUEST_CODE = 4167;
    private static final int NETFLIX_REQUEST_CODE = 45605;
    private static final int PRIME_REQUEST_CODE = 4335;
    /**
     * Binary unit sizes used by bytes2String: 1 KB is 1024 bytes and each larger unit is 1024
     * times the one before it.
     */
    private static double SPACE_KB = 1024;
    private static double SPACE_MB = SPACE_KB * 1024;
    private static double SPACE_GB = SPACE_MB * 1024;
    private static double SPACE_TB = SPACE_GB * 1024;
    /**
     * The most recently started download task; each new download replaces it, and the progress
     * dialog's dismiss listener cancels whichever task it holds at that moment.
     */
    private frontInstallApplication frontinstall = null;
    public static final String DATE_FORMAT = "d/M/yyyy";
    String macId = "";
    String serialNumber = "";
    /**
     * Set in onCreate and read by getInstance, setCurrentChannelList and getCurrentChannelList; it
     * stays null until the first onCreate.
     */
    static Launcher instance;
    static RestrictCategoryDB restrictDb;
    static String channelListType = "live";
    ChannelsNewActivity currentChannelList;
    static Launcher currentInstance;
    static String blockedMessage = "", infoMessage = "", errorMessage = "";
    ArrayList frontappData = null;
    AlertDialog errorDialog, dialog, alertDialog;
    /**
     * Byte counters written by the download task's background loop and read by onProgressUpdate to
     * label the dialog as downloaded over total.
     */
    long downloadedsize, filesize;
    static final String TAG = "Launcher";
    /**
     * Scratch results of the label search in openOrDownloadApp; isInstalled is reset to false on
     * both outcomes so the next search starts clean.
     */
    String applicationName = null;
    boolean isInstalled = false;
    /**
     * Display size in pixels, captured in onCreate and returned by getScreenWidth and
     * getScreenHeight.
     */
    static int displayWidth, displayHeight;
    ArrayList<String> appNames = new ArrayList<>();
    HashMap<String, String> pkgnames = new HashMap<>();
    static final String newChannelsMessage = "This installation will create one category with and name online for you search online channels. All available channels you can see under category \"Online\"";
    boolean flag1, deviceFlag, isShowingNumber;
    long lastShowingNumber;
    private List<ResolveInfo> allApps;
    private List<ResolveInfo> homeApps = new LinkedList<>();
    int clickcount = 0;
    StringBuffer chNumber = new StringBuffer();
    /**
     * Runs once, 25 seconds after onCreate: if a network is connected it asks the single-user
     * update URL, keyed by this device's MAC, whether an update should be offered; the answer goes
     * through the same dialog as the regular update check.
     */
    Runnable forceUpdateHandler = new Runnable() {
        @Override
        public void run() {
            try {
                if (Launcher.isConnectingToInternet(getApplication())) {
                    fetchUpdateInfo(Constants.singleUserUpdateUrl + macId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Started 5 seconds after onCreate when the launching intent carries a message other than the
     * error marker; it runs the watchdog task and then reposts itself every 60 seconds until
     * onDestroy sets destroying.
     */
    Runnable getWatchDog = new Runnable() {
        @Override
        public void run() {
            try {

                new getWatchDogInfoTask().execute();
                if (destroying == false) {
                    new Handler().postDelayed(getWatchDog, 60000L);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };


    String message;

    /**
     * Refreshes the date and time labels every 20 seconds; with minute precision the shown time
     * can trail the clock by up to 20 seconds. It stops rescheduling once destroying is true, and
     * a failure is only logged, which also ends the loop because the repost sits inside the try.
     */
    Runnable setDateTime = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calender = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy");
                SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");


                showDate.setText(sdf.format(calender.getTime()));
                showTime.setText(stf.format(calender.getTime()));

                if (destroying == false) {
                    new Handler().postDelayed(setDateTime, 20000);
                }
            } catch (Exception e) {
                Log.d("HomeDebug", "Exception in setTime");
            }
        }
    };

    /**
     * Posted 1.5 seconds after onCreate; while no network is connected it retries every 1.2
     * seconds, and on the first connected check it calls addAppsAndAdds once and stops. If the
     * screen is destroyed while offline, it stops without loading anything.
     */
    Runnable changeMainScreen = new Runnable() {
        @Override
        public void run() {
            boolean connectionExists = isConnectingToInternet(getApplication());
            if (connectionExists == false && destroying == false){
                new Handler().postDelayed(changeMainScreen, 1200);
            }
            if (connectionExists) {
                addAppsAndAdds();
            }
        }
    };

    /**
     * Filled before the network requests use them: updateApkUrl by the update response, deviceInfo
     * and the market time and date in onCreate for the user-data POST.
     */
    String updateApkUrl = "";
    String deviceInfo = "";
    String marketTime = "";
    String marketDate = "";

    /**
     * Queues four independent requests on the shared queue; their responses arrive later in any
     * order, and a failing one does not stop the others because each call here only registers its
     * request.
     */
    public void addAppsAndAdds() {
        //get main screen info
        //public ip
        //update info
        try {
            //==================== MAIN SCREEN INFO ============================================================
            getMainScreenInfoVolley(Constants.notifyInfoUrl);
            //===================== PUBLIC IP AND LOCATION ==================================================
            fetchPublicIpFromSourceOneVolley(Constants.fetchPublicIpFromFirstSource);
            //===================== UPDATE INFO ===========================================================
            fetchUpdateInfo(Constants.updateURL + Constants.softwareVersion);

            //==================== USER DATA SENDING =======================================================
            try {
                // The POST fields are stored in this field before sendUserDataVolley queues the
                // request, because its getParams reads the field only when Volley builds the body.
                paramHash = new HashMap<String, String>();
                paramHash.put("macid", macId);
                paramHash.put("date", marketDate);
                paramHash.put("time", marketTime);
                paramHash.put("deviceinfo", deviceInfo);

                sendUserDataVolley();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Form fields for the user-data POST; null until addAppsAndAdds first runs.
     */
    HashMap<String, String> paramHash;

    /**
     * Posts paramHash as form fields to the user-info endpoint; success and error are only logged,
     * so a failed send is not retried.
     */
    private void sendUserDataVolley() {

        //==================================== USER DATA SENDING ==============================================
        StringRequest sr = new StringRequest(Request.Method.POST, Constants.sendUserInfo, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("mylog", "Final Response: ");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // error
                Log.d("mylog", "Volley error : " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Copies paramHash into a new map when Volley builds the body; returns null when
                // addAppsAndAdds has not set the field yet.
                Map<String, String> params = new HashMap<String, String>();
                if (paramHash == null) {
                    return null;
                }
                for (String key : paramHash.keySet()) {
                    params.put(key, paramHash.get(key));
                }
                return params;
            }
        };
        // Added to the shared queue, so the stop in onDestroy also halts it.
        requestQueue.add(sr);


    }

    /**
     * Downloads an APK from the URL passed to execute into the app's files folder, showing byte
     * progress, then starts the system package installer on it. doInBackground returns the folder
     * path on success, "shut" when the server gives no content length, and null on any exception;
     * onPostExecute turns the last two into a toast.
     */
    class frontInstallApplication extends AsyncTask<String, String, String> {

        Context icont;
        ProgressDialog dialog;

        public frontInstallApplication(Context context) {
            icont = context;
        }

        /**
         * Builds a non-cancelable horizontal progress dialog from 0 to 100; show is guarded so a
         * failure to show it does not stop the download.
         */
        protected void onPreExecute() {
            dialog = new ProgressDialog(this.icont);
            dialog.setMessage("Downloading..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);

            // Dismissing the dialog, including the dismiss calls in onPostExecute and onCancelled,
            // cancels the task held in frontinstall; the read loop checks isCancelled, so a cancel
            // stops further writing.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    if (frontinstall != null) {
                        frontinstall.cancel(true);

                    }
                    Log.d("Launcher", "onDismiss: called.");

                }
            });
            try {

                dialog.show();
            } catch (Exception e) {

            }
            super.onPreExecute();
        }

        protected String doInBackground(String... aurl) {

            try {

                // Only the first URL argument is used.
                URL url = new URL(aurl[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                // A length of -1 means the server sent none; without it the percentage cannot be
                // computed, so the task returns "shut" before any file is created.
                int lenghtOfFile = con.getContentLength();
                filesize = lenghtOfFile;
                if (lenghtOfFile == -1) {
                    return "shut";
                }
                // the app's own folder: no other app can replace the APK before it is installed
                String lastpath = getFilesDir() + "/download/";
                // mkdirs creates the download folder on first use; its result is not checked, so a
                // failure shows up as an exception when the file is opened, and the task returns
                // null.
                File file = new File(lastpath);
                file.mkdirs();
                File outputFile = new File(file, "app.apk");
                // An APK left by an earlier download at the same path is removed before the new
                // one is written.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // Both streams close when the block ends and the connection is dropped in finally,
                // even if a read or write throws; such an exception reaches the outer catch and
                // the task returns null.
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = con.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    long total = 0;
                    downloadedsize = 0L;
                    int len = 0;

                    // Reads 1 KB at a time until end of stream or cancel. The percent uses long
                    // math: 512,000 of 2,048,000 bytes gives 51,200,000 / 2,048,000 = 25. Progress
                    // is published before each chunk is written to the file.
                    while ((len = is.read(buffer)) != -1 && !isCancelled()) {
                        total += len;
                        downloadedsize += len;
                        int percent = (int) ((total * 100) / lenghtOfFile);
                        publishProgress("" + percent);
                        fos.write(buffer, 0, len);

                    }
                } finally {
                    con.disconnect();
                }

                // A cancelled download skips the installer, but the method still falls through and
                // returns the folder path.
                if (!isCancelled()) {

                    // From Android 7 (N) a file: URI cannot be handed to another app, so the APK
                    // is shared as a content URI from the FileProvider with the authority below,
                    // and the installer gets read permission on it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File apkFile = new File(lastpath + "app.apk");
                        // getUriForFile throws when no provider with this authority covers the
                        // file; the task then returns null and the failure toast appears.
                        Uri contentUri = FileProvider.getUriForFile(Launcher.this, "com.talralix.xtreamclient.provider", apkFile);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        // NEW_TASK starts the installer in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        return lastpath;
                    } else {
                        // the installer reads a file: URI itself: it may read, not write, the APK
                        file.setExecutable(true, false);
                        outputFile.setReadable(true, false);
                        Uri uri = Uri.fromFile(new File(lastpath, "app.apk"));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                }
                return lastpath;
            } catch (Exception e) {

            }

            return null;
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the dialog is closed here; no failure
         * toast is shown for a cancelled download.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("HomeDebug", "exception in oncancelled of asynk " + e.getLocalizedMessage());
            }
        }

        /**
         * Runs on the UI thread with the percent string from publishProgress; the size label reads
         * the shared counters, e.g. 1,572,864 of 3,145,728 bytes shows 1.5 MB/3 MB with the bar at
         * 50.
         */
        protected void onProgressUpdate(String... item) {

            dialog.setProgressNumberFormat(bytes2String(downloadedsize) + "/" + bytes2String(filesize));
            dialog.setProgress(Integer.parseInt(item[0]));

        }


        /**
         * Closes the dialog, then reports failure: a null path shows the toast from the first
         * check, and "shut" passes the first check but triggers the second, so each failure gives
         * one toast and a real path gives none.
         */
        @Override
        protected void onPostExecute(String path) {
            try {
                // Dismissing triggers the dismiss listener, which calls cancel on frontinstall;
                // when that is this already finished task, the cancel has no effect.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("HomeDebug", "Exception in on post execute . " + e.getLocalizedMessage());
            }
            if (path != null && !path.equalsIgnoreCase("null") && !path.isEmpty()) {


            } else {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }

            if (path != null && path.equals("shut")) {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Builds a one-button dialog; if building fails the method returns without showing anything,
     * and a failure while showing is swallowed.
     */
    private void showErrorDialog() {
        try {
            errorDialog = new AlertDialog.Builder(this).create();
            errorDialog.setTitle("ERROR CODE 303");
            errorDialog.setMessage("Please contact your provider.");


            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            errorDialog.show();
        } catch (Exception e) {

        }

    }

    /**
     * Opens the full-view screen with the image resource and the flipper's current child index as
     * extras.
     */
    private void showViewFlipperImage(int resID) {
        try {
            Intent in = new Intent(this, FullViewFlipperActivity.class)
                    .putExtra("resID", resID)
                    .putExtra("childIndex", viewFlipper.getDisplayedChild());
            startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideActionBar(Activity a) {
        // Full screen with hidden navigation; the stable layout keeps the
        // content from resizing when the system bars hide and show.
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |

                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |

                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar

                View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        // getActionBar returns the framework bar, which is null when the activity has none, hence
        // the check.
        ActionBar actionBar = a.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }


    /**
     * Sets up the whole screen in a fixed order: the request queue first because every later
     * request uses it, a one-time data reset, window flags, layout, device identity, tile
     * listeners, labels, then the timed runnables and the server list.
     */
    @Override
    @SuppressLint("ServiceCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else so that every path that queues a request, including the
        // delayed runnables, finds it set; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);

        //=======================================================================================================
        SharedPreferences myPrefs = getSharedPreferences("Preferences",MODE_PRIVATE);
        // One-time reset guarded by the "once" preference: until it reads "good", the app's files
        // folder is emptied, the favourite-channels task runs, and the cache is cleared. commit
        // writes the flag synchronously, so later launches skip the reset until the preference is
        // cleared.
        String firstResult = myPrefs.getString("once", "");
        if (!firstResult.equals("good")){
            // Only direct children are deleted; File.delete fails on a non-empty subfolder, which
            // is then left in place.
            File folder = new File(this.getFilesDir().getAbsolutePath());
            if (folder.exists()){
                File[] files = folder.listFiles();
                if (files != null){
                    for (int a = 0;a < files.length;a++){
                        files[a].delete();
                    }
                }
            }
            // The empty string is the value passed to the favourite-channels call during this
            // reset.
            new sendFavChannelsInfoTask().execute("");

            deleteCache(this);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString("once","good");
            editor.commit();
        }
        //=======================================================================================================

        setInstance(this);
        // Full-screen window flag plus system UI flags, so the tiles can use the whole display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        // The framework action bar is hidden when there is one; hideActionBar repeats this below
        // on newer API levels.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        try {
            // The installed versionName becomes the software version that the update URLs and
            // deviceInfo append; if the lookup fails, whatever value Constants already holds is
            // kept.
            Constants.softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        setContentView(R.layout.activity_newhome);
        Log.d("HomeDebug", "oncreate");

        //================================= BACK IMAGE =================================================
        try{
            // The background is loaded asynchronously; the settings color fills it while loading
            // and when loading fails, and the catch applies the same color if Glide throws at
            // once.
            mainBack = findViewById(R.id.top_relative_layout);
            Glide.with(this).load(R.drawable.fanart).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(Launcher.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(Launcher.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }catch (Exception e){
            mainBack.setBackgroundColor(ContextCompat.getColor(Launcher.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        //================================= ==========  ================================================

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs only on API 21 and above; below that the window keeps just the flags set
            // earlier in onCreate.
            hideActionBar(this);
        }

        viewFlipper = this.findViewById(R.id.img_viewflipper);
        // Each banner image stays 4 seconds; flipping is started in onResume and stopped in
        // onPause.
        viewFlipper.setFlipInterval(4000);

        googlePlayRL = findViewById(R.id.google_play);
        kodiRL = findViewById(R.id.kodi_xmbc);
        youtubeRL = findViewById(R.id.you_tube);
        videoPrimeRL = findViewById(R.id.video_prime);

        googlePlayRL.setOnClickListener(this);
        kodiRL.setOnClickListener(this);
        youtubeRL.setOnClickListener(this);
        videoPrimeRL.setOnClickListener(this);
        vpImg1 = findViewById(R.id.vp_img1);
        vpImg2 = findViewById(R.id.vp_img2);
        vpImg3 = findViewById(R.id.vp_img3);
        // Pixel size of the default display, stored in the static fields read by getScreenWidth
        // and getScreenHeight.
        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        //noinspection deprecation
        displayHeight = d.getHeight();
        displayWidth = d.getWidth();

        // Both branches use the first MAC address; its colons become "%3A", the URL encoding of
        // ':', before the serial is derived. If no address comes back, the index throws, the
        // exception is caught and macId stays empty, which the label and the update URL then
        // carry.
        try {
            String[] macAddress = NetworkUtility.getMacAddresses(this);
            if (macAddress.length > 1) {

                serialNumber = StalkerProtocol.generateSerial(macAddress[0].replace(":", "%3A"));
                macId = macAddress[0];
            } else {

                macId = macAddress[0];
                serialNumber = StalkerProtocol.generateSerial(macAddress[0].replace(":", "%3A"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // deviceInfo joins expiry date, software version, SDK level and model with
            // underscores; with no expiry date it starts with a bare underscore, so the later
            // fields keep their positions.
            if (Constants.subExpiryDate != null) {
                deviceInfo = Constants.subExpiryDate + "_" + Constants.softwareVersion + "_" + android.os.Build.VERSION.SDK_INT + "_xtream_" + Build.MODEL;
            } else {
                deviceInfo = "_" + Constants.softwareVersion + "_" + android.os.Build.VERSION.SDK_INT + "_xtream_" + Build.MODEL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Launch time and date for the user-data POST; a time of 14:05 is sent as "14 : 05".
            Calendar c = Calendar.getInstance();
            SimpleDateFormat localTime = new SimpleDateFormat("HH : mm");
            SimpleDateFormat localDate = new SimpleDateFormat("dd - MM - yyyy");
            marketTime = localTime.format(c.getTime());
            marketDate = localDate.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvLayout = findViewById(R.id.tv_layout);
        movieLayout = findViewById(R.id.movie_layout);
        vodStuLayout = findViewById(R.id.vodstu_layout);
        filesLayout = findViewById(R.id.files_layout);
        aptoidetvLayout = findViewById(R.id.aptoidetv_layout);
        appsLayout = findViewById(R.id.apps_layout);
        netflixLayout = findViewById(R.id.netflix_layout);
        settingLayout = findViewById(R.id.sett_layout);

        tvLayout.setOnClickListener(this);
        movieLayout.setOnClickListener(this);
        vodStuLayout.setOnClickListener(this);
        filesLayout.setOnClickListener(this);
        appsLayout.setOnClickListener(this);
        netflixLayout.setOnClickListener(this);
        aptoidetvLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // Wraps D-pad focus at the row ends: left from the first tile goes to the settings tile
        // and right from settings returns to the first. The four smaller tiles below get the same
        // pairing, two by two.
        tvLayout.setNextFocusLeftId(R.id.sett_layout);
        settingLayout.setNextFocusRightId(R.id.tv_layout);

        googlePlayRL.setNextFocusLeftId(R.id.you_tube);
        youtubeRL.setNextFocusRightId(R.id.google_play);
        kodiRL.setNextFocusLeftId(R.id.video_prime);
        videoPrimeRL.setNextFocusRightId(R.id.kodi_xmbc);

        // Each tile zooms in when it gains focus and zooms out when it loses it; the eight
        // listeners differ only in the view they animate.
        tvLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    tvLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    tvLayout.startAnimation(anim);
                }
            }
        });
        movieLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    movieLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    movieLayout.startAnimation(anim);
                }
            }
        });
        vodStuLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    vodStuLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    vodStuLayout.startAnimation(anim);
                }
            }
        });
        filesLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    filesLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    filesLayout.startAnimation(anim);
                }
            }
        });
        netflixLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    netflixLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    netflixLayout.startAnimation(anim);
                }
            }
        });
        aptoidetvLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    aptoidetvLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    aptoidetvLayout.startAnimation(anim);
                }
            }
        });
        appsLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    appsLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    appsLayout.startAnimation(anim);
                }
            }
        });
        settingLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoom_in = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_in);
                    settingLayout.startAnimation(zoom_in);
                }
                if (!hasFocus) {
                    Animation anim = AnimationUtils.loadAnimation(Launcher.this, R.anim.zoom_out);
                    settingLayout.startAnimation(anim);

                }
            }
        });


        // This flag gates every self-rescheduling runnable, so it must be false before they are
        // posted below.
        destroying = false;
        Constants.checkServerAdded = false;
        showTime = findViewById(R.id.time);
        showDate = findViewById(R.id.date);
        iconIV = findViewById(R.id.weather_icon);
        currentTempTV = findViewById(R.id.cur_temp);
        userId = findViewById(R.id.dev_id);
        // Shows the MAC found above, or an empty label when none was found.
        userId.setText(macId);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy");
        SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
        // The labels are filled now because the setDateTime runnable first runs 20 seconds later.
        showDate.setText(sdf.format(c.getTime()));
        showTime.setText(stf.format(c.getTime()));
        // Rebuilds the placeholder entry list; it clears first, so repeated calls never add
        // duplicates.
        loadApps();
        // Timed starts: the forced-update check once at 25 seconds, the network poll at 1.5
        // seconds and the clock refresh from 20 seconds on.
        new Handler().postDelayed(forceUpdateHandler, 25000L);


        String msg = null;

        new Handler().postDelayed(changeMainScreen, 1500);

        new Handler().postDelayed(setDateTime, 20000);

        try {
            // The launching intent decides the extra work: "errormessage" shows the error dialog,
            // and any other non-empty message starts the watchdog loop. Without extras getExtras
            // returns null, the exception is caught and neither happens.
            msg = getIntent().getExtras().getString("message");
            if (msg != null && !msg.isEmpty()) {
                if (msg.equals("errormessage")) {
                    showErrorDialog();
                } else {
                    new Handler().postDelayed(getWatchDog, 5000);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }





        // createInstance has to run before getInstance returns the database.
        ServerDatabase.createInstance(this);
        ServerDatabase db = ServerDatabase.getInstance();
        db.getServers();

        // Whenever the status or navigation bar comes back, the bars are hidden again 2 seconds
        // later; each reappearance posts its own delayed hide.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // re-hide the bars shortly after the status bar or navigation bar reappears
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                hideActionBar(Launcher.this);
                            }
                        }
                    },2000);
                }
            }
        });

    }//End of Create

    @Override
    protected void onResume() {
        super.onResume();
        // The banner rotates only while the screen is in front; onPause stops it again.
        if (viewFlipper != null) {
            viewFlipper.startFlipping();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewFlipper != null) {
            viewFlipper.stopFlipping();
        }
    }

    /**
     * Deletes the cache folder and its contents; any exception is swallowed, so a partial delete
     * never reaches the caller.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first: each child must be removed before its folder can be, and the first
     * child that fails stops the walk and returns false, leaving the remaining entries. A null or
     * missing path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Returns the first launcher entry whose package name starts with the given text, in the order
     * the package manager listed them, or null. Being a prefix match, "com.a" also matches
     * "com.ab".
     */
    private ResolveInfo findApp(List<ResolveInfo> apps, String packageName) {
        int i;
        int size = apps.size();
        for (i = 0; i < size; i++) {
            ResolveInfo info = apps.get(i);
            if (info.activityInfo.packageName.startsWith(packageName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same prefix search as findApp.
     */
    private ResolveInfo findThirdPartyApp(List<ResolveInfo> apps, String packageName) {
        int i;
        int size = apps.size();
        for (i = 0; i < size; i++) {
            ResolveInfo info = apps.get(i);
            if (info.activityInfo.packageName.startsWith(packageName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same prefix search as findApp; used by openFileExolorerApp.
     */
    private ResolveInfo findMyApp(List<ResolveInfo> apps, String packageName) {
        int i;
        int size = apps.size();
        for (i = 0; i < size; i++) {
            ResolveInfo info = apps.get(i);
            if (info.activityInfo.packageName.startsWith(packageName)) {
                return info;
            }
        }
        return null;
    }

    // placeholder entries for the home screen items
    private void loadApps() {
        // Eight entries in fixed order; only activityInfo.packageName is filled, each with a short
        // item key.
        homeApps.clear();
        ResolveInfo live = new ResolveInfo();
        live.activityInfo = new ActivityInfo();
        live.activityInfo.packageName = "live";
        homeApps.add(live);
        ResolveInfo vod = new ResolveInfo();
        vod.activityInfo = new ActivityInfo();
        vod.activityInfo.packageName = "vod";
        homeApps.add(vod);
        ResolveInfo tvseries = new ResolveInfo();
        tvseries.activityInfo = new ActivityInfo();
        tvseries.activityInfo.packageName = "tvseries";
        homeApps.add(tvseries);
        ResolveInfo vodstudio = new ResolveInfo();
        vodstudio.activityInfo = new ActivityInfo();
        vodstudio.activityInfo.packageName = "vodstudio";
        homeApps.add(vodstudio);
        ResolveInfo radio = new ResolveInfo();
        radio.activityInfo = new ActivityInfo();
        radio.activityInfo.packageName = "radio";
        homeApps.add(radio);
        ResolveInfo youtubetv = new ResolveInfo();
        youtubetv.activityInfo = new ActivityInfo();
        youtubetv.activityInfo.packageName = "youtubetv";
        homeApps.add(youtubetv);
        ResolveInfo apps = new ResolveInfo();
        apps.activityInfo = new ActivityInfo();
        apps.activityInfo.packageName = "apps";
        homeApps.add(apps);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "settings";
        homeApps.add(settings);
    }

    /**
     * Launches the app if any launcher activity's package starts with value; otherwise downloads
     * url, or asks for the storage permission first. After a grant, onRequestPermissionsResult
     * downloads the URL fixed for this method's request code, not the url argument.
     */
    public void installNetflixApp(String value, String url) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            // onActivityResult re-hides the bars whatever request code is used here.
            startActivityForResult(i, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(this);
                    frontinstall.execute(url);
                } else {
                    requestNetflixPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same launch-or-download flow as the method above, with its own request code for the
     * permission path.
     */
    public void installAptoideApp(String value, String url) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(this);
                    frontinstall.execute(url);
                } else {
                    requestAptoideTvPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same launch-or-download flow, with its own request code for the permission path.
     */
    public void installVodStudioApp(String value, String url) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(this);
                    frontinstall.execute(url);
                } else {
                    requestVodStuPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launch only: when no matching app exists it shows a toast and never downloads.
     */
    public void installPlayStoreApp(String value) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 0);
        } else {
            Toast.makeText(this, "Application not found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same launch-or-download flow, with its own request code for the permission path.
     */
    public void installKodiApp(String value, String url) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(this);
                    frontinstall.execute(url);
                } else {
                    requestKodiPerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void installVideoPrimeApp(String value, String url) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(this);
                    frontinstall.execute(url);
                } else {
                    requestPrimePerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow; the permission path uses a code whose grant downloads the URL fixed for that
     * code, so a different url argument is only used when the permission is already held.
     */
    public void installExternalApp(String value, String url) {
        Intent i;
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findApp(apps, value);
        if (tvapp != null) {
            Log.d("HomeDebug", "app package name is: " + tvapp.toString());

            i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 0);
        } else {
            try {
                if (hasPermissions()) {
                    frontinstall = new frontInstallApplication(this);
                    frontinstall.execute(url);
                } else {
                    requestYoutubePerms();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks for storage write permission with this method's code; below API 23 nothing is
     * requested, so no download starts from this path.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestNetflixPerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, NETFLIX_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAptoideTvPerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, APTOIDE_REQUEST_CODE);
        }
    }

    /**
     * A grant with this code downloads updateApkUrl, which the update response set.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestUpdatePerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, UPDATE_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppsPerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, APPS_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestYoutubePerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, YOUTUBE_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestKodiPerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, KODI_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPrimePerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PRIME_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestVodStuPerms() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, VODSTU_REQUEST_CODE);
        }
    }

    /**
     * True only when every listed permission is granted; with one entry this is the storage-write
     * check that gates each download.
     */
    private boolean hasPermissions() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        for (String perm : permissions) {
            if (checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each request code is matched to its download. An empty result array counts as denied, and a
     * denial shows a toast only when the platform says a rationale should be shown. A grant starts
     * a new download from the URL fixed for that code; the update code uses updateApkUrl and first
     * closes the update dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (alertDialog.isShowing() && alertDialog != null) {
                    alertDialog.dismiss();
                }
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(updateApkUrl);
            }
        }
        if (requestCode == VODSTU_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(Constants.vodStudioApkUrl);
            }
        }
        if (requestCode == YOUTUBE_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(Constants.youtubeApkUrl);
            }
        }
        if (requestCode == KODI_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(Constants.kodiApkUrl);
            }
        }
        if (requestCode == PRIME_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(Constants.videoPrimeApkUrl);
            }
        }
        if (requestCode == APTOIDE_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(Constants.aptoideTvApkUrl);
            }
        }
        if (requestCode == NETFLIX_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                frontinstall = new frontInstallApplication(this);
                frontinstall.execute(Constants.netflixApkUrl);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity launched from here brings the bars back when it returns, so they are hidden
        // again regardless of request or result code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hideActionBar(this);
        }
    }

    /**
     * Picks the largest binary unit the size reaches and formats up to two decimals: 500 gives
     * "500 Byte(s)", 1,536 gives "1.5 KB" and 5,368,709,120 gives "5 GB". Negative sizes fall into
     * the byte branch.
     */
    public static String bytes2String(long sizeInBytes) {
        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);

        try {
            if (sizeInBytes < SPACE_KB) {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if (sizeInBytes < SPACE_MB) {
                return nf.format(sizeInBytes / SPACE_KB) + " KB";
            } else if (sizeInBytes < SPACE_GB) {
                return nf.format(sizeInBytes / SPACE_MB) + " MB";
            } else if (sizeInBytes < SPACE_TB) {
                return nf.format(sizeInBytes / SPACE_GB) + " GB";
            } else {
                return nf.format(sizeInBytes / SPACE_TB) + " TB";
            }
        } catch (Exception e) {
            return sizeInBytes + " Byte(s)";
        }
    }


    //=================================Main screen Info volley request ================================================

    private void getMainScreenInfoVolley(String mainUrl) {

        // GET of a JSON object with image1 to image3, info, email and phone. The fields are read
        // in order inside one try, so a missing key stops every later step: without image2, the
        // third image, the animations, the click handler and the texts are all skipped.
        JsonObjectRequest req = new JsonObjectRequest(mainUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Each banner image is loaded at 475 by 267 pixels into its flipper
                            // child.
                            Glide.with(Launcher.this).load(response.getString("image1")).override(475, 267).into(vpImg1);
                            Glide.with(Launcher.this).load(response.getString("image2")).override(475, 267).into(vpImg2);
                            Glide.with(Launcher.this).load(response.getString("image3")).override(475, 267).into(vpImg3);
                            Animation in = AnimationUtils.loadAnimation(Launcher.this, R.anim.in_from_left);
                            Animation out = AnimationUtils.loadAnimation(Launcher.this, R.anim.out_from_right);
                            viewFlipper.setInAnimation(in);
                            viewFlipper.setOutAnimation(out);
                            // Set again on each banner response; a click opens the full view with
                            // the index of the child on display.
                            viewFlipper.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        int childIndex = viewFlipper.getDisplayedChild();
                                        if (childIndex == 0) {
                                            showViewFlipperImage(R.drawable.flipper1);
                                        } else if (childIndex == 1) {
                                            showViewFlipperImage(R.drawable.flipper1);
                                        } else {
                                            showViewFlipperImage(R.drawable.flipper1);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Selecting the text view lets its marquee scroll.
                            TextView scrollingText = findViewById(R.id.scrollInfoTxt);
                            scrollingText.setSelected(true);
                            TextView email = findViewById(R.id.email_con);
                            TextView phone = findViewById(R.id.phone_con);
                            scrollingText.setText(response.getString("info"));
                            email.setText(response.getString("email"));
                            phone.setText(response.getString("phone"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        requestQueue.add(req);
    }

    //=================================END of Main screen Info volley request ================================================


    private void loadRadio() {
        // The request code only reaches onActivityResult, which does not look at it.
        Intent in = new Intent(this, RadioPlayerActivity.class);
        startActivityForResult(in, 1100);
    }


    public static void setInstance(Launcher launcher) {
        instance = launcher;
    }

    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Needs onCreate to have set the instance; before that getInstance returns null and these two
     * calls throw.
     */
    public static void setCurrentChannelList(ChannelsNewActivity channelList) {
        getInstance().currentChannelList = channelList;
    }


    public static ChannelsNewActivity getCurrentChannelList() {
        return getInstance().currentChannelList;
    }

    public static String getChannelListType() {
        return channelListType;
    }

    // ========================= UPDATE INFO ==========================================================
    // the response is "[]" when no update is available, otherwise an object with the apk "file"
    private void fetchUpdateInfo(String mainUrl) {
        // On an update, the APK address goes into updateApkUrl first, so both the Update button
        // and a later permission grant download the same file. A response that is neither "[]" nor
        // an object with "file" throws inside the try and no dialog appears.
        StringRequest stringRequest = new StringRequest(mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // trim lets a response with surrounding whitespace still count as no update.
                if (response.trim().equals("[]")){

                }else {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        updateApkUrl = jsonObj.getString("file");
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder = new AlertDialog.Builder(Launcher.this, R.style.MyAlertDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(Launcher.this);
                        }
                        builder.setMessage("Update is available to download. Download the latest version you will get the latest features, improvements and bug fixes.\n")
                                .setCancelable(true)
                                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                    // Update either starts the download at once or asks for the
                                    // permission; in the second case the dialog stays open and
                                    // onRequestPermissionsResult closes it on a grant.
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (hasPermissions()) {
                                            if (alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                            frontinstall = new frontInstallApplication(Launcher.this);
                                            frontinstall.execute(updateApkUrl);
                                        } else {
                                            requestUpdatePerms();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                    }
                                })
                        ;
                        // Stored in the field so the button handlers and the permission callback
                        // can dismiss it; it is created before show, so it is set by the time any
                        // button is pressed.
                        alertDialog = builder.create();
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Refreshes the label list and label-to-package map of launcher apps, then takes the entry at
     * position in frontappData. Apps are tested in list order with four tests each: exact label,
     * case-insensitive, spaces removed, then both; the first app passing any test wins, so an
     * earlier case-insensitive match beats a later exact one. A match launches that package,
     * otherwise the entry's URL is downloaded.
     */
    private void openOrDownloadApp(int position) {
        try {
            PackageInfo packageInfo = null;
            Intent localIntent = null;
            appNames.clear();
            pkgnames.clear();
            localIntent = new Intent("android.intent.action.MAIN", null);
            localIntent.addCategory("android.intent.category.LAUNCHER");
            allApps = getPackageManager().queryIntentActivities(localIntent, 0);

            for (int j = 0; j < allApps.size(); ++j) {

                String application_name = (String) getPackageManager().getApplicationLabel(allApps.get(j).activityInfo.applicationInfo);

                try {
                    packageInfo = getPackageManager().getPackageInfo(allApps.get(j).activityInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    packageInfo = null;
                }

                appNames.add(application_name);
                // Apps sharing a label overwrite one another here, so the launch uses the package
                // seen last for that label.
                pkgnames.put(application_name, packageInfo.packageName);
            }

            AppListItem app_data = (AppListItem) frontappData.get(position);
            for (int i = 0; i < appNames.size(); i++) {

                // Only the installed label is trimmed; the entry name is compared as stored, so
                // "My App" against "myapp" passes the fourth test.
                if (appNames.get(i).trim().equals(app_data.getAppName())) {
                    applicationName = appNames.get(i);

                    isInstalled = true;
                    break;

                } else if (appNames.get(i).trim().equalsIgnoreCase(app_data.getAppName())) {
                    applicationName = appNames.get(i);
                    isInstalled = true;
                    break;

                } else if (appNames.get(i).trim().replaceAll(" ", "").equals(app_data.getAppName().replaceAll(" ", ""))) {
                    applicationName = appNames.get(i);
                    isInstalled = true;
                    break;

                } else if (appNames.get(i).trim().replaceAll(" ", "").equalsIgnoreCase(app_data.getAppName().replaceAll(" ", ""))) {
                    applicationName = appNames.get(i);
                    isInstalled = true;
                    break;

                }
            }
            if (isInstalled) {

                // The request code only reaches onActivityResult, which ignores codes.
                startActivityForResult(getPackageManager().getLaunchIntentForPackage(pkgnames.get(applicationName)), 9800);
                isInstalled = false;

            } else {

                isInstalled = false;

                try {
                    if (hasPermissions()) {
                        frontinstall = new frontInstallApplication(this);
                        frontinstall.execute(app_data.getAppUrl());
                    } else {
                        requestAppsPerms();
                    }
                } catch (Exception e) {
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the first IP source; its trimmed response is appended to the coordinate-lookup URL. On
     * a network or HTTP error the second source is tried once, and that source's errors are
     * ignored, so no weather is loaded from this path when both fail.
     */
    private void fetchPublicIpFromSourceOneVolley(String apiUrl) {

        StringRequest stringRequest = new StringRequest(apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String freegeoUrl = Constants.fetchLogLatUrl + response.trim();
                    fetchLogLatVolley(freegeoUrl);
                } catch (Exception e) {
                    Log.d("HomeDebug", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchPublicIpFromSourceTwoVolley(Constants.fetchPublicIpFromSecondSource);
            }
        });
        requestQueue.add(stringRequest);

    }

    private void fetchPublicIpFromSourceTwoVolley(String apiUrl) {

        StringRequest stringRequest = new StringRequest(apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String freegeoUrl = Constants.fetchLogLatUrl + response.trim();
                    fetchLogLatVolley(freegeoUrl);
                } catch (Exception e) {
                    Log.d("HomeDebug", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(stringRequest);


    }


    /**
     * Stores lat and lon as strings in Constants, where displayWeather reads them, then starts a
     * short thread whose only job is to post displayWeather to the UI thread.
     */
    private void fetchLogLatVolley(String mainUrl) {

        JsonObjectRequest obj = new JsonObjectRequest(mainUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Constants.latitude = response.getString("lat");
                    Constants.longitude = response.getString("lon");
                    // A new thread is started for each coordinate response; each one ends after
                    // its single doWork call.
                    myThread = new Thread(new CountDownRunner());
                    myThread.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d("Launcher", "onErrorResponse: fetchLogLatVolley");
            }
        });
        requestQueue.add(obj);

    }

    /**
     * Can be called from any thread; the weather work is moved to the UI thread with
     * runOnUiThread.
     */
    public void doWork() {

        runOnUiThread(new Runnable() {

            @Override

            public void run() {

                try {

                    displayWeather(Launcher.this);

                } catch (Exception e) {
                    Log.d("HomeDebug", "Exception in dowork" + e.getLocalizedMessage());
                }

            }

        });

    }

    /**
     * Runs doWork once and ends, printing any exception instead of letting the thread fail.
     */
    class CountDownRunner implements Runnable {

        @Override
        public void run() {

            try {

                doWork();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }//

    /**
     * Chooses the coordinates for the weather URL: on API 23 and above the IP-derived values in
     * Constants are always used; below it, a GPS fix when the GPS provider is on and a location is
     * available, otherwise the same IP values. Each path registers this activity as listener, so
     * the result arrives in onPostExecuteConcluded.
     */
    public void displayWeather(Context cont) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String latitude = Constants.latitude;
                String longitude = Constants.longitude;
                String weatherUrl = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;
                Log.d("Launcher", "displayWeather: ");
                WeatherTask processWeather = new WeatherTask();
                processWeather.setListener(this);
                processWeather.execute(weatherUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (displayGpsStatus()) {
                Log.d("HomeDebug", "in if of display weather");
                try {
                    appLocationService = new AppLocationService(
                            cont);
                    Location gpsLocation = appLocationService
                            .getLocation();

                    // A null location falls back to the IP-derived coordinates held in Constants.
                    if (gpsLocation != null) {
                        double latitude = gpsLocation.getLatitude();
                        double longitude = gpsLocation.getLongitude();
                        String weatherUrl = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;
                        WeatherTask processWeather = new WeatherTask();
                        processWeather.setListener(this);
                        processWeather.execute(weatherUrl);
                    }
                    else
                    {
                        Log.d("HomeDebug", "in inner else of display weather");
                        // no GPS fix, fall back to the location looked up from the public IP
                        try {

                            String latitude = Constants.latitude;
                            String longitude = Constants.longitude;
                            String weatherUrl = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;
                            WeatherTask processWeather = new WeatherTask();
                            processWeather.setListener(this);
                            processWeather.execute(weatherUrl);
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("HomeDebug", "Exception in display weather in if");
                }

            } else {
                Log.d("HomeDebug", "in else of display weather");
                try {

                    String latitude = Constants.latitude;
                    String longitude = Constants.longitude;
                    String weatherUrl = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;

                    WeatherTask processWeather = new WeatherTask();
                    processWeather.setListener(this);
                    processWeather.execute(weatherUrl);
                } catch (Exception e) {
                    Log.d("HomeDebug", "Exception in display weather in else");
                }
            }
        }
    }


    /**
     * Reads the secure setting for whether the GPS provider is enabled; it says nothing about
     * whether a fix exists.
     */
    public Boolean displayGpsStatus() {
        ContentResolver contentResolver = getBaseContext()
                .getContentResolver();
        boolean gpsStatus = Settings.Secure
                .isLocationProviderEnabled(contentResolver,
                        LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            return true;

        } else {
            return false;
        }

    }

    /**
     * No work is needed before the weather task runs.
     */
    @Override
    public void onPreExecuteConcluded() {

    }

    @Override
    public void onPostExecuteConcluded(String result) {

        // A null result leaves the last weather on screen; otherwise it is cached in Constants and
        // applied to the views on the UI thread.
        if (result != null) {
            Constants.weatherObj = result;


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateWeatherResult(result);
                }
            });

        }
    }

    /**
     * Expects a JSON object. When image_str is "iconNotFound", the icon comes from a drawable
     * named "a" plus image_code; any other image_str is Base64 image data decoded to a bitmap. The
     * temperature text is set from current_temp only when a non-null "weather" key is present.
     */
    public void updateWeatherResult(final String result) {
        try {

            Log.d("Launcher", "Update weather: " + result);

            JSONObject initialObj = new JSONObject(result);

            if (!initialObj.isNull("image_str")) {
                String imgStr = (String) initialObj.get("image_str");

                if (imgStr.equalsIgnoreCase("iconNotFound") && imgStr.equals("iconNotFound")) {
                    Resources res = getBaseContext().getResources();
                    // getIdentifier returns 0 when no drawable has that name, and the icon is then
                    // left as it was.
                    int resourceId = getResources().getIdentifier("a" + (String) initialObj.get("image_code"), "drawable",
                            "com.talralix.xtreamclient");
                    if (resourceId != 0) {
                        @SuppressWarnings("deprecation")
                        Drawable image = res.getDrawable(resourceId);
                        iconIV.setImageDrawable(image);

                    }


                } else {
                    // decodeByteArray returns null for bytes that are not an image, and setting a
                    // null bitmap clears the icon.
                    byte[] imageByteArray = Base64.decode(imgStr, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                    iconIV.setImageBitmap(bitmap);
                }
            }

            if (!initialObj.isNull("weather")) {
                currentTempTV.setText((String) initialObj.get("current_temp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * The "tvstyleis" preference picks the channel screen, defaulting to "p2pstyle"; any value
     * other than the two checked opens nothing.
     */
    void loadChannels(){
        String p2pstyle = "p2pstyle";
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        p2pstyle = settings.getString("tvstyleis", "p2pstyle");
        if (p2pstyle.equals("p2pstyle")) {
            Intent intent = new Intent(Launcher.this, ChannelsNewActivity2.class);
            intent.putExtra("lastPlay", "");
            startActivityForResult(intent, 0);
        }
        if (p2pstyle.equals("gridstyle")) {
            Intent intent = new Intent(Launcher.this, ChannelsNewActivity.class);
            intent.putExtra("lastPlay", "");
            startActivityForResult(intent, 0);
        }
    }
    void loadMovies() {
        Intent in = new Intent(this, MoviesActivity.class);
        startActivityForResult(in, 0);
    }


    /**
     * Launches the first app whose package starts with value, or shows a toast; there is no
     * download fallback here.
     */
    public void openFileExolorerApp(String value) {
        Intent localIntent = new Intent("android.intent.action.MAIN", null);
        localIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(localIntent, 0);
        ResolveInfo tvapp = findMyApp(apps, value);
        if (tvapp != null) {
            Intent i = getPackageManager().getLaunchIntentForPackage(tvapp.activityInfo.packageName);

            startActivityForResult(i, 9808);
        } else {
            Toast.makeText(this, "Cannot Find File Explorer.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and Home return true, so this screen does not hand them on.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        // Every fourth Menu press opens a dialog whose button checks for an update through the
        // menu URL; the count is not reset by other keys or by time. Menu and other keys then fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                clickcount++;
                if (clickcount == 4) {
                    clickcount = 0;
                    //Show Menu DB
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Launcher.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.app_launcher_menu_dialog, null);
                    dialogBuilder.setView(dialogView);
                    Button updateBt = dialogView.findViewById(R.id.dialog_update);

                    dialog = dialogBuilder.create();
                    //Events
                    updateBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchUpdateInfo(Constants.menuUpdate + Constants.softwareVersion);
                        }
                    });
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The power key is only logged and then passed on.
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            Log.d(TAG,"============ POWER button pressed ===========");
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Static setters for messages kept on the class; each call replaces the previous text.
     */
    public static void setBlockedMessage(String message) {
        blockedMessage = message;
    }

    public static void setInfoMessage(String message) {
        infoMessage = message;
    }

    public static void setErrorMessage(String message) {
        errorMessage = message;
    }


    /**
     * Reads a fixed file on USB storage, drops leading whitespace bytes, inflates the rest and
     * parses it as JSON with category and key. If the category is already stored it returns false;
     * otherwise it offers a dialog whose Install button stores the pair, and returns true. A read,
     * inflate or parse failure before the dialog returns false.
     */
    private boolean checkUsbKey(String arg0) {
        if (restrictDb == null) {
            restrictDb = new RestrictCategoryDB(this);
        }
        boolean once = false;
        try {
            File file = new File("/mnt/usb_storage/USB_DISK0/udisk0/MixOnlineChannels.gz");

            if (file.exists()) {

                FileInputStream fin = new FileInputStream(file);
                ByteArrayOutputStream bout = new ByteArrayOutputStream(4000);
                boolean blank = false;
                // Bytes 10, 13, 32 and 9 are line feed, carriage return, space and tab; they are
                // skipped only until the first other byte sets blank, so whitespace later in the
                // data is kept.
                while (true) {
                    int ch = fin.read();
                    if (ch == -1) {
                        break;
                    }
                    // skip leading whitespace
                    if (!blank && (ch == 10 || ch == 13 || ch == 32 || ch == 9)) {

                    } else {
                        bout.write(ch);
                        blank = true;
                    }
                }
                bout.close();
                // InflaterInputStream expects a zlib-wrapped deflate stream; the inflated bytes
                // are collected whole before parsing.
                InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bout.toByteArray()));

                bout = new ByteArrayOutputStream(4000);
                while (true) {
                    int ch = in.read();
                    if (ch == -1) {
                        break;
                    }
                    bout.write(ch);
                }
                bout.close();
                JSONObject json = new JSONObject(bout.toString());
                final String category = json.getString("category");
                final String key = json.getString("key");
                // A category the store already knows ends the check without a dialog.
                if (restrictDb.checkCategory(category)) {
                    once = false;
                } else {
                    once = true;
                    new AlertDialog.Builder(this)
                            .setTitle("New Channels")
                            .setMessage(newChannelsMessage)
                            .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    restrictDb.addCategory(category, key);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
                in.close();
                fin.close();

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return once;
    }

    /**
     * Creates the category store on first use, then delegates the check to it.
     */
    public boolean verifyCategory(String category, String key) {
        if (restrictDb == null) {
            restrictDb = new RestrictCategoryDB(this);
        }
        return restrictDb.verifyCategory(category, key);
    }

    boolean isConnectRead = true;

    /**
     * True if any network reports the CONNECTED state; a missing service or a null list gives
     * false.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void changeNetworkImage(String value) {

    }

    /**
     * Records the connection state and marks it unread by clearing isConnectRead.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
    }

    boolean isConnecting;

    //Time Zone
    @Override
    public void onAfterConcluded(String result) {
    }

    /**
     * Timezone callbacks required by the interface; both do nothing here.
     */
    @Override
    public void onBeforeConcluded() {
    }


    /**
     * Centers a grid of 215-dp columns with 10-dp spacing, both scaled by scaledDensity, splitting
     * the leftover width into equal side padding. Adding one spacing before dividing counts n
     * columns with n-1 gaps. At 1920 px, scale 1, no selector padding: 1930 / 225 fits 8 columns;
     * for numColumns 5 the grid takes 5 × 215 + 4 × 10 = 1115 px, leaving 805 and 402 px per side.
     * When fewer fit, the fitting count is used.
     */
    public void gridIconsCenter(GridView grid, int numColumns) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Rect padding = new Rect();
        grid.getSelector().getPadding(padding);
        int leftRightPadding = padding.left + padding.right;
        int columnWidth = (int) Math.floor(215.0f * metrics.scaledDensity);
        int horizontalSpacing = (int) Math.floor(10 * metrics.scaledDensity);
        int columnsThatCanFit = (int) Math.floor((metrics.widthPixels - leftRightPadding + horizontalSpacing) / (float) (columnWidth + horizontalSpacing));
        int gridWidth;
        if (columnsThatCanFit > numColumns) {
            gridWidth = numColumns * columnWidth + (numColumns - 1) * horizontalSpacing + leftRightPadding;
        } else {
            gridWidth = columnsThatCanFit * columnWidth + (columnsThatCanFit - 1) * horizontalSpacing + leftRightPadding;
        }
        int diff = metrics.widthPixels - gridWidth;
        grid.setColumnWidth(columnWidth);
        grid.setVerticalSpacing(horizontalSpacing);
        grid.setHorizontalSpacing(horizontalSpacing);
        grid.setPadding(diff / 2, horizontalSpacing, diff / 2, horizontalSpacing);
    }


    /**
     * Set in onDestroy; each self-rescheduling runnable checks it before posting again, though a
     * run already queued still executes once.
     */
    boolean destroying = false;
    // one request queue for all of this screen's requests, stopped when the screen is destroyed
    RequestQueue requestQueue;

    /**
     * Marks the screen as ending so no runnable posts itself again, and stops the shared request
     * queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroying = true;
        requestQueue.stop();
        Log.d("HomeDebug", "in ondestory of home");
    }


    /**
     * Routes tile clicks by view id. Only the channel and movie tiles require a connected network;
     * the app tiles launch or download without that check, and the file tile only launches.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Boolean connectionExists = isConnectingToInternet(getApplication());
        switch (id) {
            case R.id.tv_layout:
                if (connectionExists) {
                    loadChannels();
                } else {
                    Toast.makeText(this, "Make Sure That Your Device Is Properly Connected With Network", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.movie_layout:
                if (connectionExists) {
                    loadMovies();
                } else {
                    Toast.makeText(this, "Make Sure That Your Device Is Properly Connected With Network", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.sett_layout:
                Intent in = new Intent(this, SettingActivity.class);
                startActivityForResult(in, 0);
                break;
            case R.id.apps_layout:
                startActivityForResult(new Intent(this, AppInstallListNewActivity.class), 0);
                break;
            case R.id.netflix_layout:
                try {
                    // The first argument is the package prefix searched among launcher apps; the
                    // second is the APK downloaded when none matches.
                    installNetflixApp("com.netflix.mediaclient", Constants.netflixApkUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vodstu_layout:
                installVodStudioApp("com.soft.coolvod", Constants.vodStudioApkUrl);
                break;
            case R.id.kodi_xmbc:
                installKodiApp("org.xbmc.kodi", Constants.kodiApkUrl);
                break;
            case R.id.you_tube:
                installExternalApp("com.google.android.youtube", Constants.youtubeApkUrl);
                break;
            case R.id.google_play:
                installPlayStoreApp("com.android.vending");
                break;
            case R.id.video_prime:
                installVideoPrimeApp("com.amazon.avod.thirdpartyclient", Constants.videoPrimeApkUrl);
                break;
            case R.id.aptoidetv_layout:
                installAptoideApp("cm.aptoidetv.pt", Constants.aptoideTvApkUrl);
                break;
            case R.id.files_layout:
                try {
                    openFileExolorerApp("com.droidlogic.FileBrower");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Sends the given value with the MAC, host and auth values from StalkerThread on a worker
     * thread; errors are printed and the result is always an empty string.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            try {

                // Only the first parameter is sent.
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), params[0]);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    //Device Event
    public class sendConfirmationInfoTask extends AsyncTask<Integer, String, String> {
        /**
         * Sends the watchdog info with Constants.deviceEventId in the same way, always returning
         * an empty string.
         */
        @Override
        protected String doInBackground(Integer... params) {
            try {

                StalkerProtocol.sendWatchDogInfo(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), Constants.deviceEventId);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Run by the getWatchDog runnable every 60 seconds; each run calls getWatchDogInfo once and
     * returns an empty string.
     */
    public class getWatchDogInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {

                StalkerProtocol.getWatchDogInfo(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth());


            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }


}
