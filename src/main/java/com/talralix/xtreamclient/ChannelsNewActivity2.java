/*
 * Shows a live TV screen with a category list, a paged channel grid, a small preview video that
 * can go fullscreen, a short program guide, and favourites kept both locally and on the server.
 * Channel pages come through a download queue that runs one item at a time: downloadMovieList and
 * dequeueDownload start a DownloadMovieList task, and onMovieListDownloaded pops the queue head
 * and starts the next item. The grid adapter queues missing pages as rows come into view. Playback
 * goes through playChannel, or, for channels that need a temporary link, through a background
 * thread that ends in asyncTune on the UI thread. Buffering, error and completion events schedule
 * replayRunnable, and starting a channel cancels any pending replay, while two self-reposting
 * one-second timers hide the fullscreen channel info and refresh stale guide data.
 */
package com.talralix.xtreamclient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talralix.xtreamclient.Adapters.CustomeFavoriteAdapter;
import com.talralix.xtreamclient.Databases.ServerDatabase;
import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.Models.ChannelEPG;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Implements PinListener so the PinDialog opened for a censored channel reports back through
 * onApplyPin or onCancelPin on this activity.
 */
public class ChannelsNewActivity2 extends Activity implements PinListener {
    final String TAG = "ChannelsNewActivity2";
    /**
     * True while the video fills the screen. In this state category clicks are ignored, a grid
     * click only leaves fullscreen, and the up and down keys switch channels.
     */
    protected boolean isFullscreen;
    IjkVideoView videoView;
    ListView catsList;
    GridView chanList;
    TextView currentChannelText;
    RelativeLayout coloredButtonLayout;
    TextView selectedChannelTv;
    View channelInfo;
    ImageView channelFullLogo;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullNumber;

    Channel playingChannel;
    Channel selectedChannel;

    MovieAdapter adapter;
    ArrayAdapter<String> epgAdapter;
    ListView shortEPG;

    /**
     * Screen size in pixels, snapped to common sizes in onCreate and read by other classes through
     * getScreenWidth and getScreenHeight. Static, so the last created instance sets it.
     */
    static int displayWidth;
    static int displayHeight;

    boolean sizeKnown;
    int videoWidth;
    int videoHeight;

    /**
     * Set in onDestroy and cleared at the end of onCreate. It stops epgRefreshTimer from reposting
     * itself and makes onMovieListDownloaded return without touching the views.
     */
    static boolean destroying;
    /**
     * True while a queued download is running. dequeueDownload starts nothing while it is set, and
     * onMovieListDownloaded clears it just before starting the next queued item.
     */
    boolean gettingMovieList;


    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    /**
     * Pending page requests in order. The head is the request currently running, and it is removed
     * only when its task reports back through onMovieListDownloaded.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    /**
     * Uptime in milliseconds when the channel info panel was last shown or refreshed.
     * channelInfoTimer hides the panel once 5000 ms have passed since this value.
     */
    long lastShowing;
    /**
     * Stays true until the first category list adapter is set in onMoviesListUpdate. Until then,
     * category clicks are ignored.
     */
    boolean catsListEmpty = true;

    Category currentCategory;

    /**
     * Channels that back grid clicks, long clicks, selection and zapping by position. For a normal
     * category it holds a copy of the loaded pages; for favourites it is the vector fetched by
     * getAllFavChannelsTask.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();

    /**
     * Position in currentChannels of the channel started from the grid or by zapping. It is -1
     * before any grid start, so zapping from that state begins at index 0.
     */
    int playingChannelIndex = -1;
    /**
     * Position of the censored channel waiting for a PIN, read by onApplyPin after the dialog
     * closes.
     */
    int clickedChannelIndex = 0;
    /**
     * Set by the error listener and cleared by playChannel. It keeps the completion listener from
     * queuing a second, faster replay after an error has already scheduled one.
     */
    boolean isErrorOccured;

    static ChannelsNewActivity2 currentInstance;


    /**
     * Handler on the UI thread that runs replayRunnable. Every post and removal happens on the
     * main thread, either directly or through runOnUiThread.
     */
    Handler reconnectHandler = new Handler();
    /**
     * Restarts playingChannel. It is posted with a delay after buffering starts, after an error or
     * after completion, and removed when rendering or buffering ends, when a channel is played and
     * in onDestroy.
     */
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };

    /**
     * When true, the next successful start enters fullscreen. Both playChannel and asyncTune reset
     * it, including when asyncTune shows an error.
     */
    boolean playInFullscreen;
    /**
     * When true, exitFullscreen does not move the grid selection back to the playing channel.
     * Every exit and every onCreate clears it.
     */
    private boolean goTofullScreenByKeyPad  = false;



    // favorite database
    static FavouriteDB fav;
    /**
     * Name and id of the long-clicked channel. They are kept in fields because the dialog button
     * listeners read them after onItemLongClick has returned.
     */
    String selectedChannelName = "";
    String selectedChannelNumber;
    /**
     * Set by a long click and cleared by either dialog button. onItemLongClick returns false, so
     * an ordinary click may also arrive, and this flag makes that click return without playing.
     */
    boolean onLongClick = false;
    /**
     * True while the favourites view is shown. It blocks paging in addDownloadedPage and
     * onItemSelected, selects the remove dialog on long click, and makes zapping stay inside the
     * fetched list.
     */
    boolean favoriteClicked = false;      //using this variable to disable paging

    /**
     * Reloads the server favourites into ChannelManager on a background thread, then shows them in
     * the grid with a CustomeFavoriteAdapter. If the fetch throws, favourites stays the empty
     * vector created here and the grid shows nothing.
     */
    public class getAllFavChannelsTask extends AsyncTask<String, String ,String> {
        Vector<Channel> favourites = new Vector<Channel>();

        @Override
        protected String doInBackground(String... params) {
            try {
                // The shared favourites list is emptied before the fetch, so a failed fetch leaves
                // it empty rather than stale.
                ChannelManager.favoriteChannels.clear();
                favourites = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(favourites);
                Log.d("ChannelsNewActivity2", "doInBackground: "+favourites.size()+" "+ChannelManager.getfavoriteChannels().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The list behind the grid's adapter changes on the UI thread only, where the grid
            // reads it.
            currentChannels.clear();
            // From here on currentChannels refers to the fetched vector itself, so clicks and
            // zapping index into the favourites in the order the server returned them.
            currentChannels = favourites;
            customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity2.this, R.layout.text_item4, currentChannels);
            customeFavoriteAdapter.notifyDataSetChanged();
            chanList.setAdapter(customeFavoriteAdapter);
        }
    }


    CustomeFavoriteAdapter customeFavoriteAdapter;

    /**
     * Sends the comma-separated favourite ids, passed as the first argument, to the server on a
     * background thread. Failures are only printed; the local FavouriteDB keeps its change either
     * way.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String ,String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_channels_new2);
        // The background image loads asynchronously. The settings background colour is shown while
        // it loads and also if the load fails.
        try {
            mainBack = findViewById(R.id.top_relative_layout);

            Glide.with(this).load(R.drawable.test1).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity2.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                   mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity2.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        Launcher.hideActionBar(this);
        // Each fresh start asks for the PIN again before a censored channel, starts with no
        // favourites view, and resets the PIN target to the first row.
        authenticateAdult = true;
        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;

        // The favourites database is static and created once, so later instances reuse it.
        if(fav==null) {
            fav = new FavouriteDB(this);
        }
        favoriteClicked = false;

        // These metrics are only logged here. The layout sizes in exitFullscreen use density from
        // their own metrics.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d(TAG, "metrics density: "+dm.density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Snap the reported height to 1080 or 720 when it falls in a nearby band with exclusive
        // bounds. For example, 1104 becomes 1080, 768 becomes 720, and 1440 is kept as it is.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: "+displayHeight);
        if(displayHeight>1000 && displayHeight<1400) {
            displayHeight = 1080;
        } else if(displayHeight>650 && displayHeight<800) {
            displayHeight = 720;
        }
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: "+displayWidth);
        // Same snapping for the width. For example, 1900 becomes 1920 and 1366 stays 1366, since
        // it is outside the 1200 to 1350 band.
        if(displayWidth>1850 && displayWidth<2000) {
            displayWidth = 1920;
        } else if(displayWidth>1200 && displayWidth<1350) {
            displayWidth = 1280;
        }


        coloredButtonLayout = findViewById(R.id.app_bottom_layout);


        // Starts the guide refresh loop. It checks the playing channel every second and stops
        // reposting once destroying is set.
        new Handler().postDelayed(epgRefreshTimer, 1000);



        videoView = findViewById(R.id.video_window);
        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.chan_list);
        shortEPG = findViewById(R.id.short_epg);
        // Short guide list, filled only by updateShortEPG. It is not focusable, so D-pad focus
        // never lands on it.
        epgAdapter = new ArrayAdapter<String>(ChannelsNewActivity2.this, R.layout.text_item10);
        shortEPG.setAdapter(epgAdapter);
        shortEPG.setFocusable(false);
        currentChannelText = findViewById(R.id.viewing_channel_text);
        channelInfo = findViewById(R.id.channel_info_layout);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullText = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        channelFullNumber = findViewById(R.id.channel_full_number);
        // The preview is not focusable, so D-pad focus stays in the category and channel lists.
        // enterFullscreen makes it focusable and gives it focus.
        videoView.clearFocus();
        videoView.setFocusable(false);

        // A new info listener is set on every prepared player, so each stream gets its own
        // buffering watchdog.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {


            @Override
            public void onPrepared(IMediaPlayer mp) {
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                        // Rendering start or buffering end means data is flowing, so any pending
                        // replay is withdrawn. Buffering start arms a replay 20000 ms later, which
                        // runs only if none of those events come first.
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            }

                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                // reconnect if buffering does not end in time
                                runOnUiThread(new Runnable(){
                                    public void run(){
                                        reconnectHandler.postDelayed(replayRunnable, 20000);

                                    }
                                });


                                break;
                        }
                        Log.d("CHANNEL" , "\n\n========= onInfo what=" + what + " extra=" + extra);
                        return false;
                    }
                });
            }
        });




        // On an error, a replay is scheduled 4000 ms later. If the channel info was hidden, it is
        // shown for 2000 ms, and the system bars are hidden again 3000 ms later.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                isErrorOccured = true;
                reconnectHandler.postDelayed(replayRunnable, 4000);

                if(channelInfo.getVisibility() ==View.GONE){
                    channelInfo.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfo.setVisibility(View.GONE);
                        }
                    },2000);
                }


                Log.d("CHANNEL" , "\n\n========= onError what=" + what + " extra=" + extra);
                ChannelsNewActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Launcher.hideActionBar(ChannelsNewActivity2.this);
                            }
                        }, 3000);
                    }
                });
                return false;
            }
        });

        // A stream that ends without an error is restarted after 200 ms, so a live channel keeps
        // playing when the server closes the stream.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {

                Log.d("CHANNEL" , "\n\n========= onCompletion");
                if(!isErrorOccured) {

                    reconnectHandler.postDelayed(replayRunnable, 200);
                }
            }
        });





        // Shared channel and category state is emptied before the initial download at the end of
        // onCreate, so the lists are rebuilt only from this server's responses.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();




        selectedChannelTv = findViewById(R.id.selected_channel_text);

        // Row 0 shows the first category, row 1 opens the favourites, and any row n from 2 upward
        // shows category n-1. For example, row 3 shows the category at index 2.
        catsList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int cidx,
                                    long id) {

                if(catsListEmpty) {
                    return;
                }

                if(isFullscreen) {
                    return;
                }

                try {
                    // listItemsPosition records the clicked row. onItemSelected skips paging when
                    // it is 1, the favourites row.
                    listItemsPosition = cidx;
                    authenticateAdult = true;
                    // The grid list is emptied, then refilled with what is already loaded for the
                    // chosen category. Pages that arrive later are appended by addDownloadedPage.
                    currentChannels.clear();

                    if(cidx == 0){

                        favoriteClicked = false;

                        Category cat = ChannelManager.getCategories().get(cidx);
                        Log.d(TAG, "onItemClick: "+cat.getId()+" "+cat.getTitle()+" "+cidx);
                        if (adapter == null){
                            adapter = new MovieAdapter(ChannelsNewActivity2.this);
                        }
                        adapter.setCategory(cat);
                        // The category with id "*" draws on ChannelManager's global channel list;
                        // any other category uses its own loaded channels.
                        if(cat.getId().equalsIgnoreCase("*")){
                            if(cat != null) {
                                if(ChannelManager.getChannelList().size() > 0) {
                                    currentChannels.addAll(ChannelManager.getChannelList());

                                }
                            }
                        }else{
                            if(cat != null){
                                if(cat.getChannels().size() > 0) {
                                    currentChannels.addAll(cat.getChannels());

                                }
                            }
                        }


                        // The first page is queued when fewer than a page's worth of channels is
                        // loaded, or, for a normal category, when its total is still 0. For
                        // example, with 14 items per page and 5 loaded, page (0, 1) is queued; an
                        // equal queued request is ignored.
                        if(cat.getId().equalsIgnoreCase("*")) {
                            if(ChannelManager.getChannelList().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                        } else {
                            if(cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                        }

                        // setCategory above also set currentCategory, so only pages of this
                        // category are appended to currentChannels from now on.
                        adapter.notifyDataSetChanged();

                        chanList.setAdapter(adapter);

                    }else if (cidx == 1) {
                        try {
                            Log.d(TAG, "onItemClick: favorite category....");

                            // The grid is emptied until getAllFavChannelsTask delivers, and
                            // favoriteClicked switches long clicks to the remove dialog.
                            favoriteClicked = true;
                            chanList.setAdapter(null);

                            new getAllFavChannelsTask().execute();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        favoriteClicked = false;
                        Category cat = ChannelManager.getCategories().get(cidx-1);
                        Log.d(TAG, "onItemClick: "+cat.getId()+" "+cat.getTitle()+" "+cidx);
                        if (adapter == null){
                            adapter = new MovieAdapter(ChannelsNewActivity2.this);
                        }
                        adapter.setCategory(cat);
                        if(cat.getId().equalsIgnoreCase("*")){
                            if(cat != null) {
                                if(ChannelManager.getChannelList().size() > 0) {
                                    currentChannels.addAll(ChannelManager.getChannelList());

                                }
                            }
                        }else{
                            if(cat != null){
                                if(cat.getChannels().size() > 0) {
                                    currentChannels.addAll(cat.getChannels());

                                }
                            }
                        }


                        if(cat.getId().equalsIgnoreCase("*")) {
                            if(ChannelManager.getChannelList().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                        } else {
                            if(cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                        }

                        adapter.notifyDataSetChanged();

                        chanList.setAdapter(adapter);

                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        chanList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {


                try{
                    // In fullscreen, a click that reaches the grid only leaves fullscreen and
                    // plays nothing.
                    if(isFullscreen){
                        exitFullscreen();

                        return;
                    }
                    if(onLongClick){
                        return;
                    }
                    Channel clickedChannel = currentChannels.get(position);
                    playingChannelIndex = position;

                    // Same-channel test: equal numbers with the playing name containing the
                    // clicked name, or names equal ignoring case. A match goes fullscreen if the
                    // stream is playing, or restarts the view otherwise, without retuning.
                    if (  (clickedChannel != null && playingChannel != null) &&
                            (
                                    (playingChannel.channelNumber()!=null && playingChannel.channelNumber().equalsIgnoreCase(clickedChannel.channelNumber())  &&playingChannel.channelName().toLowerCase().contains(clickedChannel.channelName().toLowerCase()))

                                            || playingChannel.channelName().equalsIgnoreCase(clickedChannel.channelName()))

                            ) {
                    if (videoView.isPlaying()) {
                        enterFullscreen();
                    } else {

                        videoView.start();
                    }
                    return;
                }



                Log.d("Bala", "ijkVideoView Starts ");
                    Channel ch = currentChannels.get(position);



                    // A censored channel asks for the PIN while authenticateAdult is set. Its
                    // index is remembered so onApplyPin can play it after a correct entry.
                    if(ch.isCensored() && authenticateAdult ) {
                        clickedChannelIndex = position;
                        new PinDialog(ChannelsNewActivity2.this, ChannelsNewActivity2.this).show();
                    } else {
                        playChannel(ch);
                    }


            }catch(Exception e){
                        e.printStackTrace();
                    }

            }
        });

        // Tapping the video toggles between the preview window and fullscreen.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullscreen){
                    enterFullscreen();
                }else{
                    exitFullscreen();
                }
            }
        });


        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                onLongClick = true;
                // The channel id, not its number, is what FavouriteDB stores and what is sent to
                // the server.
                Channel channel = currentChannels.get(position);
                selectedChannelName = channel.channelName();
                selectedChannelNumber = String.valueOf(channel.channelId());
                Log.d(TAG, "onItemLongClick: "+channel.channelId());
                AlertDialog Dialog = new AlertDialog.Builder(ChannelsNewActivity2.this ,R.style.AlertDialogTheme).create();

                // While favourites are shown, the dialog offers removal; otherwise it offers to
                // add the channel. Neither dialog can be cancelled, so one of its buttons always
                // clears onLongClick.
                if (favoriteClicked){
                    Dialog.setTitle("Remove Channel");
                    Dialog.setMessage("Do you want to remove channel "+selectedChannelName+" from Favorite?");
                    Dialog.setCancelable(false);
                    Dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Remove", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, int which)
                        {

                            fav.removeChannel(selectedChannelNumber);

                            // Joins the stored ids with commas and drops the trailing comma. For
                            // example, ids 12 and 40 give "12,40"; an empty store sends an empty
                            // string instead.
                            String chanids="";
                            for (String x:fav.allChannels()){
                                chanids = chanids+x+",";
                            }
                            if(chanids.isEmpty()){
                                new sendFavChannelsInfoTask().execute("");
                                // After the update is sent, the favourites are fetched again to
                                // refresh the grid, so the removed channel disappears from the
                                // view.
                                new getAllFavChannelsTask().execute();
                            }else
                            {
                                Log.d(TAG, "onClick: "+chanids.substring(0,chanids.length()-1));
                                new sendFavChannelsInfoTask().execute(chanids.substring(0,chanids.length()-1));

                                new getAllFavChannelsTask().execute();
                            }

                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity2.this);
                        }
                    });
                    Dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity2.this);
                        }
                    });
                    Dialog.show();
                }else {
                    Dialog.setTitle("Add Channel");
                    Dialog.setMessage("Do you want to add channel " + selectedChannelName + " to Favourite?");
                    Dialog.setCancelable(false);
                    Dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {

                            // An id already stored only raises a toast. Otherwise it is added and
                            // the whole list is sent; the list cannot be empty here, so trimming
                            // the last comma is always possible.
                            if (fav.allChannels().contains(selectedChannelNumber)) {

                                Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                            } else {
                                fav.addChannel(selectedChannelNumber);
                                String chanids = "";
                                for (String x : fav.allChannels()) {
                                    chanids = chanids + x + ",";
                                }
                                Log.d(TAG, "onClick: " + chanids.substring(0, chanids.length() - 1));
                                new sendFavChannelsInfoTask().execute(chanids.substring(0, chanids.length() - 1));

                            }
                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity2.this);
                        }
                    });
                    Dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {

                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity2.this);
                        }
                    });
                    Dialog.show();
                }
                return false;
            }
        });


        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                try{

                    // Shows the selected channel's number and name, and records it as
                    // selectedChannel for the menu key's archive action.
                    Channel item = currentChannels.get(i);
                    selectedChannelTv.setText(item.channelNumber() + ": "+item.channelName());
                    selectedChannel = item;
                    // Guide data younger than 5 minutes (300000 ms) is shown directly from the
                    // channel. Older or missing data is fetched on a new thread, which stores it
                    // on the channel.
                    if(item.epg != null && (System.currentTimeMillis()- item.epg.getCreated().getTime()<= 5 * 60 * 1000)) {
                        updateShortEPG(item.epg);
                    } else {
                        new Thread(new FetchShortEpgRunnable(ChannelsNewActivity2.this, "" + item.channelId(), item)).start();
                    }


                    try {
                        // selPos is the 1-based position and selVal spans five pages. For example,
                        // with 14 items per page selVal is 70, and selecting index 69 with 70
                        // loaded and 200 in total queues page (70/14, 70/14 + 1) = (5, 6).
                        selPos = i+1;
                        if(listItemsPosition !=1) {
                            selVal = currentCategory.getMaxPageItems() * 5;
                            selModResult = selPos % selVal;
                            Log.d(TAG, "onItemSelected: " + selModResult);
                            // load the next page once the selection reaches the end of the loaded channels
                            if ((currentChannels.size() < currentCategory.getTotalItems()) && selPos == currentChannels.size() && selModResult == 0) {
                                int start = selPos / currentCategory.getMaxPageItems();
                                downloadMovieList(currentCategory, start, start + 1);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });





        // The initial request has no category: its task fetches the categories, shows them, then
        // loads the first category's first page.
        downloadMovieList(null, 0, 1);

        destroying = false;



        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the navigation or status bar becomes visible, it is hidden again 2000
                // ms later.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)  {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // This code will be executed after 2 seconds on Main Thread.
                            Launcher.hideActionBar(ChannelsNewActivity2.this);
                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * True only when an active network exists and reports connected. With no active network it
     * returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Stretches the video over its parent, gives it focus so key presses reach onKeyDown in
     * fullscreen, and hides the coloured button bar.
     */
    void enterFullscreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        videoView.setFocusable(true);
        videoView.requestFocus();
        isFullscreen = true;
        coloredButtonLayout.setVisibility(View.INVISIBLE);
        // If the channel info is already showing, only its timeout is extended. Otherwise it is
        // shown and channelInfoTimer is started.
        if(channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            // Clearing the flag lets channelInfoTimer keep reposting until 5000 ms have passed.
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            channelInfo.setVisibility(View.VISIBLE);
        }



        Launcher.hideActionBar(this);
    }


    void exitFullscreen() {
        if(!goTofullScreenByKeyPad){
            try{
                // The grid selection moves back to the playing channel when its index is inside
                // the current list, so focus returns to where zapping ended.
                if(playingChannelIndex<currentChannels.size()) {
                    chanList.setSelection(playingChannelIndex);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        goTofullScreenByKeyPad  = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
        // The preview size and position are given in dp and converted with the density. For
        // example, at density 1.5 the window is 420 by 232 pixels (155 × 1.5 = 232.5 is truncated)
        // with margins of 1425 and 180.
        params.width = (int)(280 * dm.density);
        params.height = (int)(155 * dm.density);
        params.leftMargin = (int)(950 * dm.density);
        params.topMargin = (int)(120 * dm.density);
        channelInfo.setVisibility(View.GONE);
        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);
        isFullscreen = false;
        // Focus returns to the grid, since the video has just been made unfocusable.
        chanList.requestFocus();
        coloredButtonLayout.setVisibility(View.VISIBLE);

        Launcher.hideActionBar(this);
    }


    @SuppressWarnings("deprecation")
    void playChannel(final Channel ch) {
        // A null channel starts nothing; only playInFullscreen is reset at the end.
        if(ch == null) {

        } else {
            // Any pending replay is cancelled and the error flag cleared, so the new stream gets a
            // fresh watchdog.
            reconnectHandler.removeCallbacks(replayRunnable);

            isErrorOccured = false;

            String url = ch.streamUrl();
            // Only the part after the first space is kept, when a space exists after position 0.
            // For example, "a b" becomes "b".
            int idx = url.indexOf(" ");
            if(idx>0){
                url = url.substring(idx+1);
            }

            // Channels with temporary links are resolved on a background thread that ends in
            // asyncTune. This call returns before touching playingChannel or playInFullscreen,
            // which asyncTune sets and resets.
            if(ch.useTmpLink()) {
                Log.d("Bala","Use temp link ");
                new Thread(new AsyncTuneRunnable(this, url, ch)).start();
                return;
            } else {
                if(videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            }

            // Both playback paths send the same set-top-box style User-Agent and X-User-Agent
            // headers with the stream request.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent",
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();

            Log.d("Bala","ijkVideoView Actually Starts ");

            // playingChannel is set only after the start. replayRunnable, the refresh timer and
            // the same-channel click test all read it.
            playingChannel = ch;
            currentChannelText.setText(ch.channelNumber() + ": "+ch.channelName());
            channelFullText.setText(ch.channelName());

            try {
                // An empty logo URL shows the bundled placeholder; a failed download falls back to
                // the same image.
                if (ch.logoUrl().isEmpty()) {
                    Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
                } else {
                    Picasso.with(this).
                            load(ch.logoUrl())
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2)
                            .into(channelFullLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            channelFullNumber.setText(ch.channelNumber());

            if(playInFullscreen) {
                enterFullscreen();
            }
            Log.d("Bala","at the end of play channel ");
            // Same five-minute guide cache as selection. A fresh guide updates the list and the
            // fullscreen program text at once.
            if(ch.epg != null && (System.currentTimeMillis()- ch.epg.getCreated().getTime()<= 5 * 60 * 1000)) {
                updateShortEPG(ch.epg);
            } else {
                new Thread(new FetchShortEpgRunnable(ChannelsNewActivity2.this, "" + ch.channelId(), ch)).start();
            }
        }
        playInFullscreen = false;
    }


    /**
     * Moves one position forward in currentChannels and plays that channel. At the end of the list
     * it replays the current channel instead.
     */
    void playNextChannel() {
        try {
            if (favoriteClicked) {

                if ((playingChannelIndex + 1) < currentChannels.size()) {
                    playingChannelIndex = playingChannelIndex + 1;
                    videoView.stopPlayback();
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            }
            else {

                if ((playingChannelIndex + 1) < currentChannels.size()) {
                    playingChannelIndex = playingChannelIndex + 1;
                    Log.d(TAG, "playNextChannel: " + playingChannelIndex+" "+currentCategory.getMaxPageItems());

                    Log.d(TAG, "playNextChannel: " + currentCategory.getTitle() + " " + currentChannels.size() + " " + currentCategory.getTotalItems());
                    // When the new index is the last loaded channel and the category has more, the
                    // next page is queued. For example, with 14 items per page and 28 loaded,
                    // index 27 gives start 28/14 = 2 and queues page (2, 3).
                    if ((currentChannels.size() < currentCategory.getTotalItems()) && playingChannelIndex + 1 == currentChannels.size()) {
                        int i = (playingChannelIndex + 1);
                        int start;
                        Log.d(TAG, "playNextChannel: load data..... " + i + " " + currentCategory.getMaxPageItems());
                        start = i / currentCategory.getMaxPageItems();
                        downloadMovieList(currentCategory, start, start + 1);
                    }
                    videoView.stopPlayback();
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            }
            // In fullscreen, zapping shows the channel info again or extends its timeout.
            if(isFullscreen) {
                if(channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one position back and plays that channel. At index 0, or -1 before any grid start, it
     * replays the current channel. No paging is needed, because earlier pages are already loaded.
     */
    void playPrevChannel() {
        try {
            if (favoriteClicked) {

                if ((playingChannelIndex - 1) >= 0) {
                    playingChannelIndex = playingChannelIndex - 1;
                    videoView.stopPlayback();
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            }else {

                if ((playingChannelIndex - 1) >= 0) {
                    playingChannelIndex = playingChannelIndex - 1;
                    videoView.stopPlayback();
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            }
            if(isFullscreen) {
                if(channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the short guide list and returns the first program's name as the current program.
     * It returns null when there are no programs, and an empty string when anything throws, such
     * as a time with no space.
     */
    String updateShortEPG(ChannelEPG epg) {
        try {
            Vector<ChannelEPG.Program> progs = epg.getPrograms();
            int i = 0;
            String curProgram = null;
            epgAdapter.clear();

            for (ChannelEPG.Program program : progs) {
                // Each line shows the second space-separated token of the time, then the name. For
                // example, time "x 20:00" with name "News" gives "20:00 - News".
                String[] time = program.time.split(" ");
                epgAdapter.add(time[1] + " - " + program.name);
                if(i++ == 0) {
                    curProgram = program.name;
                }
            }
            epgAdapter.notifyDataSetChanged();
            shortEPG.invalidate();

            // The full-screen info shows the playing channel's program only.
            if (playingChannel != null && epg == playingChannel.epg) {
                if(channelFullProgram != null && curProgram != null) {
                    channelFullProgram.setText(curProgram);
                } else {
                    channelFullProgram.setText("");
                }
            }

            return curProgram;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns the snapped width stored by the last onCreate, or 0 before any onCreate.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    /**
     * Request 100 reloads the categories if none are held. Request 7, the archive listings opened
     * from the menu key, restarts the channel that was stopped before they opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if(requestCode == 100) {
            if(ChannelManager.getCategories().isEmpty()) {
                downloadMovieList(null, 0, 1);
            }
        }else if(requestCode==7){
            playChannel(playingChannel);

        }
    }


    /**
     * Sets the shared connecting flag and always resets the read flag, so a reader sees each new
     * connecting state as unread.
     */
    public void setConnecting(boolean b) {
        isConnecting = b;
        isConnectRead = false;
    }

    static boolean isConnecting;
    static boolean isConnectRead;



    boolean dismissChannelInfoLayout = false;
    /**
     * Polls once a second. After 5000 ms without a refresh of lastShowing it hides the channel
     * info and sets dismissChannelInfoLayout, which stops further reposts.
     */
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null)
                        channelInfo.setVisibility(View.GONE);
                } else if (!dismissChannelInfoLayout){
                    new Handler().postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * True means a censored channel asks for the PIN. A correct PIN clears it until the next
     * category click or onCreate.
     */
    boolean authenticateAdult = true;

    /**
     * Row last clicked in the category list, where 1 is favourites. The selection paging in
     * onItemSelected runs only for other rows.
     */
    int listItemsPosition = 0;
    /**
     * Scratch values for the paging test in onItemSelected: five pages' worth, the 1-based
     * position, and the remainder.
     */
    int selVal;
    int selPos;
    int selModResult;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
            playNextChannel();
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
            playPrevChannel();
        } else if((keyCode ==KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // left and right keep their default handling
        } else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // In fullscreen, Back leaves fullscreen and is consumed. Otherwise Back, and Home in
            // every case, fall through to the default handling.
            if(isFullscreen) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    exitFullscreen();
                    return true;
                }
            }
        } else if(keyCode == KeyEvent.KEYCODE_MENU ) {

            // In fullscreen, Menu leaves fullscreen. Menu presses are consumed in both cases.
            if(isFullscreen) {
                exitFullscreen();

            } else {
                // one press enters fullscreen, two presses open the archive listings
                menuPressCount++;
                // Every press posts its own 500 ms check. The first check to run acts on the count
                // and resets it to 0, so later checks do nothing, and three or more quick presses
                // do nothing at all.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(menuPressCount == 1) {
                            if (!isFullscreen)
                                enterFullscreen();
                        }  else if(menuPressCount == 2 && selectedChannel != null){
                            try {
                                Toast.makeText(ChannelsNewActivity2.this, ""+selectedChannel.channelName(), Toast.LENGTH_SHORT).show();
                                // A channel whose archive flag is "1" stops playback and opens the
                                // listings with request code 7. onActivityResult then replays
                                // playingChannel when they close.
                                if(selectedChannel.getArchive().equals("1")) {
                                    videoView.stopPlayback();
                                    Intent epgintent = new Intent(ChannelsNewActivity2.this, EpgListingsActivity.class);
                                    epgintent.putExtra("chid", selectedChannel.channelId());
                                    epgintent.putExtra("duration", selectedChannel.getArchiveDuration());
                                    startActivityForResult(epgintent, 7);
                                }else{
                                    Toast.makeText(ChannelsNewActivity2.this, "No Data Available...", Toast.LENGTH_SHORT).show();

                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        menuPressCount = 0;
                    }
                }, 500);

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every second, refetches the playing channel's guide once it is older than 5 minutes. A
     * channel with no guide yet is left to the fetches started by playChannel and selection.
     */
    Runnable epgRefreshTimer = new Runnable() {
        @Override
        public void run() {
            if(playingChannel != null) {
                if(playingChannel.epg != null) {
                    if(System.currentTimeMillis()- playingChannel.epg.getCreated().getTime()>5 * 60 * 1000) {
                        new Thread(new FetchShortEpgRunnable(ChannelsNewActivity2.this, "" + playingChannel.channelId(), playingChannel)).start();
                    }
                }
            }

            if(!destroying) {
                new Handler().postDelayed(epgRefreshTimer, 1000);
            }
        }
    };

    String searchedMovie = null;
    String abcMovie =null;
    Category movieSearchList = new Category();





    /**
     * Queues a page range for a category, or a null category for the initial load, unless an equal
     * item is already queued, then tries to start the queue head. For example, two getView calls
     * for the same page queue it only once.
     */
    public void downloadMovieList(Category cat, int start, int end) {

        DownloadItem dlItem = new DownloadItem(cat, start, end);
        boolean found =false;
        for (DownloadItem item : downloads) {
            if (item.equals(dlItem)) {
                found = true;
                Log.d("downloads","found same download item "+start+" "+end);
                break;
            }
        }

        if (!found) {
            downloads.add(dlItem);
        }
        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Starts a task for the queue head only when nothing is running. The head stays in the list
     * until onMovieListDownloaded removes it.
     */
    void dequeueDownload() {

        if (downloads.isEmpty() || gettingMovieList) {
            return;
        }
        DownloadItem dlItem = downloads.get(0);
        gettingMovieList = true;
        // The previous task only gets its canceled flag set, which ends its retry loop. It is not
        // interrupted.
        if(currentDownloadTask != null) {
            currentDownloadTask.Cancel();
        }
        Log.d(TAG, "dequeueDownload: ");
        currentDownloadTask = new DownloadMovieList(this, dlItem.cat, dlItem.start, dlItem.end);
        currentDownloadTask.execute();
    }

    @Override
    public void onDestroy() {
        // Setting destroying first stops the guide timer and keeps a finishing download from
        // touching the views.
        destroying = true;
        if(currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;
        if(currentDownloadThread != null && currentDownloadThread.isAlive()) {
            currentDownloadThread.stop();
        }
        currentDownloadThread = null;
        // a replay still queued would start the stream again after the screen is gone
        reconnectHandler.removeCallbacks(replayRunnable);

        // Playback is stopped only if the view still reports playing; onPause normally stopped it
        // already.
        if(videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }



    /**
     * One queued page request. Two items match when both categories are null, whatever their
     * ranges, or when the ids match ignoring case and start and end are equal.
     */
    class DownloadItem {
        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }
        public Category cat;
        public int start;
        public int end;


        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem d = (DownloadItem) o;
                if (d.cat == null && cat == null) {
                    return true;
                }

                if (d.cat == null || cat == null) {
                    return false;
                }
                if (d.cat.getId().equalsIgnoreCase(cat.getId()) && d.start == start && d.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Background page loader. It renews the session token when needed, then fetches either the
     * category list plus the first category's first page, or one page of a given category.
     * onPostExecute always hands control back to onMovieListDownloaded.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {

        boolean canceled;
        ChannelsNewActivity2 context;
        int start;
        int end;
        Category cat;

        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(ChannelsNewActivity2 context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... params) {
            context.gettingMovieList = true;
            Log.d(TAG, "doInBackground: called");
            boolean retry = false;
            int profileStatus;
            boolean loginSts;
            String auth;
            int count=0;
            do {
                // A new token is requested when none is held or after a 403. Profile status 0
                // means ready.
                if(StalkerThread.getAuth() == null || retry) {
                    auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    // Status 2 with stored credentials logs in and asks for the profile again. A
                    // failed login, a nonzero second status, or any other nonzero status ends the
                    // task early, and onPostExecute still runs.
                    if(profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        loginSts = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if(!loginSts) {
                            return null;
                        }
                        profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if(profileStatus != 0) {
                            return null;
                        }
                    } else if (profileStatus != 0) {
                        return null;
                    }
                }
                if(cat == null) {
                    Vector<Category> genres = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // A 403 on the category request sets retry, which also forces a new token.
                    // count reaches 3 on the third 403, so at most three attempts are made.
                    if(StalkerProtocol.getLastError() == 403 && ++count < 3) {
                        retry = true;
                    } else {
                        retry = false;
                    }
                    if(!genres.isEmpty()) {
                        ChannelManager.updateCategories(genres, ChannelsNewActivity2.this);
                        // publishProgress runs onMoviesListUpdate on the UI thread, so the
                        // category list appears before the first page arrives.
                        publishProgress(params);
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), genres.get(0), start, end);
                        addDownloadedPage(genres.get(0), channels);
                        Log.d(TAG, "doInBackground: if " + currentChannels.size());
                        ChannelManager.updateChannelList(channels);
                        return null;
                    }
                } else {
                    // retry is never set on this path, so a single page request is made per task.
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    addDownloadedPage(cat, channels);
                    Log.d(TAG, "doInBackground: else " + currentChannels.size() + " " + cat.getTitle());
                    // A page of the category titled "ALL" also goes into the global channel list,
                    // which the "*" category reads.
                    if(cat.getTitle().equalsIgnoreCase("ALL")) {
                        ChannelManager.updateChannelList(channels);
                    }
                }
            } while(retry && !canceled);
            return null;
        }

        @Override
        protected final void onProgressUpdate(String... values) {
            // Runs on the UI thread after the categories are stored.
            onMoviesListUpdate(cat);
        }

        @Override
        protected final void onPostExecute(String result) {
            // Runs on the UI thread once the task ends, including the early returns.
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * A downloaded page joins currentChannels on the UI thread, and only while the grid shows the
     * page's category (or nothing yet): the user may have switched category or opened the
     * favourites meanwhile.
     */
    void addDownloadedPage(final Category pageCat, final Vector<Channel> page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The test runs when the posted runnable executes, so it checks the category
                // current at that moment, not when the page was requested.
                if (!favoriteClicked && (currentCategory == null || currentCategory == pageCat)) {
                    currentChannels.addAll(page);
                }
            }
        });
    }

    AlertDialog errorDialog = null;
    AlertDialog downDialog;
    /**
     * Shows or refreshes the grid after a task ends, advances the download queue, and reports the
     * last protocol error in a dialog. It does nothing once destroying is set.
     */
    public void onMovieListDownloaded(final Category cat) {
        if (destroying) {
            return;
        }
        try {
            Log.d(TAG,"onMovieListDownloaded:");
            if(adapter == null) {
                Log.d(TAG,"onMovieListDownloaded: if");
                Category currentCat = cat;

                // Without a category from the task (the initial load), the first category is
                // shown.
                if(currentCat == null && !ChannelManager.getCategories().isEmpty()) {
                    currentCat = ChannelManager.getCategories().get(0);
                }
                if(currentCat != null) {
                    Log.d(TAG,"onMovieListDownloaded: comes in else "+currentCat.getChannels().size());
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(currentCat);
                    chanList.setAdapter(adapter);
                }
            } else {
                Log.d(TAG,"onMovieListDownloaded: else");
                adapter.notifyDataSetChanged();
                // Below KitKat the adapter is set again, and the selection is restored from the
                // last position asked for by getItemId.
                if(VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                    int sel = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(sel);
                } else {
                    chanList.invalidate();
                }
            }
            // Only here does the queue head leave and the next request start, so each task that
            // reports back keeps the queue moving.
            downloads.remove(0);
            gettingMovieList = false;
            dequeueDownload();

            // Any nonzero protocol error shows at most one dialog at a time.
            // Constants.stalkerProtocolStatus 1 selects the expired-account text, otherwise the
            // connection text, and dismissing either dialog closes this screen.
            if(StalkerProtocol.getLastError() != 0) {
                if(errorDialog == null || !errorDialog.isShowing()) {
                    if (Constants.stalkerProtocolStatus==1) {
                        errorDialog = new AlertDialog.Builder(this).create();
                        errorDialog.setTitle("Account Expired");
                        errorDialog.setMessage("Please contact your provider." + "\nOR \nExit dialog and go to servers option. and connect to your server again.");
                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                    }
                                });
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });



                    } else {
                        errorDialog = new AlertDialog.Builder(this).create();
                        errorDialog.setTitle("Error ");
                        errorDialog.setMessage("Please make sure that your device is properly connected to Internet." + "\nOR \nExit dialog and go to servers option. and connect to your server again.");
                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                    }
                                });
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }


                    try {
                        errorDialog.show();
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call fills the category list, focuses it and selects its first row. Later calls
     * create the grid adapter for the given or first category, or refresh it while a download is
     * still marked as running.
     */
    public void onMoviesListUpdate(Category cat) {
        if(catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if ");
            catsList.setAdapter(new ChannelCustomArrayAdapter2(ChannelsNewActivity2.this, ChannelManager.getCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            catsList.requestFocus();
            catsList.setSelection(0);
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if(cat == null) {
                Log.d(TAG, "onMoviesListUpdate: cat is null");
                cat = ChannelManager.getCategories().get(0);
            }
            if(adapter == null) {
                if(cat != null) {
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                    chanList.invalidate();
                }
            } else {
                if(adapter != null) {
                    if(gettingMovieList) {
                        adapter.notifyDataSetChanged();
                        if(VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                            int sel = adapter.getLastId();
                            chanList.setAdapter(adapter);
                            chanList.setSelection(sel);
                        } else {
                            chanList.invalidate();
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Playback stops whenever the screen leaves the foreground. The archive path restarts
            // it through onActivityResult.
            if (videoView != null)
                videoView.stopPlayback();
        } catch (Exception e) {
            Log.d("Bala", "Exception of ChannelList bsmart");
        }
        Log.d("Bala", "onPause of ChannelList bsmart");
    }


    /**
     * Fetches the short guide on its own thread. A null result leaves everything unchanged;
     * otherwise the guide is stored on the channel and shown on the UI thread.
     */
    class FetchShortEpgRunnable implements Runnable {

        ChannelsNewActivity2 context;
        ChannelEPG epg;
        String channelId;
        Channel ch;

        public FetchShortEpgRunnable(ChannelsNewActivity2 context, String channelId, Channel ch) {
            this.context = context;
            this.channelId = channelId;
            this.ch = ch;
        }


        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), channelId);
            if(epg == null) {
                return;
            }
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String curProgram = updateShortEPG(epg);
                    // The fullscreen program text changes only for the channel that is playing, so
                    // a guide fetched for a merely selected channel does not relabel it.
                    if(ch == playingChannel && curProgram != null) {
                        channelFullProgram.setText(curProgram);
                    }
                }
            });
        }
    }


    int lastIdx;

    /**
     * Count of Menu presses within the current 500 ms window; onKeyDown resets it after acting.
     */
    int menuPressCount = 0;

    Category lastCat;

    /**
     * Lets other classes check whether a queued download is still running.
     */
    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * AsyncTask version of the temporary-link lookup. It uses the same login steps as
     * DownloadMovieList, and a 403 allows one more try (count < 2). Any failure returns the empty
     * string, and onPostExecute passes streamUrl to asyncTune, which checks the last protocol
     * error.
     */
    class AsyncTune extends AsyncTask<String, String, String> {

        ChannelsNewActivity2 context;
        String cmd;
        Channel ch;
        String streamUrl;

        public AsyncTune(ChannelsNewActivity2 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        protected String doInBackground(String... params) {
            streamUrl = "";
            boolean retry = false;
            int profileStatus;
            boolean loginSts;
            String auth;
            int count=0;
            do {
                if(StalkerThread.getAuth() == null || retry) {
                    auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if(profileStatus == 2) {
                        if(!StalkerThread.getActiveServer().isCredetialUsed()) {
                            return streamUrl;
                        }
                        loginSts = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if(loginSts) {
                            profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if(profileStatus != 0) {
                                return streamUrl;
                            }
                        } else {
                            return streamUrl;
                        }
                    } else if (profileStatus != 0) {
                        return streamUrl;
                    }
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                retry = false;
                if(StalkerProtocol.getLastError() == 403) {
                    count++;
                    if(count < 2) {
                        retry = true;
                    }
                }
            } while(retry);
            return streamUrl;
        }



        @Override
        protected final void onPostExecute(final String response) {
            context.asyncTune(ch, streamUrl);
        }
    }



    /**
     * Runs on the UI thread. It stops current playback, then either reports the last protocol
     * error in a dialog or starts the resolved URL and updates the on-screen channel details.
     */
    public void asyncTune(Channel ch, String url) {

        if(videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // A failed lookup leaves playingChannel unchanged and clears playInFullscreen, so a later
        // successful start does not jump to fullscreen.
        if(StalkerProtocol.getLastError()!= 0) {
            AlertDialog Dialog = new AlertDialog.Builder(this).create();
            Dialog.setTitle("Error");
            Dialog.setMessage("Cannot Play at this time. please try later.");
            Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Launcher.hideActionBar(ChannelsNewActivity2.this);
                }
            });
            try {
                Dialog.show();
            } catch (Exception e) {
            }
            playInFullscreen = false;
            return;
        }


        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();


        playingChannel = ch;
        currentChannelText.setText(ch.channelNumber() + ": "+ch.channelName());
        channelFullText.setText(ch.channelName());

        try {
            if (ch.logoUrl().isEmpty()) {
                Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
            } else {
                Picasso.with(this).
                        load(ch.logoUrl())
                        .placeholder(R.drawable.placefinal2)
                        .error(R.drawable.placefinal2)
                        .into(channelFullLogo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        channelFullNumber.setText(ch.channelNumber());
        // Only channels started through this path are recorded as last played in ServerDatabase.
        ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());
        if(playInFullscreen) {
            enterFullscreen();
        }
        playInFullscreen = false;
    }

    public static ChannelsNewActivity2 getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * A PIN that matches the parent password, ignoring case, plays the channel at
     * clickedChannelIndex and stops further PIN prompts. A wrong PIN does nothing.
     */
    @Override
    public void onApplyPin(String pin) {
        try {
            if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {
                Channel ch = currentChannels.get(clickedChannelIndex);
                authenticateAdult = false;
                playChannel(ch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelPin() {
    }



    /**
     * Thread-based twin of AsyncTune. Failures break out of the loop instead of returning, so
     * asyncTune is always posted to the UI thread, possibly with an empty URL.
     */
    class AsyncTuneRunnable implements Runnable {

        ChannelsNewActivity2 context;
        String cmd;
        Channel ch;
        String streamUrl;

        public AsyncTuneRunnable(ChannelsNewActivity2 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }


        @Override
        public void run() {
            streamUrl = "";
            boolean retry = false;
            int profileStatus;
            boolean loginSts;
            String auth;
            int count=0;
            do {
                if(StalkerThread.getAuth() == null || retry) {
                    auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if(profileStatus == 2) {
                        if(!StalkerThread.getActiveServer().isCredetialUsed()) {
                            break;
                        }
                        loginSts = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if(loginSts) {
                            profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if(profileStatus != 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else if (profileStatus != 0) {
                        break;
                    }
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                retry = false;
                if(StalkerProtocol.getLastError() == 403) {
                    count++;
                    if(count < 2) {
                        retry = true;
                    }
                }
            } while(retry);
            // Views are touched only from the UI thread, so the result is posted there.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }


    /**
     * Grid adapter over one category. getCount reports the category's total, so rows exist for
     * channels not yet loaded. Binding or asking for such a row queues the page that contains it;
     * for example, with 14 items per page, position 30 queues page (2, 3).
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        Category cat;
        int lastId = -1;
        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also sets the activity's currentCategory, which addDownloadedPage and the paging checks
         * compare against.
         */
        public void setCategory(Category cat) {
            this.cat = cat;
            currentCategory = cat;
        }

        public Category getCategory() {
            return cat;
        }
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        @Override
        public Object getItem(int i) {
            // Negative positions give null. An unloaded position queues its page and also gives
            // null.
            if(i<0) {
                return null;
            }

            if(cat.getId().equalsIgnoreCase("*")) {
                if(i>=ChannelManager.getChannelList().size() && i<cat.getTotalItems()) {
                    int start = i/cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if "+start);
                    downloadMovieList(cat, start, start + 1);
                    return null;
                }
                return ChannelManager.getChannelList().get(i);
            } else {
                if(i>=cat.getChannels().size() && i<cat.getTotalItems()) {
                    int start = i/cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if "+start);
                    downloadMovieList(cat, start, start + 1);
                    return null;
                }
                return cat.getChannels().get(i);
            }
        }

        @Override
        public long getItemId(int position) {
            // Records the position for the pre-KitKat selection restore. On those versions it also
            // calls getItem, so asking for an id can queue a page.
            lastId = position;
            if(VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                getItem(lastId);
            }
            return position;
        }

        public int getLastId() {
            return lastId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one and inflates a new row only otherwise.
            View view = convertView;
            if (view == null)
                view = inflater.inflate(R.layout.text_item4, parent,
                        false);
            ImageView iv = view.findViewById(R.id.chan_logo);
            ImageView tv = view.findViewById(R.id.timeshift_clock);
            if(cat.getId().equalsIgnoreCase("*")) {
                if(position >= ChannelManager.getChannelList().size() && position<cat.getTotalItems()) {
                    int start = position/cat.getMaxPageItems();

                    Log.d(TAG, "getView: if "+position+" "+cat.getMaxPageItems());
                    downloadMovieList(cat, start, start + 1);
                } else {
                    Channel itm=ChannelManager.getChannelList().get(position);

                    // Any archive value other than "0" shows the timeshift icon. Otherwise a
                    // transparent image clears the icon a recycled row might still show.
                    if (!itm.getArchive().equals("0")){
                        tv.setImageResource(R.drawable.timeshiftlogo);
                    }
                    else{
                        tv.setImageResource(R.drawable.transparentsmall);
                    }

                    try {
                        if (itm.logoUrl().isEmpty()) {
                            Picasso.with(ChannelsNewActivity2.this).
                                    load(R.drawable.placefinal2)
                                    .into(iv);
                        } else {
                            // Remote logos are scaled to 100 by 75 pixels, with the bundled
                            // placeholder shown while they load.
                            Picasso.with(ChannelsNewActivity2.this).
                                    load(itm.logoUrl())
                                    .resize(100, 75)
                                    .placeholder(R.drawable.placefinal2)
                                    .into(iv);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {

                // Same paging rule as the "*" branch, but counted against the category's own
                // loaded channels.
                if(position >= cat.getChannels().size() && position<cat.getTotalItems()) {
                    int start = position/cat.getMaxPageItems();
                    Log.d(TAG, "getView: else "+start);
                    downloadMovieList(cat, start, start + 1);
                } else{
                    Channel itm=cat.getChannels().get(position);

                    if (!itm.getArchive().equals("0")){
                        tv.setImageResource(R.drawable.timeshiftlogo);
                    }
                    else{
                        tv.setImageResource(R.drawable.transparentsmall);
                    }

                    try {
                        if (itm.logoUrl().isEmpty()) {
                            Picasso.with(ChannelsNewActivity2.this).
                                    load(R.drawable.placefinal2)
                                    .into(iv);
                        } else {
                            Picasso.with(ChannelsNewActivity2.this).
                                    load(itm.logoUrl())
                                    .resize(100, 75)
                                    .placeholder(R.drawable.placefinal2)
                                    .into(iv);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return view;
        }


    }


    /**
     * Root layout whose background is set by the Glide load in onCreate.
     */
    RelativeLayout mainBack;

}
