/*
 * Plays live TV channels full screen in an IjkVideoView. The channel comes from the launching
 * Intent, the Up and Down keys step through the active category, and the OK key opens a channel
 * list dialog in which Left and Right switch categories. Channel lists are paged: the list adapter
 * reports each category's total item count, and any row not yet loaded queues a page request
 * through downloadMovieList. That queue is drained one DownloadMovieList task at a time, and each
 * task ends in onMovieListDownloaded, which starts the next. Channels that need temporary links
 * are resolved on a worker thread and played through asyncTune, while self-rescheduling Runnables
 * hide the info panel, the time-shift panel, the clock and the list dialog after a quiet period.
 */
package com.talralix.xtreamclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talralix.xtreamclient.Databases.ServerDatabase;
import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.Models.ChannelEPG;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Player state lives on the UI thread, but the background workers below also write to it:
 * DownloadMovieList sets gettingMovieList and FetchShortEpgRunnable stores a channel's epg. Each
 * of them posts its view updates back through runOnUiThread or onPostExecute.
 */
public class MainChannelsPlayer extends Activity {
    /**
     * playingChannelIndex holds -1 only until onCreate copies the Intent's currentChannelIndex
     * into it.
     */
    public MainChannelsPlayer() {
        currentChannels = new Vector<Channel>();
        playingChannelIndex = -1;
        clickedChannelIndex = 0;
        selectedChannelName = "";
    }
    /**
     * Info panel with the logo, name, number, current program and guide; it slides in with
     * bottom_up and channelInfoTimer slides it out with bottom_down.
     */
    View channelInfo;
    /**
     * Created lazily by whichever path first needs it. Its setCategory also writes
     * currentCategory, so the adapter's category and the activity's category move together.
     */
    MovieAdapter adapter;
    final String TAG = "MainChannelsPlayer";
    /**
     * Title of the category that playback navigation uses, where "ALL" means the full channel
     * list. An adult title here stops the OK key from opening the list dialog.
     */
    String currentActiveCategory;
    IjkVideoView videoView;
    int videoWidth, videoHeight;
    boolean sizeKnown;
    /**
     * In seconds: timeShiftLeftRightTimer multiplies it by 1000 to get the seek target in
     * milliseconds.
     */
    int actualMediaLength;
    TextView channelFullText, channelFullProgram, channelFullNumber, channelFullEPG, numberView;
    ImageView channelFullLogo;
    /**
     * Index space for playingChannelIndex and for click positions in the list dialog. It is
     * cleared and rebuilt on every category change, and addDownloadedPage appends downloaded pages
     * to it.
     */
    Vector<Channel> currentChannels;
    Channel playingChannel;
    Channel selectedChannel;
    /**
     * playingChannelIndex is a position in currentChannels, so it is only meaningful while
     * currentChannels holds the category that was active when it was set.
     */
    int playingChannelIndex, clickedChannelIndex;
    static boolean isConnectRead;
    static boolean isConnecting;
    String selectedChannelName;
    ListView chanList;
    /**
     * Only one page task runs at a time. dequeueDownload sets the previous task's cancel flag
     * before replacing it, and onDestroy cancels it through AsyncTask.cancel.
     */
    DownloadMovieList currentDownloadTask;
    int currentChannelIndex;
    Thread currentDownloadThread;
    /**
     * True while a page task is in flight. dequeueDownload starts nothing new until
     * onMovieListDownloaded clears it.
     */
    boolean gettingMovieList;
    /**
     * All replays are posted through this one handler, so a single removeCallbacks call drops
     * every pending replayRunnable, whichever path posted it.
     */
    Handler reconnectHandler = new Handler();
    /**
     * Replays whatever playingChannel holds when it runs, not the channel that was playing when it
     * was posted.
     */
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };
    /**
     * listItemPostion and listItemRowId come from the Intent and are reused whenever the dialog
     * closes without a click. selectedCategoryIndexIs is the category index the dialog shows, with
     * 0 meaning ALL.
     */
    int listItemPostion, selectedCategoryIndexIs;
    long listItemRowId;
    String epgText = "";
    /**
     * Static, so getScreenWidth and getScreenHeight can answer without an instance. onCreate snaps
     * them to 720 or 1080 and to 1280 or 1920 when they fall close to those values.
     */
    static int displayHeight, displayWidth;
    private boolean goTofullScreenByKeyPad = false;
    Category lastCat;
    int lastIdx;
    /**
     * Set by a row click inside the dialog. If it is still false when the dialog closes, the list
     * is put back to currentActiveCategory so browsing does not change what Up and Down step
     * through.
     */
    boolean channelListDilaogChannelClicked = false;
    Dialog channelListDialog;
    /**
     * Category title the dialog shows while Left and Right browse. It differs from
     * currentActiveCategory until a channel in the browsed category is clicked.
     */
    String channelsCategoryIs;
    TextView categoryListNameIs, selectedChannelEpgTV;
    boolean playInFullscreen;
    /**
     * Set by the error listener so that a completion event following the error does not queue a
     * second, faster replay. playChannel and playTimeShiftChannel clear it.
     */
    boolean isErrorOccured;
    ImageView clockImage;

    Category currentCategory;
    ArrayList<Integer> counterListUp = new ArrayList<Integer>();
    /**
     * Once one of these flags is set, its timer stops re-posting itself. The blocks that show the
     * info panel clear dismissChannelInfoLayout before posting channelInfoTimer again.
     */
    boolean dismissTimeShiftInfoLayout = false;
    boolean dismissChannelInfoLayout = false;
    AlertDialog downDialog;
    /**
     * Checks once a second and hides the time-shift panel once more than 5000 ms have passed since
     * lastTimeShiftShowing. For example, with the panel shown at 0 s, the checks near 1 s to 5 s
     * re-post, and the first check after 5 s hides it.
     */
    Runnable timeShiftInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastTimeShiftShowing > 5000) {
                    dismissTimeShiftInfoLayout = true;
                    timeShiftLayout.setVisibility(View.GONE);
                } else {
                    // new Handler() binds to the calling thread's looper. The timer runs on the
                    // main thread, so each re-post stays there.
                    if (!dismissTimeShiftInfoLayout)
                        new Handler().postDelayed(timeShiftInfoTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Same polling scheme for the info panel. Any code that refreshes lastShowing pushes the hide
     * back, up to five seconds past that refresh, and the slide-down animation starts before the
     * view is set to GONE.
     */
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null) {
                        Animation bottomDown = AnimationUtils.loadAnimation(MainChannelsPlayer.this, R.anim.bottom_down);
                        channelInfo.startAnimation(bottomDown);
                        channelInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (!dismissChannelInfoLayout)
                        new Handler().postDelayed(channelInfoTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Uptime timestamps, from SystemClock.uptimeMillis, of the last activity for the info panel,
     * the list dialog and the time-shift panel, so changes to the wall clock do not move the
     * timers.
     */
    long lastShowing;
    long saveLastShowing;
    long lastTimeShiftShowing;
    static MainChannelsPlayer currentInstance;
    String searchedMovie = null, abcMovie = null;
    Calendar calendarTs;
    LinearLayout timeShiftLayout;
    Category movieSearchList = new Category();
    TextView tsCurrentTime, tsMainChannelName, tsMainDate, tsMainTime;
    boolean stopDialogTimer = false;
    // Closes the channel list dialog after a few seconds without interaction
    Runnable dialogTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // The dialog stays up for six seconds of inactivity, one more than the info panel.
                // Row clicks, highlight changes and Left or Right presses refresh saveLastShowing.
                if (SystemClock.uptimeMillis() - saveLastShowing > 6000) {
                    stopDialogTimer = true;
                    if (channelListDialog != null && channelListDialog.isShowing()) {
                        channelListDialog.dismiss();
                        // Closing without a click restores the playing category, so the list and
                        // currentChannels again match what Up and Down navigate.
                        if (!channelListDilaogChannelClicked) {
                            selectedCategoryIndexIs = ChannelManager.getCategoryIndexFromCategoryName.get(currentActiveCategory);
                            getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Launcher.hideActionBar(MainChannelsPlayer.this);
                    }
                } else {
                    if (!stopDialogTimer)
                        new Handler().postDelayed(dialogTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean isTimeShiftOn = false;
    private long nextChannelLastClickTime = 0;
    boolean catsListEmpty = true;
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    AlertDialog errorDialog = null;
    static FavouriteDB fav;

    /**
     * Builds the window, the reusable list dialog and the player listeners, then reads the
     * launching Intent and tunes the channel it names. The Intent must carry currentChannelIndex,
     * listItemRowId, listItemPosition and a non-null currentChannelObj, which is dereferenced
     * before playChannel runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.channels_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Launcher.hideActionBar(MainChannelsPlayer.this);
        }
        counterListUp.clear();
        counterListUp.add(10);
        counterListUp.add(30);
        counterListUp.add(60);
        counterListUp.add(120);
        counterListUp.add(240);
        counterListUp.add(480);
        counterListUp.add(900);
        counterListUp.add(180);
        counterListUp.add(3600);

        timeCounterUp = 0;
        clockImage = findViewById(R.id.clock_image);
        timeShiftLayout = findViewById(R.id.channels_info_timeshift);
        tsCurrentTime = findViewById(R.id.ts_current_time);
        tsMainChannelName = findViewById(R.id.ts_channel_name);
        tsMainDate = findViewById(R.id.ts_main_date);
        tsMainTime = findViewById(R.id.ts_main_time);
        channelListDilaogChannelClicked = false;
        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;
        selectedCategoryIndexIs = -1;
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Display sizes near common TV resolutions are snapped: any height from 1001 to 1399
        // becomes 1080 and any from 651 to 799 becomes 720. For example, 1016 becomes 1080, 700
        // becomes 720, and 1440 is kept.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        // Widths from 1851 to 1999 become 1920 and widths from 1201 to 1349 become 1280. For
        // example, 1900 becomes 1920, 1232 becomes 1280, and 2560 is kept.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }

        // The dialog is built once and shown again on every OK press. Its views are looked up here
        // so the listeners in this method and in onKeyDown can reach them.
        channelListDialog = new Dialog(this);
        channelListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        channelListDialog.setContentView(R.layout.channel_list_dialog);
        chanList = channelListDialog.findViewById(R.id.vodpluslis1);
        categoryListNameIs = channelListDialog.findViewById(R.id.category_list_name);
        selectedChannelEpgTV = channelListDialog.findViewById(R.id.channel_full_epg1);
        // A click plays currentChannels at the clicked position. That position only matches the
        // adapter's row while both are built from the same category, which the Left and Right
        // handlers keep in step.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                try {
                    channelListDilaogChannelClicked = true;
                    saveLastShowing = SystemClock.uptimeMillis();
                    ((TextView) view.findViewById(R.id.dialog_channel_name)).getText().toString();
                    Channel channel = currentChannels.get(position);

                    // Index 0 is the ALL category. Using the clicked channel's own category there
                    // would narrow Up and Down to one genre, so ALL is kept.
                    if (selectedCategoryIndexIs == 0) {
                        currentActiveCategory = "ALL";
                    } else {
                        currentActiveCategory = channel.channelCategory();
                    }
                    playingChannelIndex = position;

                    Log.d(TAG, "onItemClick:  " + currentActiveCategory + " " + selectedCategoryIndexIs);
                    // If the panel is already up, refreshing lastShowing is enough to postpone its
                    // hide, and checking visibility first keeps a single timer chain running.
                    // Otherwise the flag is cleared, the timer is posted and the panel slides in.
                    // The same block recurs in onCreate, in the step methods and in the time-shift
                    // exit dialog.
                    if (channelInfo.getVisibility() == View.VISIBLE) {
                        lastShowing = SystemClock.uptimeMillis();
                    } else {
                        dismissChannelInfoLayout = false;
                        new Handler().postDelayed(channelInfoTimer, 1000);
                        lastShowing = SystemClock.uptimeMillis();
                        Animation bottomUp = AnimationUtils.loadAnimation(MainChannelsPlayer.this,
                                R.anim.bottom_up);
                        channelInfo.startAnimation(bottomUp);
                        channelInfo.setVisibility(View.VISIBLE);
                    }
                    playChannel(channel);
                } catch (Exception e) {
                    Log.d(TAG, "channelsplayer: exception while clicking channel list dialog");
                    e.printStackTrace();
                }

            }
        });

        videoView = findViewById(R.id.video_window);
        channelInfo = findViewById(R.id.channels_info_cardview);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullText = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        channelFullNumber = findViewById(R.id.channel_full_num);
        numberView = findViewById(R.id.numberviewsurface);
        channelFullEPG = findViewById(R.id.channel_full_epg);
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation bottomUp = AnimationUtils.loadAnimation(MainChannelsPlayer.this,
                    R.anim.bottom_up);
            channelInfo.startAnimation(bottomUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
        // Taking focus away from the video surface leaves D-pad keys to the activity's onKeyDown.
        videoView.clearFocus();
        videoView.setFocusable(false);
        // The info listener is attached to each prepared player, so every new stream gets its own
        // buffering watchdog.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                // Restart the stream if buffering does not end in time
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Twenty seconds of buffering replays the channel. A
                                        // rendering start or buffering end before then removes the
                                        // pending replay.
                                        reconnectHandler.postDelayed(replayRunnable, 20000);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            // Any of these three events means data is flowing, so the watchdog
                            // replay is dropped.
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                        return false;
                    }
                });
            }
        });

        // An error schedules a replay after 4 s and sets isErrorOccured so that a completion event
        // does not add a 200 ms replay. If the info panel was hidden, it also shows the panel for
        // 2 s.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                isErrorOccured = true;
                reconnectHandler.postDelayed(replayRunnable, 4000);

                if (channelInfo.getVisibility() == View.GONE) {
                    channelInfo.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfo.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
                MainChannelsPlayer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Launcher.hideActionBar(MainChannelsPlayer.this);
                            }
                        }, 3000);
                    }
                });
                return false;
            }
        });
        // A stream that ends without an error is replayed after 200 ms. After an error, the 4 s
        // replay queued by onError is the one that runs.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Log.d("CHANNEL", "\n\n========= onCompletion");
                if (!isErrorOccured)
                    reconnectHandler.postDelayed(replayRunnable, 200);
            }
        });
        currentChannelIndex = getIntent().getExtras().getInt("currentChannelIndex");
        listItemRowId = getIntent().getExtras().getLong("listItemRowId");
        listItemPostion = getIntent().getExtras().getInt("listItemPosition");
        Channel currentChannel = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");
        Log.d(TAG, "onCreate: " + listItemPostion);
        // The launching list position doubles as the category index: 0 makes ALL active, and any
        // other value makes the channel's own category active.
        selectedCategoryIndexIs = listItemPostion;
        if (listItemPostion == 0) {
            currentActiveCategory = "ALL";
        } else {
            currentActiveCategory = currentChannel.channelCategory();
        }
        // Fills currentChannels before tuning so Up and Down have a list to index.
        // playingChannelIndex is then the Intent's index into that list.
        getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);
        playingChannelIndex = currentChannelIndex;
        if (currentChannel != null && playingChannel != null) {
            if ((playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(currentChannel.channelNumber())) || playingChannel.channelName().equalsIgnoreCase(currentChannel.channelName())) {
                videoView.start();
            }
        }
        Log.d(TAG, "onCreate: " + currentChannel.getArchiveDuration());

        playChannel(currentChannel);

        // Cleared so that download callbacks are processed. onDestroy sets it to stop
        // onMovieListDownloaded from touching the UI afterwards.
        destroying = false;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, 2000L);
                }
            }
        });
    }

    /**
     * Rebuilds currentChannels from ChannelManager for a category title. "ALL" takes the first
     * category and the whole channel list, and any other title is looked up by name. Only category
     * changes the result, while listItemRowId and lastOpenedOption are only logged. An exception
     * after the clear leaves the list empty or partly filled, and it is only printed.
     */
    private void getCategoryChannels(long listItemRowId, int lastOpenedOption, String category) {
        try {
            if (adapter == null) {
                adapter = new MovieAdapter(this);
            }
            currentChannels.clear();
            Log.d(TAG, "getCategoryChannels: " + listItemRowId + " " + lastOpenedOption + " " + category);

            if (category.equals("ALL")) {
                currentCategory = ChannelManager.getCategories().get(0); //First Category ALL
                // setCategory also moves currentCategory, which addDownloadedPage compares against
                // before it accepts a page.
                adapter.setCategory(currentCategory);
                currentChannels.addAll(ChannelManager.getChannelList());
            } else {
                currentCategory = ChannelManager.getNamedCategory(category);
                adapter.setCategory(currentCategory);
                for (Channel channel : currentCategory.getChannels())
                    currentChannels.add(channel);
            }
            // Setting the adapter on the ListView again, as well as notifying, makes the list
            // re-read getCount for the new category's total.
            adapter.notifyDataSetChanged();
            chanList.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected. When there is no
     * active network, the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Plays a ready URL directly, with no temporary-link step, no EPG fetch and no panel update.
     * playingChannel is left unchanged, so a watchdog or error replay goes back to the live
     * channel.
     */
    void playTimeShiftChannel(String streamUrl) {
        Log.d("Dev", "inside play channel ");
        isErrorOccured = false;
        if (videoView.isPlaying())
            videoView.stopPlayback();
        // Both playback paths send the same two request headers with the stream.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(streamUrl), headers);
        videoView.start();
    }

    /**
     * Main tuning path; a null channel is ignored. Pending replays are removed first, so a retry
     * queued for an earlier stream cannot restart it after the user has tuned elsewhere. If the
     * stored command contains a space after its first character, only the text after the first
     * space is used: "abc def" becomes "def", while " def" stays as it is because its index is 0.
     */
    void playChannel(Channel channel) {
        if (channel != null) {
            reconnectHandler.removeCallbacks(replayRunnable);
            Log.d("Dev", "inside play channel ");
            isErrorOccured = false;
            String streamUrl = channel.streamUrl();
            int startIndex = streamUrl.indexOf(" ");
            if (startIndex > 0)
                streamUrl = streamUrl.substring(startIndex + 1);
            // Temporary-link channels are resolved on a worker thread and played later through
            // asyncTune, which sets playingChannel and the panel itself. This branch therefore
            // skips the panel update, the logo and the EPG.
            if (channel.useTmpLink()) {
                Log.d("Dev", "Use temp link ");
                new Thread(new AsyncTuneRunnable(this, streamUrl, channel)).start();
            } else {
                if (videoView.isPlaying())
                    videoView.stopPlayback();
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
                videoView.setVideoURI(Uri.parse(streamUrl), headers);
                videoView.start();

                Log.d("Dev", "ijkVideoView Actually Starts ");
                // playingChannel is set after start() and only on this direct path.
                // replayRunnable, updateShortEPG and the EPG worker all read it.
                playingChannel = channel;
                channelFullText.setText(playingChannel.channelName());
                channelFullNumber.setText(playingChannel.channelNumber());
                channelFullProgram.setText(playingChannel.getCurPlaying());
                // Image loading errors are caught so that a bad logo does not interrupt tuning.
                try {
                    if (playingChannel.logoUrl() != null && !playingChannel.logoUrl().isEmpty()) {
                        Picasso.with(this).load(playingChannel.logoUrl())
                                .placeholder(R.drawable.placefinal)
                                .error(R.drawable.placefinal)
                                .into(channelFullLogo);
                    } else {
                        Picasso.with(this).load(R.drawable.placefinal)
                                .into(channelFullLogo);
                    }
                } catch (Exception e) {

                }

                // A cached guide is reused for 5 * 60 * 1000 = 300000 ms after its creation time.
                // A missing or older guide is fetched on a new thread, and the panel updates when
                // that fetch returns.
                if (channel.epg == null || System.currentTimeMillis() - channel.epg.getCreated().getTime() > 5 * 60 * 1000) {
                    new Thread(new FetchShortEpgRunnable(this, "" + channel.channelId(), channel)).start();
                } else {
                    updateShortEPG(channel.epg);
                }
            }
        }
    }

    /**
     * Steps to the next index in currentChannels, and retunes the current channel at the last
     * loaded index. When the new index is the final loaded entry and the category reports more
     * items, the next page is queued. For example, with 50 items per page and 50 loaded, moving to
     * index 49 gives toStartId 50 and page 50 / 50 = 1, so range 1 to 2 is requested.
     */
    void playNextChannel() {
        if (playingChannelIndex + 1 < currentChannels.size()) {
            playingChannelIndex++;
            Log.d(TAG, "playNextChannel: "+playingChannelIndex+" "+currentCategory.getMaxPageItems());
            Log.d(TAG, "playNextChannel: "+currentCategory.getTitle()+" "+currentChannels.size()+" "+currentCategory.getTotalItems());
            if (currentChannels.size()<currentCategory.getTotalItems()&&playingChannelIndex+1==currentChannels.size())
            {
                int toStartId = (playingChannelIndex + 1 );
                Log.d(TAG, "playNextChannel: load data....."+toStartId + " "+currentCategory.getMaxPageItems());
                int startId = toStartId / currentCategory.getMaxPageItems();
                downloadMovieList(currentCategory, startId, startId+1);
            }

            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else {
            // Past the end the same channel is tuned again, which also refreshes its details.
            playChannel(playingChannel);
        }
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation bottomUp = AnimationUtils.loadAnimation(MainChannelsPlayer.this,
                    R.anim.bottom_up);
            channelInfo.startAnimation(bottomUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of playNextChannel without any paging: at index 0 it tunes the current channel again
     * instead of wrapping.
     */
    void playPrevChannel() {
        if (playingChannelIndex - 1 >= 0) {
            playingChannelIndex--;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else playChannel(playingChannel);
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation bottomUp = AnimationUtils.loadAnimation(MainChannelsPlayer.this,
                    R.anim.bottom_up);
            channelInfo.startAnimation(bottomUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the snapped width from the latest onCreate, or 0 if no instance has been created
     * yet.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    /**
     * Request 100 reloads from scratch only when no categories are cached; its null category makes
     * the task fetch the genre list first. Request 7 tunes playingChannel again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("MainChannelsPlayer", "onActivityResult req=" + requestCode + ", res=" + resultCode);

        if (requestCode == 100) {
            if (ChannelManager.getCategories().isEmpty())
                downloadMovieList(null, 0, 1);
        } else if (requestCode == 7) {
            playChannel(playingChannel);
        }
    }

    /**
     * The flags are static, so every instance sees the new value. Setting a connecting state
     * always marks it as not yet read.
     */
    public void setConnecting(boolean val) {
        isConnecting = val;
        isConnectRead = false;
    }

    /**
     * Shown when Back or a navigation key arrives during time-shift. Yes leaves time-shift by
     * tuning playingChannel live and showing the panel, while No only cancels the dialog and
     * time-shift continues.
     */
    public void showTimeShiftExitAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to exit timeshift?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // With no playing channel, Yes does nothing and isTimeShiftOn stays
                            // set.
                            if (playingChannel != null) {
                                isTimeShiftOn = false;
                                if (channelInfo.getVisibility() == View.VISIBLE) {
                                    lastShowing = SystemClock.uptimeMillis();
                                } else {
                                    dismissChannelInfoLayout = false;
                                    new Handler().postDelayed(channelInfoTimer, 1000);
                                    lastShowing = SystemClock.uptimeMillis();
                                    Animation bottomUp = AnimationUtils.loadAnimation(MainChannelsPlayer.this,
                                            R.anim.bottom_up);
                                    channelInfo.startAnimation(bottomUp);
                                    channelInfo.setVisibility(View.VISIBLE);
                                }
                                playChannel(playingChannel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    int timeCounterUp = 0;

    /**
     * Once more than 1500 ms have passed since nextChannelLastClickTime, it hides the clock,
     * resets timeCounterUp and seeks to actualMediaLength seconds, so 90 becomes seekTo(90000).
     * Until then it re-posts itself every second unless dismissClockImage is set.
     */
    Runnable timeShiftLeftRightTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - nextChannelLastClickTime > 1500) {
                    dismissClockImage = true;
                    clockImage.setVisibility(View.GONE);
                    timeCounterUp = 0;

                    Log.d(TAG, "run: " + videoView.getCurrentPosition() + " " + actualMediaLength);
                    videoView.seekTo(actualMediaLength * 1000);
                } else {
                    if (!dismissClockImage)
                        new Handler().postDelayed(timeShiftLeftRightTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean dismissClockImage = false;

    /**
     * Back and Home finish the player unless time-shift is on, in which case the user is asked
     * first. Search is swallowed. Up and Down step to the next and previous index, and the centre
     * or OK keys open the list dialog. Keys that do not return early also reach the default
     * handling in super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (isTimeShiftOn) {
                showTimeShiftExitAlertDialog();
                return true;
            }
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (isTimeShiftOn) {
                showTimeShiftExitAlertDialog();
                return true;
            }
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (isTimeShiftOn) {
                showTimeShiftExitAlertDialog();
                return true;
            }
            playPrevChannel();
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == Constants.OKButtonKey || keyCode == Constants.OKBtnKey))
        {

            Log.d(TAG, "onKeyDown: "+currentActiveCategory);

            // While an adult category is active, the key is consumed and the dialog does not open.
            if(currentActiveCategory.equalsIgnoreCase("FOR ADULTS")||
                    currentActiveCategory.equalsIgnoreCase("ADULTS"))
            {
                return true;
            }

            if (isTimeShiftOn) {
                showTimeShiftExitAlertDialog();
            } else {

                // Each opening resets the click flag and restarts the 6 s auto-close timer, and
                // browsing starts from the active category.
                channelListDilaogChannelClicked = false;
                stopDialogTimer = false;
                new Handler().postDelayed(dialogTimer, 1000);
                saveLastShowing = SystemClock.uptimeMillis();
                channelsCategoryIs = currentActiveCategory;
                try {

                    if (currentChannels != null) {
                        // The key listener is installed again on every OK press and replaces the
                        // previous one.
                        channelListDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                // Back closes the dialog. Without a click, the list returns to the
                                // active category, as it does when the auto-close timer fires.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    Log.d(TAG, "onKey: in on key back");
                                    channelListDialog.dismiss();
                                    if (!channelListDilaogChannelClicked) {
                                        selectedCategoryIndexIs = ChannelManager.getCategoryIndexFromCategoryName.get(currentActiveCategory);
                                        getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);

                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Launcher.hideActionBar(MainChannelsPlayer.this);
                                    }

                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {

                                    if (channelListDialog != null && channelListDialog.isShowing()) {

                                        try {
                                            // An empty list refuses Left and Right by returning
                                            // false, so browsing cannot move on from a category
                                            // whose first page has not arrived yet.
                                            if (currentChannels.size() == 0) {
                                                return false;
                                            }
                                            int index = ChannelManager.getCategoryIndexFromCategoryName.get(channelsCategoryIs);
                                            channelListDilaogChannelClicked = false;
                                            currentChannels.clear();
                                            saveLastShowing = SystemClock.uptimeMillis();
                                            if (index == 0) {
                                                // Left from the first category wraps to the last.
                                                // Otherwise one step back. Either way one more if
                                                // the title is an adult category.
                                                index = ChannelManager.getCategories().size() - 1;
                                            } else {
                                                Log.d(TAG, "onKey: " + channelsCategoryIs);
                                                index--;
                                                Log.d(TAG, "onKey: " + ChannelManager.getCategories().get(index).getTitle());
                                            }
                                            // Skip the adult category
                                            if (ChannelManager.getCategories().get(index).getTitle().equalsIgnoreCase("FOR ADULTS")||ChannelManager.getCategories().get(index).getTitle().equalsIgnoreCase("ADULTS")) {
                                                index--;
                                            }
                                            // For example, with ALL, News, ADULTS and Sports at
                                            // indexes 0 to 3, Left from Sports gives 2, which is
                                            // skipped to 1, News, and Left from ALL wraps to 3,
                                            // Sports.
                                            channelsCategoryIs = ChannelManager.getCategories().get(index).getTitle();
                                            selectedCategoryIndexIs = index;
                                            Log.d(TAG, "onKey: left category is " + index + " " + channelsCategoryIs);
                                            if (categoryListNameIs != null)
                                                categoryListNameIs.setText(channelsCategoryIs);
                                            // The local variable shadows the field, but
                                            // adapter.setCategory below still moves the field, so
                                            // addDownloadedPage accepts pages for the browsed
                                            // category.
                                            Category currentCategory = ChannelManager.getCategories().get(index);
                                            Log.d(TAG, "onItemClick:  " + currentCategory.getTitle() + " " + currentCategory.getChannels().size());
                                            if (adapter == null) {
                                                adapter = new MovieAdapter(MainChannelsPlayer.this);
                                            }
                                            adapter.setCategory(currentCategory);
                                            // The "*" id marks the all-channels category. Its rows
                                            // come from ChannelManager's full list rather than
                                            // from the category's own vector.
                                            if (currentCategory.getId().equalsIgnoreCase("*")) {
                                                if (currentCategory != null && ChannelManager.getChannelList().size() > 0) {
                                                    currentChannels.addAll(ChannelManager.getChannelList());
                                                }

                                            } else {
                                                if (currentCategory != null && currentCategory.getChannels().size() > 0) {
                                                    currentChannels.addAll(currentCategory.getChannels());
                                                }
                                            }

                                            // A first page is requested when fewer channels than
                                            // one page are held, for example 12 cached in a
                                            // category with 14 per page. For the other categories,
                                            // a total of 0 also triggers it. Duplicate requests
                                            // are dropped by downloadMovieList.
                                            if (currentCategory.getId().equalsIgnoreCase("*")) {
                                                if (ChannelManager.getChannelList().size() < currentCategory.getMaxPageItems())
                                                    downloadMovieList(currentCategory, 0, 1);
                                            } else {
                                                if (currentCategory.getTotalItems() == 0 || currentCategory.getChannels().size() < currentCategory.getMaxPageItems())
                                                    downloadMovieList(currentCategory, 0, 1);
                                            }
                                            adapter.notifyDataSetChanged();
                                            chanList.setAdapter(adapter);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (channelListDialog != null && channelListDialog.isShowing()) {
                                        try {
                                            if (currentChannels.size() == 0) {
                                                return false;
                                            }
                                            int index = ChannelManager.getCategoryIndexFromCategoryName.get(channelsCategoryIs);
                                            channelListDilaogChannelClicked = false;
                                            currentChannels.clear();
                                            saveLastShowing = SystemClock.uptimeMillis();
                                            index++;
                                            if (index == ChannelManager.getCategories().size()) {
                                                index = 0;
                                            } else {
                                                Log.d(TAG, "onKey: " + ChannelManager.getCategories().get(index).getTitle());
                                                // Skip the adult category
                                                if (ChannelManager.getCategories().get(index).getTitle().equalsIgnoreCase("FOR ADULTS")||
                                                        ChannelManager.getCategories().get(index).getTitle().equalsIgnoreCase("ADULTS")) {
                                                    index = (index + 1) % ChannelManager.getCategories().size();
                                                }
                                            }
                                            // Right from News (1) gives 2, ADULTS, which is
                                            // skipped to 3, Sports. From Sports the index reaches
                                            // the size and wraps to 0, ALL, without a title check.
                                            channelsCategoryIs = ChannelManager.getCategories().get(index).getTitle();
                                            selectedCategoryIndexIs = index;
                                            Log.d(TAG, "onKey: right category is " + index + " " + channelsCategoryIs);
                                            if (categoryListNameIs != null)
                                                categoryListNameIs.setText(channelsCategoryIs);
                                            Category currentCategory = ChannelManager.getCategories().get(index);
                                            Log.d(TAG, "onItemClick:  " + currentCategory.getTitle() + " " + currentCategory.getChannels().size());
                                            if (adapter == null) {
                                                adapter = new MovieAdapter(MainChannelsPlayer.this);
                                            }
                                            adapter.setCategory(currentCategory);
                                            if (currentCategory.getId().equalsIgnoreCase("*")) {
                                                if (currentCategory != null && ChannelManager.getChannelList().size() > 0) {
                                                    currentChannels.addAll(ChannelManager.getChannelList());
                                                }
                                            } else {
                                                if (currentCategory != null && currentCategory.getChannels().size() > 0) {
                                                    currentChannels.addAll(currentCategory.getChannels());
                                                }
                                            }

                                            if (currentCategory.getId().equalsIgnoreCase("*")) {
                                                if (ChannelManager.getChannelList().size() < currentCategory.getMaxPageItems())
                                                    downloadMovieList(currentCategory, 0, 1);
                                            } else {
                                                if (currentCategory.getTotalItems() == 0 || currentCategory.getChannels().size() < currentCategory.getMaxPageItems())
                                                    downloadMovieList(currentCategory, 0, 1);
                                            }
                                            adapter.notifyDataSetChanged();
                                            chanList.setAdapter(adapter);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // super here is Activity's implementation, not this class's
                                // override, so Up and Down inside the dialog never change
                                // channels. Its result decides whether the dialog and its list
                                // still handle the key.
                                return MainChannelsPlayer.super.onKeyDown(keyCode, event);
                            }
                        });
                        categoryListNameIs.setText(channelsCategoryIs);
                        // Moving the highlight shows the highlighted channel's guide in the dialog
                        // without tuning. It also counts as activity for the auto-close timer, and
                        // uses the same five-minute cache rule as playChannel.
                        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                saveLastShowing = SystemClock.uptimeMillis();
                                try {
                                    Channel channel = currentChannels.get(position);
                                    if (channel != null) {
                                        Log.d(TAG, "onItemSelected: " + channel.channelName());
                                        if (channel.epg == null || System.currentTimeMillis() - channel.epg.getCreated().getTime() > 5 * 60 * 1000) {
                                            new Thread(new FetchShortEpgRunnable(MainChannelsPlayer.this, "" + channel.channelId(), channel)).start();
                                        } else {
                                            updateShortEPG(channel.epg);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        Log.d(TAG, "onKeyDown: selection is " + playingChannelIndex);

                        // Highlights the playing channel; currentChannels holds the active
                        // category at this point, so the index matches the row.
                        chanList.setSelection(playingChannelIndex);
                        // Pins the dialog to the top-left corner with gravity TOP|LEFT, an x
                        // offset of 0 and a y offset of 1 pixel.
                        WindowManager.LayoutParams lp = channelListDialog.getWindow().getAttributes();
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        lp.x = 0;
                        lp.y = 1;
                        channelListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        channelListDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Queues a page range unless an equal entry is already queued, then tries to start the head of
     * the queue. getView and getItem call this for every unloaded row they touch, so a screen of
     * "Loading..." rows in the same page adds only one queued entry.
     */
    public void downloadMovieList(Category category, final int start, final int end) {
        DownloadItem item = new DownloadItem(category, start, end);
        boolean found = false;
        for (DownloadItem i : downloads) {
            if (i.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found)
            downloads.add(item);
        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Starts the head of the queue only when nothing is in flight. The head stays in the list
     * until onMovieListDownloaded removes index 0. Cancel() only sets the previous task's flag,
     * which stops its retry loop.
     */
    void dequeueDownload() {
        if (!downloads.isEmpty() && !gettingMovieList) {
            DownloadItem item = downloads.get(0);
            // Set on the UI thread before execute, so a second call made before the task starts
            // cannot launch a parallel one.
            gettingMovieList = true;
            if (currentDownloadTask != null)
                currentDownloadTask.Cancel();
            Log.d(TAG, "dequeueDownload: ");
            currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
            currentDownloadTask.execute();
        }
    }

    boolean destroying;


    @Override
    public void onDestroy() {

        destroying = true;
        // cancel(true) makes AsyncTask skip onPostExecute, which would otherwise call
        // onMovieListDownloaded on a closing activity.
        if (currentDownloadTask != null) currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();
        currentDownloadThread = null;
        // a replay still queued would start the stream again after the screen is gone
        reconnectHandler.removeCallbacks(replayRunnable);
        if (videoView.isPlaying()) videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * A downloaded page joins currentChannels on the UI thread, and only while the list shows the
     * page's category (or nothing yet): the user may have switched category meanwhile.
     */
    void addDownloadedPage(final Category pageCat, final Vector<Channel> page) {
        // The category check runs when the posted block executes, not when the page was fetched,
        // so a switch made while the post was waiting still drops the page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This compares object identity, so a different Category object with the same id
                // does not match.
                if (currentCategory == null || currentCategory == pageCat) {
                    currentChannels.addAll(page);
                }
            }
        });
    }

    /**
     * Completion of a page task on the UI thread. It creates or refreshes the adapter, pops the
     * finished request and starts the next one, then reports any StalkerProtocol error in a dialog
     * whose dismissal finishes the activity. After onDestroy it returns at once and leaves the
     * queue untouched.
     */
    public void onMovieListDownloaded(Category cat) {
        if (destroying) {
            return;
        }
        Log.d(TAG, "onMovieListDownloaded: " + cat);
        if (adapter == null) {
            Log.d(TAG, "onMovieListDownloaded: if");
            // A null category means the genre list was fetched, so the adapter starts on the first
            // category.
            if (cat == null) cat = ChannelManager.getCategories().get(0);
            if (cat != null) {

                Log.d(TAG, "onMovieListDownloaded: comes in else " + cat.getChannels().size());
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
            }
        } else {

            Log.d(TAG, "onMovieListDownloaded: else");
            adapter.notifyDataSetChanged();
            // Before KitKat the adapter is set again and the selection restored to the last
            // position handed out by getItemId. Later versions only invalidate the list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int pos = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(pos);
            } else {
                chanList.invalidate();
            }
        }
        // The head is the request that just finished, because dequeueDownload starts only one task
        // at a time and takes it from index 0.
        downloads.remove(0);
        gettingMovieList = false;
        dequeueDownload();

        // Error reporting comes after the queue step, so the next page may already be loading when
        // the dialog appears.
        if (StalkerProtocol.getLastError() != 0) {
            // Only one error dialog is shown at a time: while one is showing, new errors show
            // nothing.
            if (errorDialog == null || !errorDialog.isShowing()) {
                // stalkerProtocolStatus 1 selects the account-expired text, and any other value
                // selects the connection text. Either dialog closes the player once it is
                // dismissed, including through its OK button.
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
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
                    try {
                        errorDialog.show();
                    } catch (Exception e) {
                    }
                } else {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error ");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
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
                    try {
                        errorDialog.show();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Does nothing while catsListEmpty is true. Otherwise it creates an adapter on the first
     * category if there is none, or refreshes the existing one while a page task is running.
     */
    public void onMoviesListUpdate(Category cat) {
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if ");
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if (cat == null) {
                Log.d(TAG, "onMoviesListUpdate: cat is null");
                cat = ChannelManager.getCategories().get(0);
            }
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && this.gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int pos = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(pos);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }

    /**
     * Stops playback on every pause; any exception from stopPlayback is logged and swallowed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            Log.d("Dev", "Exception of ChannelList sampletv");
        }
        Log.d("Dev", "onPause of ChannelList sampletv");
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Lists a category by its reported total rather than by what is loaded. Rows past the loaded
     * channels show "Loading..." and queue the page that holds them. For the "*" category, rows
     * come from ChannelManager's full list, and for others from the category's own channels.
     */
    class MovieAdapter extends BaseAdapter {
        /**
         * Last position passed to getItemId. Before KitKat it is used to restore the selection
         * after the adapter is set again.
         */
        int lastId = -1;

        private LayoutInflater inflater;
        private Context context;
        Category cat;

        public MovieAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also moves the activity's currentCategory, which decides which downloaded pages
         * addDownloadedPage accepts.
         */
        public void setCategory(Category cat) {
            this.cat = cat;
            currentCategory = cat;
        }

        public Category getCategory() {
            return this.cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * Uses getTotalItems, so the list is as long as the server reports before pages are
         * loaded. A total of 0 shows no rows even if channels are held.
         */
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        @Override
        public Object getItem(int position) {
            // Negative positions, such as ListView's invalid position, return null.
            if (position < 0) {
                return null;
            }
            // Rows not loaded yet trigger a download of their page
            if (cat.getId().equalsIgnoreCase("*")) {
                // For example, with 20 items per page, position 45 of 100 with 40 loaded falls in
                // page 45 / 20 = 2, so range 2 to 3 is queued and null is returned for now.
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int start = (position / cat.getMaxPageItems());
                    Log.d(TAG, "getItem: if "+start);
                    MainChannelsPlayer.this.downloadMovieList(cat, start, start + 1);
                    return null;
                } else
                    return ChannelManager.getChannelList().get(position);
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if "+start);
                    MainChannelsPlayer.this.downloadMovieList(cat, start, start + 1);
                    return null;
                } else
                    return cat.getChannels().get(position);
            }
        }

        /**
         * Returns the position itself. Before KitKat it also calls getItem, which queues a
         * download when the row is not loaded yet.
         */
        @Override
        public long getItemId(int position) {
            lastId = position;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return position;
            else {
                getItem(lastId);
            }
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View vi = v;

            TextView channelName;
            TextView channelNumberTV;

            // The recycled view is reused when one is given, and only a null view is inflated.
            if (vi == null) vi = inflater.inflate(R.layout.channel_dialog_item, parent, false);
            channelName = vi.findViewById(R.id.dialog_channel_name);
            channelNumberTV = vi.findViewById(R.id.dialog_channel_number);
            // a recycled row keeps no number of the channel it showed before
            channelNumberTV.setText("");

            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    // start is the row's page index: with 25 per page, row 60 belongs to page 60 /
                    // 25 = 2 and queues range 2 to 3.
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: if "+position+" "+ cat.getMaxPageItems());
                    MainChannelsPlayer.this.downloadMovieList(cat, start, start + 1);

                    // The placeholder stays until a refresh redraws the row after its page has
                    // arrived.
                    channelName.setText("Loading...");
                } else {
                    Channel ch = ChannelManager.getChannelList().get(position);
                    channelName.setText(ch.channelName());

                    if (ch.channelNumber() != null && !ch.channelNumber().isEmpty()) {
                        channelNumberTV.setVisibility(View.VISIBLE);
                        channelNumberTV.setText(ch.channelNumber());
                    }
                }
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: else "+start);
                    MainChannelsPlayer.this.downloadMovieList(cat, start, start + 1);

                    channelName.setText("Loading...");
                } else {
                    Channel ch = cat.getChannels().get(position);
                    channelName.setText(ch.channelName());
                    if (ch.channelNumber() != null && !ch.channelNumber().isEmpty()) {
                        channelNumberTV.setVisibility(View.VISIBLE);
                        channelNumberTV.setText(ch.channelNumber());
                    }
                }
            }

            return vi;
        }

    }

    /**
     * AsyncTask form of the temporary-link resolution in AsyncTuneRunnable, with the same retry
     * loop. It reports through onPostExecute, which runs on the UI thread.
     */
    class AsyncTune extends AsyncTask<String, String, String> {

        MainChannelsPlayer context;
        String cmd;
        Channel ch;
        String streamUrl;

        public AsyncTune(MainChannelsPlayer context, String url, Channel ch) {
            this.context = context;
            this.cmd = url;
            this.ch = ch;
        }

        @Override
        protected String doInBackground(String... aurl) {
            streamUrl = "";

            boolean retry = false;
            int retry_counter = 0;
            do {
                // Re-authenticate when there is no token or the server rejected it
                if (retry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    // A status of 2 while the server uses credentials triggers doAuth and a second
                    // getProfiles. If either of those fails, or any other non-zero status comes
                    // back, the loop ends with streamUrl at its last value.
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())
                                || StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0) break;
                    } else if (status != 0) break;
                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

                // A 403 allows one retry with fresh authentication: the first 403 makes
                // retry_counter 1, which is below 2, and a second 403 makes it 2 and ends the
                // loop, so createTmpUrl runs at most twice.
                retry = StalkerProtocol.getLastError() == 403 && ++retry_counter < 2;
            } while (retry);

            return streamUrl;
        }

        @Override
        protected final void onPostExecute(String stream) {
            // Passes the field streamUrl; the stream parameter carries the same value, because
            // doInBackground returns it.
            context.asyncTune(ch, streamUrl);
        }
    }

    /**
     * Worker-thread resolver used by playChannel for temporary-link channels. It re-authenticates
     * when no token is held, builds a temporary stream URL from the channel's command and hands
     * the result to asyncTune.
     */
    class AsyncTuneRunnable implements Runnable {

        MainChannelsPlayer context;
        String cmd;
        Channel ch;
        String streamUrl;

        public AsyncTuneRunnable(MainChannelsPlayer context, String url, Channel ch) {
            this.context = context;
            this.cmd = url;
            this.ch = ch;
        }

        @Override
        public void run() {
            // Stays empty if authentication fails before createTmpUrl runs, and asyncTune is still
            // called with it.
            streamUrl = "";

            boolean retry = false;
            int retry_counter = 0;
            do {
                // Re-authenticate when there is no token or the server rejected it
                if (retry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())
                                || StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0) break;
                    } else if (status != 0) break;
                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

                // As in AsyncTune, a first 403 allows one retry and a second 403 ends the loop.
                retry = StalkerProtocol.getLastError() == 403 && ++retry_counter < 2;
            } while (retry);

            // asyncTune touches views and the player, so it is posted to the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Finishes a temporary-link tune on the UI thread. If StalkerProtocol recorded an error, it
     * shows "Please try later" and leaves the old stream stopped with playingChannel unchanged.
     * Otherwise it plays the URL and updates the panel, and unlike playChannel it does not fetch a
     * guide.
     */
    public void asyncTune(Channel ch, String url) {
        if (videoView.isPlaying())
            videoView.stopPlayback();

        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Error");
            dialog.setMessage("Please try later");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Launcher.hideActionBar(MainChannelsPlayer.this);
                    }
                }
            });
            try {

                dialog.show();
            } catch (Exception e) {
            }

            return;

        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();

        playingChannel = ch;
        channelFullText.setText(ch.channelName());
        channelFullNumber.setText(ch.channelNumber());
        channelFullProgram.setText(ch.getCurPlaying());

        try {
            if (ch.logoUrl() != null && !ch.logoUrl().isEmpty()) {
                Picasso.with(this).load(ch.logoUrl())
                        .placeholder(R.drawable.placefinal)
                        .error(R.drawable.placefinal)
                        .into(channelFullLogo);
            } else {
                Picasso.with(this).load(R.drawable.placefinal)
                        .into(channelFullLogo);
            }
        } catch (Exception e) {

        }
        // Only this path stores the last played channel; channels tuned directly in playChannel
        // are not recorded.
        ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());
    }

    public static MainChannelsPlayer getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Builds one "time - name" line per program into epgText and returns the first program's name,
     * or null for an empty list. For example, programs at 20:00 News and 21:00 Film give "20:00 -
     * News\n21:00 - Film\n" and return "News".
     */
    String updateShortEPG(ChannelEPG epg) {
        String curItem = null;
        Vector<ChannelEPG.Program> list = epg.getPrograms();
        epgText = "";
        int i = 0;
        for (ChannelEPG.Program p : list) {
            epgText += p.time + " - " + p.name + '\n';
            if (i == 0) curItem = p.name;
            i++;
        }
        // The info panel shows the playing channel's guide only; the list's shows any channel's.
        if (playingChannel != null && epg == playingChannel.epg) {
            channelFullEPG.setText(epgText);
            channelFullProgram.setText(curItem);
        }
        selectedChannelEpgTV.setText(epgText);

        return curItem;
    }

    /**
     * Fetches one channel's short guide on its own thread, caches it on the channel, then formats
     * it on the UI thread. A null result leaves both the old cache and the views untouched.
     */
    class FetchShortEpgRunnable implements Runnable {
        MainChannelsPlayer context;
        Channel ch;
        String channelId;
        ChannelEPG epg;

        public FetchShortEpgRunnable(MainChannelsPlayer activity, String channelId, Channel ch) {
            context = activity;
            this.channelId = channelId;
            this.ch = ch;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), channelId);
            if (epg == null) return;
            // Written from the worker thread. playChannel and the list highlight read this cache
            // to apply the five-minute refetch rule.
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String curItem = updateShortEPG(epg);
                    if (ch == playingChannel && curItem != null) {
                        channelFullProgram.setText(curItem);
                    }
                }
            });
        }
    }

    /**
     * Fetches one page range in the background. With a null category, it first loads the genre
     * list into ChannelManager and then pages of the first genre; otherwise it loads pages of the
     * given category. Each page goes through addDownloadedPage, and unless the task was cancelled
     * through cancel(true), onPostExecute reports to onMovieListDownloaded so the queue moves on.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        MainChannelsPlayer context;
        int start, end;
        boolean canceled;
        Category cat;

        /**
         * Only stops further retry passes. A request already under way still finishes, and
         * onPostExecute still runs.
         */
        public void Cancel() {
            this.canceled = true;
        }

        public DownloadMovieList(MainChannelsPlayer context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... aurl) {
            context.gettingMovieList = true;
            boolean retry = false;
            int retry_counter = 0;
            Log.d(TAG, "doInBackground: called");
            do {
                // Re-authenticate when there is no token or the server rejected it
                if (retry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        // A failed authentication returns at once without data, and onPostExecute
                        // still pops the request.
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())
                                || StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0) return null;
                    } else if (status != 0) return null;

                }
                if (cat == null) {
                    Vector<Category> cats = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // The genre request is retried on 403 up to two more times: the counter
                    // reaches 1 and 2 under the limit of 3, then 3 ends it. A non-empty result
                    // returns right away.
                    retry = StalkerProtocol.getLastError() == 403 && ++retry_counter < 3;
                    if (!cats.isEmpty()) {
                        ChannelManager.updateCategories(cats, MainChannelsPlayer.this);
                        publishProgress(aurl);
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), this.start, this.end);
                        addDownloadedPage(cats.get(0), channels);
                        Log.d(TAG, "doInBackground: if " + currentChannels.size());

                        ChannelManager.updateChannelList(channels);
                        return null;
                    }
                } else {
                    // Category pages are fetched once: retry stays false on this branch, so the
                    // loop does not repeat.
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, this.start, this.end);
                    addDownloadedPage(cat, channels);
                    Log.d(TAG, "doInBackground: else " + currentChannels.size() + " " + cat.getTitle());
                    // Pages of the category titled ALL also go to ChannelManager's channel list,
                    // which the adapter reads for the "*" category.
                    if (cat.getTitle().equalsIgnoreCase("ALL")) {
                        ChannelManager.updateChannelList(channels);
                    }

                }
            } while (retry && !this.canceled);
            return null;
        }


        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }

        @Override
        protected final void onProgressUpdate(String... values) {
        }

    }

    /**
     * Queue entry for one page range; its equals is what downloadMovieList uses to drop
     * duplicates.
     */
    class DownloadItem {
        public Category cat;
        public int start;
        public int end;

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadItem) {
                DownloadItem di = (DownloadItem) obj;
                if (di.cat == null && this.cat == null) return true;
                else if (di.cat == null || this.cat == null) return false;
                else {
                    if (di.cat.getId().equalsIgnoreCase(this.cat.getId()) && di.start == this.start && di.end == this.end)
                        return true;
                }
            }
            return false;
        }
    }
}
