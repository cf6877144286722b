/*
 * Plays live channels from the favorites list full-screen in an IjkVideoView, with an animated
 * info panel at the bottom and a channel-list dialog that opens on the OK key. onCreate reads the
 * starting channel and its list position from the intent, loads the favorites into currentChannels
 * and plays the passed channel; the up and down keys then step playingChannelIndex through that
 * same Vector. Channels flagged for temporary links get their stream URL from a background
 * AsyncTuneRunnable, which hands the result to asyncTune on the UI thread. Short EPG data is
 * fetched on plain threads, cached on each Channel for five minutes and applied on the UI thread.
 * Several self-reposting one-second timers compare SystemClock.uptimeMillis against the
 * lastShowing and saveLastShowing stamps to hide the info panel and the dialog.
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
import android.net.Uri;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talralix.xtreamclient.Adapters.CustomFavoriteListviewAdapter;
import com.talralix.xtreamclient.Databases.ServerDatabase;
import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.Models.ChannelEPG;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * The activity keeps one reused Dialog for the channel list, and the fields below are shared
 * between the key handler, the player callbacks and the background runnables.
 */
public class FavoriteChannelsActivity extends Activity {
    final String TAG = "FavoriteChannelsAct";
    /**
     * Static, so the values are shared by every instance; setConnecting writes isConnecting and
     * always resets isConnectRead to false.
     */
    static boolean isConnecting = false;
    static boolean isConnectRead = false;
    /**
     * Filled in onCreate after rounding to nominal screen sizes, and read through getScreenWidth
     * and getScreenHeight; both stay 0 until the first onCreate runs.
     */
    static int displayHeight;
    static int displayWidth;
    static FavouriteDB fav;

    // list of the current channels showing in the list box
    Vector<Channel> currentChannels = new Vector<Channel>();
    // index of the current playing channel in the current channels list
    int playingChannelIndex = -1;
    // index of the clicked channel in the current channels list
    int clickedChannelIndex = 0;
    // the current playing channel
    Channel playingChannel;
    // the current selected channel in the channel dialog
    Channel selectedChannel;
    ListView chanList;
    // currentChannelIndex is the intial playing channel index in the
    // currentChannels
    int currentChannelIndex;
    // rowId of the clicked cat
    long listItemRowId;
    // position of the clicked cat in the list box
    int listItemPostion;
    // boolean for knowing whether get movie list till completes
    boolean gettingMovieList;
    int actualMediaLength;
    /**
     * Set true at the start of onDestroy and false at the end of onCreate.
     */
    boolean destroying;

    TextView categoryListNameIs;
    TextView channelFullText, channelFullProgram, channelFullEPG, selectedChannelEpgTV;
    TextView channelFullNumber, numberView;
    ImageView channelFullLogo;
    IjkVideoView videoView;
    View channelInfo;

    /**
     * Uptime in ms when the info panel was last shown or extended; channelInfoTimer hides the
     * panel 5 seconds after this stamp, so resetting it keeps the panel up.
     */
    long lastShowing;
    /**
     * Uptime stamp for the channel-list dialog; dialogTimer dismisses the dialog 6 seconds after
     * it, and each click, selection change or OK press refreshes it.
     */
    long saveLastShowing;
    Calendar calendarTs;
    static FavoriteChannelsActivity currentInstance;
    /**
     * Set by the error listener and cleared at the start of each playChannel; the completion
     * listener replays only while it is false, so a failed stream is not restarted endlessly.
     */
    boolean isErrorOccured;
    /**
     * Created with the activity on the main thread, so it posts to the main looper; replays go
     * through this one handler so that removeCallbacks can cancel a pending replay.
     */
    Handler reconnectHandler = new Handler();
    /**
     * Restarts whatever playingChannel holds at run time; it is posted 10 s after a buffering
     * stall, run on stream completion, and cancelled in onDestroy.
     */
    Runnable replayRunnable = new Runnable() {

        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };
    //stops the channel info timer once the info layout is hidden
    boolean dismissChannelInfoLayout = false;
    /**
     * Polls once per second. Example: the panel is shown at t=0 and extended by a key press at t=3
     * s, so the polls at 4 to 8 s find less than 5000 ms elapsed and the first poll after t=8 s
     * hides it.
     */
    Runnable channelInfoTimer = new Runnable() {

        @Override
        public void run() {
            try {
                long now = SystemClock.uptimeMillis();
                //Below condition is true if the channel info has been displayed more than 5 seconds
                if (now - lastShowing > 5 * 1000) {
                    // Setting this flag ends the repost chain; showing the panel again clears it
                    // and starts a new chain.
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null) {
                        Animation animation = AnimationUtils.loadAnimation(FavoriteChannelsActivity.this,
                                R.anim.bottom_down);
                        channelInfo.startAnimation(animation);
                        channelInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (!dismissChannelInfoLayout) {
                        // A fresh Handler created here binds to the thread running the timer, the
                        // UI thread, and the next check is queued one second later.
                        new Handler().postDelayed(channelInfoTimer, 1000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorite_channels);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Launcher.hideActionBar is called only on Lollipop and later.
            Launcher.hideActionBar(this);
        }
        clickedChannelIndex = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager windowService = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // Heights near the common sizes are rounded to them: a 1050 px height becomes 1080 and 700
        // becomes 720, while values outside both ranges are kept as reported.
        displayHeight = (windowService.getDefaultDisplay().getHeight());
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = (windowService.getDefaultDisplay().getWidth());
        Log.d(TAG, "Width: " + displayWidth);
        // The same rounding applies to width: 1900 becomes 1920 and 1260 becomes 1280.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }
        //dialog that shows the favorite channel list
        channelListDialog = new Dialog(this);
        channelListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        channelListDialog.setContentView(R.layout.channel_list_dialog);
        chanList = channelListDialog.findViewById(R.id.vodpluslis1);
        categoryListNameIs = channelListDialog.findViewById(R.id.category_list_name);
        selectedChannelEpgTV = channelListDialog.findViewById(R.id.channel_full_epg1);
        ImageView leftArrow = channelListDialog.findViewById(R.id.leftarrow);
        ImageView rightArrow = channelListDialog.findViewById(R.id.rightarrow);
        // The paging arrows are hidden; this screen handles only the up, down, OK and back keys.
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.INVISIBLE);
        // Clicking a row plays that favorite, moves playingChannelIndex to its position so the up
        // and down keys continue from there, and refreshes saveLastShowing so the dialog stays
        // open.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    saveLastShowing = SystemClock.uptimeMillis();
                    // This local selectedChannel shadows the field of the same name, so the field
                    // getSelectedChannel returns is not changed here.
                    Channel selectedChannel = currentChannels.get(position);
                    playingChannelIndex = position;
                    //Channel info not showing so click OK means we have to show the OSD
                    if (channelInfo.getVisibility() == View.VISIBLE) {
                        lastShowing = SystemClock.uptimeMillis();
                    } else {
                        dismissChannelInfoLayout = false;
                        new Handler().postDelayed(channelInfoTimer, 1000);
                        lastShowing = SystemClock.uptimeMillis();
                        Animation animation = AnimationUtils.loadAnimation(FavoriteChannelsActivity.this, R.anim.bottom_up);
                        channelInfo.startAnimation(animation);
                        channelInfo.setVisibility(View.VISIBLE);
                    }
                    playChannel(selectedChannel);
                } catch (Exception ex) {
                    Log.d(TAG, "channelsplayer: exception while clicking channel list dialog");
                    ex.printStackTrace();
                }
            }
        });
        videoView = findViewById(R.id.video_window);
        channelInfo = this.findViewById(R.id.channels_info_cardview);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullText = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        channelFullNumber = findViewById(R.id.channel_full_num);
        numberView = findViewById(R.id.numberviewsurface);
        channelFullEPG = findViewById(R.id.channel_full_epg);
        // The info panel is shown as the screen opens, using the same show-or-extend pattern as
        // channel changes.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(animation);
            channelInfo.setVisibility(View.VISIBLE);
        }

        // The video view is made non-focusable so that D-pad and OK key presses are handled by the
        // activity's onKeyDown.
        videoView.clearFocus();
        videoView.setFocusable(false);
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The info listener is attached inside onPrepared, so it is installed again on
                // each prepared stream.
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                        switch (what) {
                            // A buffering start schedules a replay 10 s later, and any rendering
                            // start or buffering end cancels it. Example: buffering begins at t=0
                            // and ends at t=4 s, so the replay is removed; if it never ends,
                            // playChannel restarts the stream at t=10 s.
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START: // replay if it does not recover
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        reconnectHandler.postDelayed(replayRunnable,
                                                10000);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what
                                + " extra=" + extra);
                        // Returning false reports the info event as not consumed.
                        return false;
                    }
                });
            }
        });
        // On a playback error the flag blocks the completion replay, a dismissible down-notice
        // dialog is shown, and the system bars are hidden again 3 seconds later.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LayoutInflater inflater = getLayoutInflater();
                isErrorOccured = true;
                View channelDownView = inflater.inflate(R.layout.channel_down_layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteChannelsActivity.this);
                builder.setView(channelDownView);
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (downDialog.isShowing()) {
                            downDialog.dismiss();
                        }
                    }
                });
                // The dialog is stored in downDialog so the OK button can dismiss that same
                // instance.
                downDialog = builder.create();
                downDialog.show();

                Log.d("CHANNEL", "\n\n========= onError what=" + what
                        + " extra=" + extra);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Launcher.hideActionBar(FavoriteChannelsActivity.this);
                            }
                        }, 3000);
                    }
                });
                // Returning false reports the error as not handled by this listener.
                return false;
            }
        });

        // On completion the current channel is replayed through replayRunnable, unless an error
        // was recorded since the last playChannel.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d("CHANNEL", "\n\n========= onCompletion");
                if (!isErrorOccured) {
                    runOnUiThread(replayRunnable);
                }
            }
        });

        // The extras must be present, because getExtras() is dereferenced directly;
        // currentChannelIndex is the passed channel's position in the favorites list.
        currentChannelIndex = getIntent().getExtras().getInt(
                "currentChannelIndex");
        listItemRowId = getIntent().getExtras().getLong("listItemRowId");
        listItemPostion = getIntent().getExtras().getInt("listItemPosition");

        // The passed channel is played directly, while up and down move from currentChannelIndex,
        // so that index has to match the channel's position in the favorites Vector.
        Channel passedChannel = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");

        Log.d(TAG, "onCreate: " + listItemPostion);
        // Favorites are loaded before playingChannelIndex is taken, so the index refers to the
        // freshly filled Vector.
        getCategoryChannels();

        playingChannelIndex = currentChannelIndex;

        // start() is called only when a channel is already playing and it matches the passed one
        // by number or by name, ignoring case.
        if ((passedChannel != null && playingChannel != null) && (
                (playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(passedChannel.channelNumber()) ||
                        (playingChannel.channelName().equalsIgnoreCase(passedChannel.channelName()))))) {
            videoView.start();
        }

        // The currentChannelObj extra must be non-null; this log line dereferences it before
        // playback begins.
        Log.d(TAG, "onCreate: " + passedChannel.getArchiveDuration());
        playChannel(passedChannel);
        destroying = false;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                }
                            }, 2000);

                        }
                    }
                });
    }

    boolean catsListEmpty = true;
    CustomFavoriteListviewAdapter customFavoriteListviewAdapter;

    /**
     * Refills currentChannels in place from ChannelManager's favorites, so the Vector instance the
     * adapter and the index fields use stays the same; on an exception the error is printed and
     * the list may stay empty.
     */
    private void getCategoryChannels() {
        try {
            currentChannels.clear();
            currentChannels.addAll(ChannelManager.getfavoriteChannels());

            customFavoriteListviewAdapter = new CustomFavoriteListviewAdapter(
                    this,
                    R.layout.channel_dialog_item, currentChannels);
            customFavoriteListviewAdapter.notifyDataSetChanged();
            chanList.setAdapter(customFavoriteListviewAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a stream directly, or hands it to AsyncTuneRunnable for temporary links, then updates
     * the info panel and its EPG; a null channel does nothing.
     */
    void playChannel(final Channel curChannel) {

        if (curChannel != null) {
            Log.d("Dana", "inside play channel ");
            isErrorOccured = false;
            String url = curChannel.streamUrl();

            int spaceIdx = url.indexOf(" ");
            if (spaceIdx > 0) {
                url = url.substring(spaceIdx + 1);
            }

            // On the temporary-link path the stripped URL goes to the background runnable as its
            // command and the method returns; asyncTune later sets playingChannel and the labels,
            // and the EPG refresh below is not reached on this path.
            if (curChannel.useTmpLink()) {
                Log.d("Dana", "Use temp link ");
                Thread thread = new Thread(new AsyncTuneRunnable(this,
                        url, curChannel));
                thread.start();
                return;
            }

            // Any current stream is stopped before the new URI is set.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            // These User-Agent and X-User-Agent header values are sent with the stream request;
            // asyncTune sends the same pair.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko)"
                    + " MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

            videoView.setVideoURI(Uri.parse(url), headers);

            videoView.start();
            Log.d("Dana", "ijkVideoView Actually Starts ");

            // playingChannel is set only after start(), and updateShortEPG and
            // FetchShortEpgRunnable compare against it to decide whether the info panel gets their
            // text.
            playingChannel = curChannel;
            channelFullText.setText(curChannel.channelName());
            channelFullNumber.setText(curChannel.channelNumber());
            channelFullProgram.setText(curChannel.getCurPlaying());

            try {
                // A missing or empty logo URL shows the bundled placeholder; any exception from
                // image loading is ignored so playback continues.
                if ((curChannel.logoUrl() == null || curChannel.logoUrl().isEmpty())) {
                    Picasso.with(FavoriteChannelsActivity.this)
                            .load(R.drawable.placefinal).into(channelFullLogo);
                } else {
                    Picasso.with(FavoriteChannelsActivity.this)
                            .load(curChannel.logoUrl())
                            .placeholder(R.drawable.placefinal)
                            .error(R.drawable.placefinal).into(channelFullLogo);
                }
            } catch (Exception ex) {
            }

            // cached EPG is reused for up to 5 minutes
            if (curChannel.epg != null &&
                    (System.currentTimeMillis() - curChannel.epg.getCreated().getTime() <= 300000L)) {
                // Example: an EPG created 240000 ms ago is reused, while one created 360000 ms ago
                // is fetched again on a new thread.
                updateShortEPG(curChannel.epg);
            } else {
                Thread thread = new Thread(new FetchShortEpgRunnable(this, curChannel.channelId() + "", curChannel));
                thread.start();
            }
        }
    }

    /**
     * Moves one row down the favorites Vector; at the last row it replays the current channel
     * instead. Example: with 5 favorites and index 4, 4 + 1 < 5 is false, so channel 4 restarts.
     */
    void playNextChannel() {

        if (playingChannelIndex + 1 < currentChannels.size()) {
            ++playingChannelIndex;
            videoView.stopPlayback();
            Channel nextChannel = currentChannels.get(playingChannelIndex);
            playChannel(nextChannel);
        } else {
            playChannel(playingChannel);
        }
        // After any channel change the info panel is shown or its 5-second window is extended.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(animation);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves one row up the favorites Vector; at index 0 it replays the current channel instead.
     */
    void playPrevChannel() {

        if (playingChannelIndex - 1 >= 0) {
            --playingChannelIndex;
            videoView.stopPlayback();
            Channel preChannel = currentChannels.get(playingChannelIndex);
            playChannel(preChannel);
        } else {
            playChannel(playingChannel);
        }
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(animation);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    AlertDialog downDialog;
    Dialog channelListDialog;

    /**
     * A result for request code 7 replays the current channel; any other result is only logged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 7) {
            playChannel(playingChannel);
        }
    }

    /**
     * Returns the rounded width from the last onCreate of any instance, because the field is
     * static.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    /**
     * Writes the shared static flag and marks it unread by clearing isConnectRead.
     */
    public void setConnecting(boolean isConnecting) {
        FavoriteChannelsActivity.isConnecting = isConnecting;
        isConnectRead = false;
    }

    /**
     * Back or home finishes the activity, D-pad up plays the next favorite, D-pad down plays the
     * previous one, and any OK key opens the channel-list dialog; every key is then also passed to
     * the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            this.finish();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER //OK Btn
                || keyCode == Constants.OKButtonKey
                || keyCode == Constants.OKBtnKey) {
            // Each OK press restarts the dialog's auto-dismiss timer and stamps the start of its
            // 6-second window.
            stopDialogTimer = false;
            new Handler().postDelayed(dialogTimer, 1000);
            saveLastShowing = SystemClock.uptimeMillis();
            //populate the favorite channel list into the dialog
            try {
                if (currentChannels != null) {
                    categoryListNameIs.setText("FAVORITE");
                    // The selection listener is set again on each OK press; moving the highlight
                    // refreshes the dialog's EPG text for that row, using the same 5-minute cache
                    // rule as playChannel.
                    chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            saveLastShowing = SystemClock.uptimeMillis();
                            try {
                                Channel selectedChannel = currentChannels.get(position);
                                if (selectedChannel != null) {
                                    if (selectedChannel.epg != null &&
                                            (System.currentTimeMillis() - selectedChannel.epg.getCreated().getTime() <= 300000L)) {
                                        updateShortEPG(selectedChannel.epg);
                                    } else {
                                        Thread thread = new Thread(new FetchShortEpgRunnable(FavoriteChannelsActivity.this, selectedChannel.channelId() + "", selectedChannel));
                                        thread.start();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    Log.d(TAG, "onKeyDown: selection is " + playingChannelIndex);
                    // The list opens with the playing channel's row selected.
                    chanList.setSelection(playingChannelIndex);
                    WindowManager.LayoutParams layoutParams = channelListDialog.getWindow().getAttributes();
                    // The dialog is anchored at the top-left corner with a transparent window
                    // background.
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.x = 0;
                    layoutParams.y = 1;
                    channelListDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    channelListDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches a channel's short EPG on a background thread using the session values held by
     * StalkerThread, then applies it on the UI thread.
     */
    class FetchShortEpgRunnable implements Runnable {
        FavoriteChannelsActivity context;
        String channelId;
        ChannelEPG epg;
        Channel ch;

        public FetchShortEpgRunnable(FavoriteChannelsActivity context, String channelId, Channel channel) {
            this.context = context;
            this.channelId = channelId;
            ch = channel;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(),
                    StalkerThread.getAuth(), channelId);

            // A null result leaves the channel's cached EPG untouched and changes nothing on
            // screen.
            if (epg == null) {
                return;
            }

            // Storing the EPG on the channel lets the 5-minute cache checks in playChannel and the
            // selection listener reuse it.
            ch.epg = epg;

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String programName = updateShortEPG(epg);
                    // The program label is replaced only if the fetched channel is still the
                    // playing one, compared by identity. The dialog's EPG text is updated for any
                    // fetched channel.
                    if (ch == playingChannel && programName != null) {
                        channelFullProgram.setText(programName);
                    }
                }
            });
        }
    }

    boolean stopDialogTimer = false;
    /**
     * Runs once per second after an OK press. Example: the dialog opens at t=0 and a selection
     * change at t=4 s refreshes the stamp, so it closes at the first poll after t=10 s and the
     * bars are hidden again.
     */
    Runnable dialogTimer = new Runnable() {

        @Override
        public void run() {
            try {
                long now = SystemClock.uptimeMillis();
                //Below condition is true if the dialog has been displayed more than 6 seconds
                if (now - saveLastShowing > 6 * 1000) {
                    stopDialogTimer = true;
                    if (channelListDialog != null && channelListDialog.isShowing()) {
                        channelListDialog.dismiss();
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Launcher.hideActionBar(FavoriteChannelsActivity.this);
                    }
                } else {
                    if (!stopDialogTimer) {
                        new Handler().postDelayed(dialogTimer, 1000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Holds the text last built by updateShortEPG.
     */
    String epgText = "";

    /**
     * Builds one "time - name" line per program and treats the first program as the current one.
     * With an empty program list the text is empty, the playing channel's program label is
     * cleared, and null is returned.
     */
    String updateShortEPG(ChannelEPG epg) {
        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        epgText = "";
        String curProgramName = null;
        int cnt = 0;
        for (ChannelEPG.Program prog : programs) {
            epgText += prog.time + " - "
                    + prog.name + "\n";

            // The post-increment makes this true only on the first pass. Example: programs A then
            // B give the text "tA - A\ntB - B\n" and return A.
            if (cnt++ == 0) {
                curProgramName = prog.name;
            }
        }

        // The info panel shows the playing channel's guide only; the dialog's shows any channel's.
        if (playingChannel != null && epg == playingChannel.epg) {
            channelFullEPG.setText(epgText);
            channelFullProgram.setText(curProgramName);
        }
        selectedChannelEpgTV.setText(epgText);
        return curProgramName;
    }

    @Override
    public void onDestroy() {
        // Marks the activity as going away before playback is stopped.
        destroying = true;
        // a replay still queued would start the stream again after the screen is gone
        reconnectHandler.removeCallbacks(replayRunnable);
        // Playback is stopped only if it is still running.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        super.onDestroy();
    }

    /**
     * Playback is stopped every time the activity pauses; an exception here is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception ex) {
            Log.d("Dana", "Exception of ChannelList novaplay");
        }
        Log.d("Dana", "onPause of ChannelList novaplay");
    }

    /**
     * Holds a category plus start and end values and compares them by value.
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
        public boolean equals(Object other) {
            if (other instanceof DownloadItem) {
                DownloadItem od = (DownloadItem) other;

                // Two items with null categories count as equal whatever their start and end; one
                // null category is never equal to a non-null one.
                if (od.cat == null && this.cat == null) {
                    return true;
                } else if (od.cat == null || this.cat == null) {
                    return false;
                }

                // Otherwise equality needs the category ids to match ignoring case and the start
                // and end values to match exactly.
                if (od.cat.getId().equalsIgnoreCase(this.cat.getId()) &&
                        od.start == this.start &&
                        od.end == this.end) {
                    return true;
                }
            }

            return false;
        }
    }

    Category lastCat;
    int lastIdx;

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Resolves a temporary stream URL on a background thread, re-authenticating when needed, then
     * passes the result to asyncTune on the UI thread.
     */
    class AsyncTuneRunnable implements Runnable {
        FavoriteChannelsActivity context;
        String cmd;
        String streamUrl;
        Channel ch;

        public AsyncTuneRunnable(FavoriteChannelsActivity context,
                                 String command, Channel ch) {
            this.context = context;
            cmd = command;
            this.ch = ch;
        }

        @Override
        public void run() {
            streamUrl = "";
            boolean retry = false;
            int retryCount = 0;
            // The session is rebuilt when there is no auth value yet or a retry was requested. A
            // profile result of 2 with credentials enabled needs doAuth to succeed and a second
            // profile call to return 0; any failure breaks out with streamUrl still empty.
            do {
                if (retry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(),
                            StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int ret = StalkerProtocol.getProfiles(StalkerThread.getMac(),
                            StalkerThread.getHost(), auth, context);
                    if (ret == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(),
                                StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())) {
                            break;
                        }

                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(),
                                StalkerThread.getHost(), auth, context) != 0) {
                            break;
                        }
                    } else if (ret != 0) {
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                // on 403 re-authenticate and retry once
                if (StalkerProtocol.getLastError() == 403) {
                    retry = true;
                    if (++retryCount >= 2) {
                        retry = false;
                    }
                } else {
                    retry = false;
                }
            } while (retry);

            // asyncTune is always posted, even after a failed login; it reads getLastError to
            // decide between playing and showing the error dialog.
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    AlertDialog errorDialog = null;

    /**
     * Plays the resolved URL on the UI thread; on a nonzero protocol error it shows a "Please try
     * later" dialog and returns, leaving playingChannel and the labels unchanged.
     */
    public void asyncTune(Channel ch, String url) {
        if (videoView.isPlaying())
            videoView.stopPlayback();
        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog myAlertDialog = new AlertDialog.Builder(this)
                    .create();
            myAlertDialog.setTitle("Error");
            myAlertDialog.setMessage("Please try later");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // When the error dialog is dismissed, the system bars are hidden again on Lollipop and
            // later.
            myAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Launcher.hideActionBar(FavoriteChannelsActivity.this);
                    }
                }
            });
            try {
                myAlertDialog.show();
            } catch (Exception e) {
            }
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko)"
                + " MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();
        // Unlike playChannel, this path sets the labels and logo but does not load the EPG.
        playingChannel = ch;
        channelFullText.setText(ch
                .channelName());
        channelFullNumber.setText(ch.channelNumber());
        channelFullProgram.setText(ch.getCurPlaying());

        try {
            if ((ch.logoUrl() == null || ch.logoUrl().isEmpty())) {
                Picasso.with(FavoriteChannelsActivity.this)
                        .load(R.drawable.placefinal).into(channelFullLogo);
            } else {
                Picasso.with(FavoriteChannelsActivity.this)
                        .load(ch.logoUrl())
                        .placeholder(R.drawable.placefinal)
                        .error(R.drawable.placefinal).into(channelFullLogo);
            }
        } catch (Exception ex) {
        }

        // The played channel's name is recorded in ServerDatabase as the last played channel.
        ServerDatabase.getInstance().setLastPlayedChannel(
                ch.channelName());
    }

    public static FavoriteChannelsActivity getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }
}
