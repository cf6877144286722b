/*
 * Runs a full-screen mobile home screen that shows a clock, a background image, the device's first
 * MAC address, a weather icon and temperature, provider info text, and three tiles that open TV
 * channels, movies or settings. onCreate builds the views, then polls connectivity through
 * changeMainScreen; once a network reports connected, addAppsAndAdds fires independent Volley
 * requests on the shared requestQueue. One chain goes public IP, then coordinates, then a worker
 * thread, then WeatherTask, then onPostExecuteConcluded and updateWeatherResult. Another goes
 * update check, then dialog, then storage permission, then frontInstallApplication, which
 * downloads the APK and starts the installer. The destroying flag and requestQueue.stop() in
 * onDestroy end the self-reposting runnables and the queued requests.
 */
package com.talralix.xtreamclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the click listener of the three tile layouts, and passed to each
 * WeatherTask through setListener so weather results come back through onPostExecuteConcluded.
 */
public class LauncherMobile extends AppCompatActivity
        implements Timezone.TimezoneListener,
        WeatherTask.WeatherTaskListener, View.OnClickListener
{
    static final String TAG = "LauncherMobile";
    /**
     * Ties requestUpdatePerms to onRequestPermissionsResult; the download resumes there only when
     * the returned code equals this value.
     */
    private static final int UPDATE_REQUEST_CODE = 4123;
    /**
     * Holds the most recently created screen, set at the start of onCreate and read by other
     * classes through getInstance.
     */
    static LauncherMobile instance;
    /**
     * Starts as "live" and is exposed through getChannelListType; nothing in this class assigns it
     * afterwards.
     */
    static String channelListType = "live";
    private static boolean isDownloadingChannelList = false;

    /**
     * Binary unit thresholds used by bytes2String: KB = 1024, MB = 1,048,576, GB = 1,073,741,824,
     * TB = 1024 GB.
     */
    private static double SPACE_KB = 1024;
    private static double SPACE_MB = 1024 * SPACE_KB;
    private static double SPACE_GB = 1024 * SPACE_MB;
    private static double SPACE_TB = 1024 * SPACE_GB;

    String appDomain;
    /**
     * Both stay empty when the MAC lookup in onCreate fails, so the id label and the "macid" form
     * field then carry an empty string.
     */
    String macId = "", serialNumber = "";
    /**
     * Stays null until addAppsAndAdds fills it; sendUserDataVolley's getParams copies it into the
     * POST form when Volley builds the request body.
     */
    HashMap<String, String> paramHash;
    /**
     * Static, so the sizes read from the default display in onCreate are visible without an
     * activity reference.
     */
    static int displayHeight;
    static int displayWidth;
    /**
     * The update prompt built in fetchUpdateInfo; its button handlers and
     * onRequestPermissionsResult dismiss it before the download starts.
     */
    AlertDialog alertDialog;
    AlertDialog errorDialog;
	String message;

    Thread myThread;

    TextView currentTempTV;
    TextView userId;
    TextView showTime, showDate;
    ImageView iconIV;

    AppLocationService appLocationService;

    /**
     * Written by the download worker thread and read on the UI thread by onProgressUpdate to build
     * the "downloaded/total" label.
     */
    long downloadedsize, filesize;

    boolean messageUpdated;

    LinearLayout tvLayout,settingLayout,movieLayout;
    RelativeLayout mainBack;

    /**
     * Refreshes the date and time labels every 20 seconds by reposting itself; the repost sits
     * inside the try, so an exception ends the loop.
     */
    Runnable setDateTime = new Runnable() {
        @Override
        public void run() {
            try {
            Calendar now = Calendar.getInstance();
            // The date uses the full weekday and month names; the time is 24-hour, so a quarter
            // past two in the afternoon shows as 14:15.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            showDate.setText(sdf.format(now.getTime()));
            showTime.setText(formatter.format(now.getTime()));
            // Checking destroying stops the chain after onDestroy; without it the handler would
            // keep reposting and hold on to the dead activity.
            if(!destroying)
                new Handler().postDelayed(setDateTime,20*1000);
            }catch (Exception e){Log.d("Orin","Exception in setTime");}
        };
    };

    /**
     * Polls every 1.2 seconds until some network reports connected, then calls addAppsAndAdds once
     * and stops reposting; it also stops once the screen is destroying.
     */
    Runnable changeMainScreen = new Runnable() {
        @Override
        public void run() {

            boolean found = isConnectingToInternet(getApplication());

            if(!found && !destroying)
                new Handler().postDelayed(changeMainScreen,1200);
            if(found){

                addAppsAndAdds();
            }
        }
    };
    /**
     * The running update download; the progress dialog's dismiss listener cancels it through this
     * field.
     */
    private frontInstallApplication frontinstall = null;

    @SuppressLint("ServiceCast")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The queue must exist before changeMainScreen can reach addAppsAndAdds and before
        // onDestroy calls stop on it.
        requestQueue = Volley.newRequestQueue(this);
        setInstance(this);
        /////////////////////Read version name////////////////////////////
        try {
            // The version name feeds both deviceInfo and the update-check URL; if the lookup
            // fails, the existing Constants value is kept.
            Constants.softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        setContentView(R.layout.activity_launcher_mobile);
        try{
            mainBack = findViewById(R.id.top_relative_layout);
            // Glide loads the fanart asynchronously into a custom target: the plain setting color
            // shows while loading or after a failure, and the drawable replaces it when ready.
            Glide.with(this).load(R.drawable.fanart).into(
                    new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) { }
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(LauncherMobile.this,R.color.colorSettingBackground));
                        }
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(LauncherMobile.this,R.color.colorSettingBackground));
                        }
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }
                    }
            );
        }catch (Exception e){mainBack.setBackgroundColor(ContextCompat.getColor(LauncherMobile.this,R.color.colorSettingBackground));e.printStackTrace();}

        // The "chonce" flag makes the favourite-channel send happen on the first launch with no
        // stored value or a value other than "good".
        SharedPreferences sharedPreferences = getSharedPreferences("Preferences",Context.MODE_PRIVATE);
        String ch_once = sharedPreferences.getString("chonce","");
        if(!ch_once.equals("good")){
            // The task receives an empty string, which it forwards as the last argument of
            // sendFavChannels.
            new sendFavChannelsInfoTask().execute("");
            SharedPreferences.Editor editor = getSharedPreferences("Preferences",MODE_PRIVATE).edit();
            // The flag is written as soon as the task starts, before it finishes, so later
            // launches skip the send whatever its outcome; commit writes synchronously.
            editor.putString("chonce","good");
            editor.commit();
        }
		
		Log.d("Orin","oncreate");
        // Fullscreen hides the status bar; keep-screen-on stops the display from sleeping while
        // this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();
        displayWidth = wm.getDefaultDisplay().getWidth();
        try{
               // The first MAC address becomes both the shown id and the serial source; colons are
               // percent-encoded first, so "00:1A" becomes "00%3A1A".
               String []macAddress =  NetworkUtility.getMacAddresses(this);
                // Either branch takes element zero; a null or empty array throws inside the try,
                // leaving macId and serialNumber at their empty defaults.
                if(macAddress != null && macAddress.length > 1)    {
                    serialNumber = StalkerProtocol.generateSerial(macAddress[0].replace(":","%3A"));
                    macId = macAddress[0];
                }else{

                    macId = macAddress[0];

                        serialNumber = StalkerProtocol.generateSerial(macAddress[0].replace(":","%3A"));

                }
        }catch (Exception e) {e.printStackTrace();}
        try{
            // Joins version, SDK level, a fixed tag and model, e.g. "1.0_28_xtream_" followed by
            // the model name, and sends it as the "deviceinfo" form field.
            deviceInfo = Constants.softwareVersion+"_"+Build.VERSION.SDK_INT+"_xtream_"+ Build.MODEL;
        }catch (Exception e) {e.printStackTrace();}
        try{
            // Time and date are captured once when the screen is created, in spaced formats such
            // as "09 : 30", and reused unchanged in every user-data POST.
            Calendar now = Calendar.getInstance();
            SimpleDateFormat time = new SimpleDateFormat("HH : mm");
            SimpleDateFormat date = new SimpleDateFormat("dd - MM - yyyy");
            marketTime = time.format(now.getTime());
            marketDate = date.format(now.getTime());
        }catch (Exception e){e.printStackTrace();}
        tvLayout = findViewById(R.id.tv_layout);
        movieLayout = findViewById(R.id.movie_layout);
        settingLayout = findViewById(R.id.sett_layout);

        tvLayout.setOnClickListener(this);
        movieLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // Reset before the runnables are posted so both can reschedule themselves.
        destroying = false;
        Constants.checkServerAdded = false;
        showTime = this.findViewById(R.id.time);
        showDate = this.findViewById(R.id.date);
        iconIV = this.findViewById(R.id.weather_icon);
        currentTempTV = this.findViewById(R.id.cur_temp);
        userId = this.findViewById(R.id.dev_id);
        userId.setText(macId);
        // Sets the clock at once because setDateTime first runs 20 seconds later.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        showDate.setText(sdf.format(now.getTime()));
        showTime.setText(formatter.format(now.getTime()));
        // Fills homeApps, the list LauncherHomeAdapter draws its tiles from.
        loadApps();
        // The first connectivity check runs 1.5 seconds after creation.
        new Handler().postDelayed(changeMainScreen,1500);
        new Handler().postDelayed(setDateTime,20*1000);
        try {
            // Only an extra "message" equal to "errormessage" opens the error dialog; a launch
            // with no extras throws on getString and is caught.
            String message = getIntent().getExtras().getString("message");
            if (message != null && !message.isEmpty() && message.equals("errormessage"))
                showErrorDialog();
        }catch (Exception e){e.printStackTrace();}

        // The database instance has to be created before getInstance is called on the next line.
        ServerDatabase.createInstance(LauncherMobile.this);
        ServerDatabase.getInstance().getServers();

                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                        (new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                                        || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                        }
                                    }, 2000);

                                }
                            }
                        });
    }

    /**
     * A failure while building the dialog returns before show; a failure in show, such as when the
     * window can no longer host a dialog, is swallowed.
     */
    private void showErrorDialog() {
        try{
            errorDialog = new AlertDialog.Builder(this).create();
            errorDialog.setTitle("ERROR CODE 303");
            errorDialog.setMessage("Please contact your provider.");
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }catch (Exception e){e.printStackTrace();return;}
        try {
            errorDialog.show();
        }catch (Exception e){}
    }

    /**
     * Expects a JSON object with "info", "email" and "phone"; the texts are set in that order, so
     * a missing "email" leaves info updated but both contact fields unchanged.
     */
    private void getMainScreenInfoVolley(String url) {

        JsonObjectRequest getInfo = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    TextView scrollInfoTxt =  findViewById(R.id.scrollInfoTxt);
                    // A selected TextView lets a marquee-style ellipsized line start scrolling.
                    scrollInfoTxt.setSelected(true);
                    TextView emailCon = findViewById(R.id.email_con);
                    TextView phoneCon = findViewById(R.id.phone_con);

                    scrollInfoTxt.setText(response.getString("info"));
                    emailCon.setText(response.getString("email"));
                    phoneCon.setText(response.getString("phone"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        requestQueue.add(getInfo);
    }

    public static void setInstance(LauncherMobile instncObj) {
        instance = instncObj;
    }

    public static LauncherMobile getInstance() {
        return instance;
    }

    public static String getChannelListType() {
        return channelListType;
    }

    /**
     * Starts four independent requests whose responses may arrive in any order; paramHash is built
     * before sendUserDataVolley because getParams reads it when the request body is created.
     */
    public void addAppsAndAdds() {
        try {
            getMainScreenInfoVolley((Constants.notifyInfoUrl));
            fetchPublicIpFromSourceOneVolley(Constants.fetchPublicIpFromFirstSource);
            // The update endpoint receives the current version name appended to the base URL.
            fetchUpdateInfo(Constants.updateURL+Constants.softwareVersion);
            try {
                paramHash = new HashMap<String, String>();
                paramHash.put("macid", macId);
                paramHash.put("date", marketDate);
                paramHash.put("time", marketTime);
                paramHash.put("deviceinfo", deviceInfo);
                sendUserDataVolley();
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Posts device id, creation date and time, and deviceInfo as form fields; the reply is only
     * logged.
     */
    private void sendUserDataVolley() {
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.sendUserInfo, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("mylog", "Final Response: ");
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("mylog", "Volley error : " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Returning null makes Volley send the POST with no form body.
                if(paramHash == null)
                    return null;
                Map<String, String> params = new HashMap<String, String>();
                // Copies into a new map so the request body is built from the values present when
                // Volley calls getParams.
                for(String key : paramHash.keySet()){
                    params.put(key, paramHash.get(key));
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    /**
     * A reply of "[]" means no update; any other reply must be JSON with a "file" URL, which is
     * kept in updateApkUrl so the permission callback can start the same download later.
     */
    private void  fetchUpdateInfo(String url){
        StringRequest updateRequest = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!response.trim().equals("[]")){
                    try {
                        updateApkUrl = new JSONObject(response).getString("file");
                        final AlertDialog.Builder builder;
                        // From API 23 the dialog gets the app's custom alert style; older versions
                        // use the default theme.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                            builder = new AlertDialog.Builder(LauncherMobile.this, R.style.MyAlertDialogStyle);
                        else
                            builder = new AlertDialog.Builder(LauncherMobile.this);

                        builder.setMessage("Update is available to download. Download the latest version you will get the latest features, improvements and bug fixes.\n")
                                .setCancelable(true)
                                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // With storage permission the download starts right away;
                                        // without it, a permission request is made and
                                        // onRequestPermissionsResult starts the download if it is
                                        // granted.
                                        if(hasPermissions()){
                                            if(alertDialog.isShowing()){
                                                alertDialog.dismiss();
                                            }
                                            frontinstall = new frontInstallApplication(LauncherMobile.this);
                                            frontinstall.execute(updateApkUrl);
                                        }else{
                                            requestUpdatePerms();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(alertDialog.isShowing()){
                                            alertDialog.dismiss();
                                        }
                                    }
                                });
                        // Assigned before show so the button handlers can dismiss it through the
                        // field.
                        alertDialog = builder.create();
                        try {
                            alertDialog.show();
                        }catch (Exception e){e.printStackTrace();}                    } catch (Exception e) {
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
        requestQueue.add(updateRequest);
    }

    /**
     * Picks the largest unit the size reaches and keeps at most two decimals with grouping: 512
     * gives "512 Byte(s)", 1536 gives "1.5 KB", 1,572,864 gives "1.5 MB".
     */
    public static String bytes2String(long sizeInBytes) {
        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        double size = sizeInBytes;
        try {
            if (size < SPACE_KB) {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if (size < SPACE_MB) {
                return nf.format(size / SPACE_KB) + " KB";
            } else if (size < SPACE_GB) {
                return nf.format(size / SPACE_MB) + " MB";
            } else if (size < SPACE_TB) {
                return nf.format(size / SPACE_GB) + " GB";
            } else {
                return nf.format(size / SPACE_TB) + " TB";
            }
        } catch (Exception e) {
            return sizeInBytes + " Byte(s)";
        }
    }

    /**
     * Below API 23 no runtime request is made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestUpdatePerms() {
        String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, UPDATE_REQUEST_CODE);
        }
    }

    /**
     * Returns false at the first permission that is not granted; the list currently holds one
     * entry.
     */
    private boolean hasPermissions() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String perms : permissions){
            if (checkCallingOrSelfPermission(perms) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(alertDialog.isShowing() && alertDialog != null){
                    alertDialog.dismiss();}
                frontinstall = new frontInstallApplication(LauncherMobile.this);
                frontinstall.execute(updateApkUrl);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries the first IP source and falls back to the second on error; the trimmed IP is appended
     * to the coordinate lookup URL.
     */
    private void fetchPublicIpFromSourceOneVolley(String url) {
        StringRequest getPublicIp = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    fetchLogLatVolley(Constants.fetchLogLatUrl + response.trim());
                } catch (Exception e) {
                    Log.d("Orin", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchPublicIpFromSourceTwoVolley(Constants.fetchPublicIpFromSecondSource);
            }
        });
        requestQueue.add(getPublicIp);
    }

    /**
     * An error here ends the chain with no coordinates, so no weather request is made.
     */
    private void fetchPublicIpFromSourceTwoVolley(String url) {
        StringRequest getPublicIp = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    fetchLogLatVolley(Constants.fetchLogLatUrl + response.trim());
                } catch (Exception e) {
                    Log.d("Orin", "Exception in onPublicIpPostConcluded " + e.getLocalizedMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(getPublicIp);
    }

    /**
     * Stores "lat" and "lon" as strings in Constants, then starts a thread whose only job is to
     * post displayWeather back to the UI thread.
     */
    private void fetchLogLatVolley(String url) {
        JsonObjectRequest fetchLogLat = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Constants.latitude = response.getString("lat");
                    Constants.longitude = response.getString("lon");
                    myThread = new Thread(new CountDownRunner());
                    myThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d(TAG, "onErrorResponse: fetchLogLatVolley");
            }
        });
        requestQueue.add(fetchLogLat);
    }

    boolean destroying;
    // one request queue for all of this screen's requests, stopped when the screen is destroyed
    RequestQueue requestQueue;
    /**
     * Runs doWork once on the new thread started by fetchLogLatVolley.
     */
    class CountDownRunner implements Runnable {
        public void run() {
            try {
                doWork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves to the UI thread before displayWeather; WeatherTask then does its own background work
     * and reports through onPostExecuteConcluded.
     */
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    displayWeather(LauncherMobile.this);
                } catch (Exception e) {
                    Log.d("Orin","Exception in dowork"+e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * From API 23 the IP-based coordinates are used; below that a GPS fix is preferred when GPS is
     * enabled, falling back to the IP coordinates when there is no fix.
     */
    public void displayWeather(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Builds the query by plain concatenation: coordinates 51.5 and -0.1 give
                // "lat=51.5&lon=-0.1&APPID=" followed by the key.
                String u = Constants.weatherURL + "lat=" + Constants.latitude + "&lon=" + Constants.longitude + "&APPID=" + Constants.APPID;
                Log.d(TAG, "displayWeather: ");
                WeatherTask weatherTask = new WeatherTask();
                weatherTask.setListener(LauncherMobile.this);
                weatherTask.execute(new String[]{u});
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            if (displayGpsStatus()) {
                Log.d("Orin", "in if of display weather");
                try {
                    appLocationService = new AppLocationService(context);
                    Location gpsLocation = appLocationService.getLocation();
                    if (gpsLocation != null) {
                        double latitude = gpsLocation.getLatitude();
                        double longitude = gpsLocation.getLongitude();
                        String u = Constants.weatherURL + "lat=" + latitude + "&lon=" + longitude + "&APPID=" + Constants.APPID;
                        WeatherTask weatherTask = new WeatherTask();
                        weatherTask.setListener(LauncherMobile.this);
                        weatherTask.execute(new String[]{u});
                    } else {
                        Log.d("Orin", "in inner else of display weather");
                        try {
                            String u = Constants.weatherURL + "lat=" + Constants.latitude + "&lon=" + Constants.longitude + "&APPID=" + Constants.APPID;
                            WeatherTask weatherTask = new WeatherTask();
                            weatherTask.setListener(LauncherMobile.this);
                            weatherTask.execute(new String[]{u});
                        }catch (Exception e){}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Orin", "Exception in display weather in if");
                }

            } else {
                Log.d("Orin", "in else of display weather");
                try {
                    String u = Constants.weatherURL + "lat=" + Constants.latitude + "&lon=" + Constants.longitude + "&APPID=" + Constants.APPID;
                    WeatherTask weatherTask = new WeatherTask();
                    weatherTask.setListener(LauncherMobile.this);
                    weatherTask.execute(new String[]{u});
                } catch (Exception e) {
                    Log.d("Orin", "Exception in display weather in else");
                }
            }
        }
    }

    @Override
    public void onPreExecuteConcluded() {

    }

    @Override
    public void onPostExecuteConcluded(String result) {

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
    @Override
    public void onAfterConcluded(String result) {
    }

    @Override
    public void onBeforeConcluded() {

    }

    /**
     * Expects JSON whose "image_str" either carries a marker for a bundled icon or base64 image
     * bytes; a missing "current_temp" raises JSONException, which is caught after the icon is
     * already set.
     */
    public void updateWeatherResult(String weatherObj){

        try {

            Log.d(TAG, "Update weather: "+weatherObj);
            JSONObject weather = new JSONObject(weatherObj);
            if (!weather.isNull("image_str")) {

                String imageStr = (String) weather.get("image_str");
                if (imageStr.equalsIgnoreCase("iconNotFound") && imageStr.equals("iconNotFound")) {
                    String image_code = (String) weather.get("image_code");
                    final Resources res = getBaseContext().getResources();
                    // The bundled icon name is "a" plus the image code, so code "12" looks up
                    // drawable "a12"; 0 means no such drawable, and the current icon stays.
                    final int resId = getResources().getIdentifier("a" + image_code, "drawable", "com.talralix.xtreamclient");
                    if (resId != 0) {
                        final Drawable image = res.getDrawable(resId);
                        iconIV.setImageDrawable(image);
                    }
                } else {
                    byte[] decodedString = Base64.decode(imageStr, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode, which clears the
                    // icon.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    iconIV.setImageBitmap(bitmap);
                }
            }
            // The temperature is shown as the server formatted it, and only when the "weather" key
            // is present and not null.
            if (!weather.isNull("weather")) {
                String current_temp = (String) weather.get("current_temp");
                currentTempTV.setText(current_temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pseudo entries whose packageName field holds a tile key rather than an installed package
     * name.
     */
    private List<ResolveInfo> homeApps = new LinkedList<ResolveInfo>();

    /**
     * Clearing first keeps repeated calls from duplicating tiles; the insertion order live, vod,
     * tvseries, settings fixes adapter positions 0 to 3.
     */
    private void loadApps()
    {
        homeApps.clear();

        ResolveInfo appInfo = new ResolveInfo();
        appInfo.activityInfo = new ActivityInfo();
        appInfo.activityInfo.packageName = "live";
        homeApps.add(appInfo);

        appInfo = new ResolveInfo();
        appInfo.activityInfo = new ActivityInfo();
        appInfo.activityInfo.packageName = "vod";
        homeApps.add(appInfo);

        appInfo = new ResolveInfo();
        appInfo.activityInfo = new ActivityInfo();
        appInfo.activityInfo.packageName = "tvseries";
        homeApps.add(appInfo);

        appInfo = new ResolveInfo();
        appInfo.activityInfo = new ActivityInfo();
        appInfo.activityInfo.packageName = "settings";
        homeApps.add(appInfo);


    }

    /**
     * Logs the power key; every key, power included, is passed on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_POWER)
        {
            Log.d(TAG, "============ POWER button pressed ===========");
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }

    public Boolean displayGpsStatus()
    {
        ContentResolver contentResolver = getBaseContext().getContentResolver();
        // Reads the system location setting for the GPS provider; it says whether GPS is enabled,
        // not whether a fix exists.
        boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
        if (gpsStatus)
        {
            return true;

        }
        else
        {
            return false;
        }
    }

    /**
     * Setting destroying stops both runnables from reposting, and stopping the queue halts its
     * dispatchers so queued requests are not processed.
     */
    public void onDestroy() {
        super.onDestroy();
        destroying = true;
        requestQueue.stop();
	Log.d("Orin","in ondestory of home");

    }

    boolean isConnecting;
    String deviceInfo = "", marketTime = "", marketDate = "";

    /**
     * Also clears isConnectRead, which starts out true.
     */
    public void setConnecting(boolean connecting){
        this.isConnecting = connecting;

        isConnectRead = false;
    }
    int getDomainErrorCount = 0;

	StringBuffer chNumber = new StringBuffer();
	boolean isShowingNumber;
	long lastShowingNumber;
    boolean isConnectRead = true;

    String updateApkUrl = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {



    }

    /**
     * Returns true when any network reports CONNECTED, which shows a network link but does not
     * prove the internet is reachable; a missing service or network list gives false.
     */
    public static boolean isConnectingToInternet(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null){
                for (int i = 0; i < info.length; i++){
                    if (info[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground downloads the APK and opens the
     * installer, and onPostExecute reports failures. Results are null after an exception, "shut"
     * when the length is unknown, and the folder path otherwise, even after cancellation.
     */
    class frontInstallApplication extends AsyncTask<String, String, String> {

        Context icont;
        ProgressDialog dialog;


        public frontInstallApplication(Context c) {
            icont = c;
        }

        protected void onPreExecute() {
            dialog = new ProgressDialog(icont);
            dialog.setMessage("Downloading..");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);
            // Dismissing the dialog cancels the task; the dismiss from onPostExecute also runs
            // this, and cancelling a finished task has no effect.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    dialog.dismiss();
                    if (frontinstall != null) {
                        frontinstall.cancel(true);
                    }
                    Log.d(TAG, "onDismiss: called.");
                }
            });
            try {
                dialog.show();
            }catch (Exception e){}
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            String downloadPath = "";

            try {

                HttpURLConnection conection = (HttpURLConnection) new java.net.URL(f_url[0]).openConnection();
                conection.setRequestMethod("GET");

                conection.connect();
                // -1 means the server sent no length; the task stops with "shut" because the
                // percentage below divides by this length.
                int lenghtOfFile = conection.getContentLength();
                filesize = lenghtOfFile;

                if(lenghtOfFile == -1)
                    return "shut";
                // the app's own folder: no other app can replace the APK before it is installed
                String PATH = getFilesDir() + "/download/";
                downloadPath = PATH;

                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "app.apk");
                // Removes any earlier app.apk so the new download starts from an empty file.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = conection.getInputStream()) {

                    byte[] buffer = new byte[1024];

                    int len = 0;
                    downloadedsize = 0;
                    long total = 0;

                    // Cancellation is checked before each chunk of up to 1024 bytes is written.
                    // The percentage uses long arithmetic, so 5,242,880 of 10,485,760 bytes gives
                    // 50 without int overflow.
                    while ((len = is.read(buffer)) != -1) {
                        if(isCancelled())
                            break;
                        total = total + len;
                        downloadedsize = downloadedsize + len;
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    conection.disconnect();
                }

                // Skipped after cancellation, so a partly written file is not handed to the
                // installer.
                if (!isCancelled()) {
                    // From Android N a file: URI passed to another app throws, so the APK is
                    // shared through the FileProvider authority with a read grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File apkFile = new File(downloadPath + "app.apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        Uri uri = FileProvider.getUriForFile(LauncherMobile.this, "com.talralix.xtreamclient.provider", apkFile);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        // the installer reads a file: URI itself: it may read, not write, the APK
                        file.setExecutable(true, false);
                        outputFile.setReadable(true, false);
                        Uri apkUri = Uri.fromFile(new File(downloadPath, "app.apk"));
                        Intent installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(installIntent);
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return downloadPath;
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so the dialog has to be
         * closed here.
         */
        protected void onCancelled() {
            super.onCancelled();

            try {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }catch (Exception e){
                Log.d("Orin","exception in oncancelled of asynk "+e.getLocalizedMessage());
            }

        }

        /**
         * Labels the bar as downloaded over total, e.g. "1.5 MB/10 MB", and sets its position from
         * the published percentage string.
         */
        protected void onProgressUpdate(String... progress) {

            String sizeinfo = bytes2String(downloadedsize) + "/" + bytes2String(filesize);
            dialog.setProgressNumberFormat(sizeinfo);
            dialog.setProgress(Integer.parseInt(progress[0]));
        }


        @Override
        protected void onPostExecute(String fileurl) {
            try {
                if (dialog.isShowing()) {

                    dialog.dismiss();
                }
            }catch (Exception e){Log.d("Orin","Exception in on post execute . "+e.getLocalizedMessage());}


            if (fileurl != null && !fileurl.equalsIgnoreCase("null") && !fileurl.isEmpty()) {

            } else {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }

            if (fileurl != null && fileurl.equals("shut")) {
                Toast.makeText(icont, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws one tile per homeApps entry, reusing convertView when given; a key that matches none
     * of the four leaves the image empty and the name as the recycled view had it.
     */
    public class LauncherHomeAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;


        public LauncherHomeAdapter(Context context)
        {
            super();
            this.context = context;
            inflater = LayoutInflater.from(this.context);

        }

        @Override
        public int getCount() {
            return homeApps.size();
        }

        @Override
        public Object getItem(int position) {
            return homeApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position,View convertView, ViewGroup parent)
        {
            View currentView = convertView;
            if (currentView == null)
            {
                currentView = inflater.inflate(R.layout.home_mobile_app, null);
            }
            ImageView appImage = currentView.findViewById(R.id.app_image);
            TextView appName = currentView.findViewById(R.id.app_name);
            try {

                Drawable d = null;
                if (homeApps.get(position).activityInfo.packageName.equalsIgnoreCase("live")) {

                    d = context.getResources().getDrawable(R.drawable.tele1);
                    appName.setText("TV");

                } else if (homeApps.get(position).activityInfo.packageName.equalsIgnoreCase("vod")) {
                    d = context.getResources().getDrawable(R.drawable.vod2);
                    appName.setText("MOVIES");
                }
                    else if (homeApps.get(position).activityInfo.packageName.equalsIgnoreCase("settings")) {
                    d = context.getResources().getDrawable(R.drawable.settings2);
                    appName.setText("SETTINGS");
                }else if (homeApps.get(position).activityInfo.packageName.equalsIgnoreCase("tvseries")) {
                    d = context.getResources().getDrawable(R.drawable.vodnew);
                    appName.setText("TV SERIES");
                }
                appImage.setImageDrawable(d);
                appImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The tile key doubles as the image's content description.
                appImage.setContentDescription(homeApps.get(position).activityInfo.packageName);

            }catch (Exception e){e.printStackTrace();}
            return currentView;
        }
    }

    /**
     * Sends favourites in the background using StalkerThread's mac, host and auth; errors are only
     * logged and the empty result is not used.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... strings) {
            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(),StalkerThread.getHost(),StalkerThread.getAuth(),strings[0]);
            }catch (Exception e){e.printStackTrace();}
            return "";
        }
    }

    /**
     * Opens the channel list with an empty "lastPlay" extra; request code 0 comes back to
     * onActivityResult, which does nothing with it.
     */
    void loadChannels(){

        Intent i = new Intent(this,ChannelsNewActivity2.class);
        i.putExtra("lastPlay","");
        startActivityForResult(i,0);

    }

    void loadMovies(){

        Intent i = new Intent(this,MoviesActivity.class);
        startActivityForResult(i,0);

    }

    /**
     * Connectivity is checked on each click before the switch; movies and TV need a connected
     * network, while settings opens regardless.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        Boolean isInternetPresent = false;

        isInternetPresent= isConnectingToInternet(getApplication());

        switch (id){
            case R.id.movie_layout :
                if(isInternetPresent){
                    loadMovies();
                }else{
                    Toast.makeText(LauncherMobile.this,"Make Sure That Your Device Is Properly Connected With Network",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.sett_layout :
                startActivityForResult(new Intent(this,SettingActivity.class),0);
                break;
            case R.id.tv_layout :
                if(isInternetPresent){
                    loadChannels();
                }else{
                    Toast.makeText(LauncherMobile.this,"Make Sure That Your Device Is Properly Connected With Network",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
