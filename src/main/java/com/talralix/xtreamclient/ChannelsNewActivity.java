/*
 * Shows a category list beside a grid of channels and loads both page by page from a server
 * through StalkerProtocol calls. Page requests queue in downloads and run one at a time:
 * downloadMovieList enqueues, dequeueDownload starts a DownloadMovieList task, and
 * onMovieListDownloaded drops the finished head and starts the next. Category clicks fill
 * currentChannels from the cached ChannelManager model and point the shared MovieAdapter at a
 * category, and the adapter queues more pages as unloaded grid positions are drawn. Taps open a
 * player, asking for a PIN first on censored channels, while long presses add or remove favourites
 * kept in FavouriteDB and sent to the server.
 */
package com.talralix.xtreamclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChannelsNewActivity extends Activity implements PinListener {

    final String TAG="ChannelsNewActivity";



    /**
     * Set by setConnecting. Static, so every instance of this screen shares it.
     */
    static boolean isConnecting = false;

    /**
     * Cleared whenever setConnecting runs, whatever the value passed.
     */
    static boolean isConnectRead = false;

    /**
     * Static, so it outlives one instance: onDestroy sets it and the end of onCreate clears it.
     * While set, onMovieListDownloaded returns at once, so no grid update or error dialog runs for
     * a closed screen.
     */
    static boolean destroying = false;
    /**
     * Intent extra keys. The tap handler and onApplyPin put the same five extras on the intents
     * that start the player and favourites screens.
     */
    static final String CURRENT_CHANNEL_INDEX = "currentChannelIndex";
    static final String CURRENT_CHANNEL = "currentChannelObj";
    static final String LIST_ITEM_ROW_ID = "listItemRowId";
    static final String LIST_ITEM_POSITION = "listItemPosition";
    static final String SEND_FAV_OR_NOT = "sendfavornot";

    static ChannelsNewActivity currentInstance = null;
    /**
     * Row id and position of the last clicked category row. Position 1 is the favourites row, so
     * onItemSelected and onActivityResult skip category paging and rebuilding when it is 1.
     */
    long listItemsRowId = 0;
    int listItemsPosition = 0;
    /**
     * The list that grid taps, long presses and the menu key index into. Category clicks refill it
     * from the cache, addDownloadedPage appends pages, and getAllFavChannelsTask swaps in a new
     * vector.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    Channel playingChannel;
    /**
     * Grid position saved while the PIN dialog is open, so onApplyPin can open that channel once
     * the PIN matches.
     */
    int clickedChannelIndex = 0;
    ListView catsList;
    GridView chanList;
    /**
     * Static and built only when still null in onCreate, so all instances in the process share one
     * favourites store.
     */
    static FavouriteDB fav;
    /**
     * True from dequeueDownload until onMovieListDownloaded. While true, dequeueDownload starts
     * nothing, so at most one page task runs at a time.
     */
    boolean gettingMovieList;
    Thread currentDownloadThread;
    DownloadMovieList currentDownloadTask;

    static int displayHeight, displayWidth;
    /**
     * While true, censored channels ask for the PIN. A correct PIN clears it, and every category
     * click sets it back to true.
     */
    boolean authenticateAdult = true;
    /**
     * Written only by MovieAdapter.setCategory. onItemSelected uses it to decide when to fetch the
     * next pages.
     */
    Category currentCategory;
    /**
     * One-based position of the selected grid cell, so 0 means nothing is selected yet. The menu
     * key and upperText read item selPos - 1.
     */
    int selPos;
    String selectedChannelNumber;
    Category lastCat;
    int lastIdx;
    RelativeLayout mainBack;
    /**
     * Remainder of selPos over three pages of the current category, computed in onItemSelected.
     */
    int selModResult;
    String selectedChannelName = "";
    com.talralix.xtreamclient.Adapters.CustomeFavoriteAdapter customeFavoriteAdapter;
    int selVal;
    boolean onLongClick = false;
    boolean favoriteClicked = false;
    protected boolean isFullscreen;
    String searchedMovie = null;
    String abcMovie = null;
    Category movieSearchList = new Category();
    Channel selectedChannel;
    /**
     * FIFO queue of page requests. Its head stays in the list while its task runs and is removed
     * only in onMovieListDownloaded, so an equal request that arrives meanwhile counts as a
     * duplicate.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();


    // A queued page request; requests without a category all count as the same one
    class DownloadItem {
        public Category cat = null;
        public int start = 0;
        public int end = 0;

        public DownloadItem(Category c, int s, int e){
            cat = c;
            start = s;
            end = e;
        }

        /**
         * Two items with a category match only on the same range and the same category id,
         * ignoring case. So (id "A", 2, 3) equals (id "a", 2, 3) but not (id "A", 3, 4). Two
         * category-less items match whatever their ranges are.
         */
        @Override
        public boolean equals(Object o){
            if (o instanceof DownloadItem){
                DownloadItem d = (DownloadItem)o;
                if (d.cat == null && cat == null) {
                    return true;
                }

                if (d.cat == null || cat == null){
                    return false;
                }

                if (d.cat.getId().equalsIgnoreCase(cat.getId()) && d.start == start && d.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_channels_new);


        // Glide loads the background drawable asynchronously. A solid colour fills the layout
        // while loading and when loading fails, and the catch covers a failure in starting the
        // request.
        try {
            mainBack = findViewById(R.id.top_relative_layout);
            int selectedImageResourceId = R.drawable.test1;
            Glide.with(this).load(selectedImageResourceId).into(new CustomTarget<Drawable>() {

                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {

                    mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity.this,R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }


                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity.this,R.color.colorSettingBackground));
                }
            });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().getDecorView().setSystemUiVisibility(8);
        // The window goes fullscreen and the action bar is hidden. On Lollipop and later,
        // Launcher.hideActionBar is also called.
        ActionBar bar = getActionBar();
        if (bar != null)
            bar.hide();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Launcher.hideActionBar(this);
        }


        // Hands this activity to Launcher before any list or download is set up.
        Launcher.setCurrentChannelList(this);
        authenticateAdult = true;
        clickedChannelIndex = 0;

        listItemsRowId = 0;
        listItemsPosition = 0;
        if (fav == null) {
            fav = new FavouriteDB(this);
        }

        favoriteClicked = false;



        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d(TAG, "metrics density: "+dm.density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Sizes near common panel sizes snap to them. A reported height of 1200 becomes 1080 and
        // 768 becomes 720. A width of 1900 becomes 1920 and 1300 becomes 1280. Values outside the
        // open ranges, such as exactly 1000 or 1400, stay as reported.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: "+displayHeight);

        if(displayHeight>1000 && displayHeight<1400)
            displayHeight = 1080;
        else if(displayHeight>650 && displayHeight<800)
            displayHeight = 720;

        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: "+displayWidth);
        if(displayWidth>1850 && displayWidth<2000)
            displayWidth = 1920;
        else if(displayWidth>1200 && displayWidth<1350)
            displayWidth = 1280;
        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.chan_list);
        // The static channel and category stores are emptied, so this screen starts from an empty
        // model. The download queued near the end of onCreate refills them.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();
        catsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // catsListEmpty stays true until onMoviesListUpdate first fills the category list,
                // so clicks before then do nothing.
                if (catsListEmpty)
                    return;
                try {

                    authenticateAdult = true;
                    // The grid list is rebuilt from the cached model of the chosen category, and
                    // pages still missing are fetched below.
                    currentChannels.clear();
                    listItemsRowId = id;
                    listItemsPosition = position;
                    favoriteClicked = false;
                    Category cat;
                    currentChannels.clear();
                    // Row 0 shows category index 0, and row 1 is the favourites entry.
                    if (position == 0) {
                        favoriteClicked = false;
                        cat = ChannelManager.getCategories().get(0);
                        Log.d(TAG, "onItemClick: "+cat.getId()+" "+cat.getTitle() +" "+position);
                        if (adapter == null)
                            adapter = new MovieAdapter(ChannelsNewActivity.this);
                        adapter.setCategory(cat);
                        // The "*" category takes its channels from ChannelManager's global channel
                        // list, not from the category's own list.
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if(cat!=null && ChannelManager.getChannelList().size()>0)
                            currentChannels.addAll(ChannelManager.getChannelList());
                        } else {
                            if(cat!=null && cat.getChannels().size()>0)
                            currentChannels.addAll(cat.getChannels());
                        }
                        // The first page (range 0 to 1) is fetched when fewer than one page is
                        // cached. Other categories also fetch when their total is still 0. With
                        // maxPageItems 14 and 10 channels cached, page 0 is queued, and an equal
                        // queued item is dropped by downloadMovieList.
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        } else {
                            if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        }
                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);
                    } else if (position == 1) {
                        cat = null;
                        Log.d(TAG, "onItemClick: favorite category....");
                        favoriteClicked = true;
                        chanList.setAdapter(null);
                        new getAllFavChannelsTask().execute();
                    } else {
                        // Rows from 2 up map to category position - 1: row 2 gives category 1, row
                        // 5 gives category 4. Category 0 is reached only through row 0.
                        cat = ChannelManager.getCategories().get(position - 1);
                        Log.d(TAG, "onItemClick: "+cat.getId()+" "+cat.getTitle() +" "+position);
                        if (adapter == null)
                            adapter = new MovieAdapter(ChannelsNewActivity.this);
                        adapter.setCategory(cat);
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if(cat!=null && ChannelManager.getChannelList().size()>0)
                            currentChannels.addAll(ChannelManager.getChannelList());
                        } else {
                            if(cat!=null && cat.getChannels().size()>0)
                            currentChannels.addAll(cat.getChannels());
                        }
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        } else {
                            if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        }
                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Taps choose by state: a censored channel before the PIN is accepted shows the PIN
        // dialog, favourites mode opens FavoriteChannelsActivity, and any other tap opens
        // MainChannelsPlayer for a result.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                try {
                    // Taps are ignored while a long-press dialog is open. Every button of that
                    // dialog sets onLongClick back to false.
                    if (onLongClick) return;
                    Channel chosenChannel = currentChannels.get(pos);

                    // The position is kept, and onApplyPin continues the launch only if the PIN
                    // entered matches the parent password.
                    if (chosenChannel.isCensored() && authenticateAdult) {
                        clickedChannelIndex = pos;

                        new PinDialog(ChannelsNewActivity.this, ChannelsNewActivity.this).show();
                    } else {

                        Log.d(TAG, "onItemClick: "+chosenChannel.getArchiveDuration() + listItemsPosition);


                        // In favourites mode the favourites screen starts without a result.
                        // Otherwise request code 9890 is used, and onActivityResult matches it to
                        // rebuild currentChannels.
                        if (favoriteClicked) {
                            Intent intent = new Intent(ChannelsNewActivity.this, FavoriteChannelsActivity.class);
                            intent.putExtra(CURRENT_CHANNEL_INDEX, pos);
                            intent.putExtra(CURRENT_CHANNEL, chosenChannel);
                            intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                            intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                            intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ChannelsNewActivity.this, MainChannelsPlayer.class);
                            intent.putExtra(CURRENT_CHANNEL_INDEX, pos);
                            intent.putExtra(CURRENT_CHANNEL, chosenChannel);
                            intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                            intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                            intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                            startActivityForResult(intent, 9890);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });

        // A long press asks to add the channel to favourites, or in favourites mode to remove it.
        // Either change is then pushed to the server as the full list of stored ids.
        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

                onLongClick = true;
                Channel selectedChannel = currentChannels.get(pos);
                selectedChannelName = selectedChannel.channelName();
                // The channel id, as a string, is the key stored in FavouriteDB and sent to the
                // server.
                selectedChannelNumber = String.valueOf(selectedChannel.channelId());
                Log.d(TAG, "onItemLongClick: "+selectedChannel.channelId());
                AlertDialog favoriteDialog = new AlertDialog.Builder(ChannelsNewActivity.this, R.style.AlertDialogTheme).create();

                if (favoriteClicked) {
                    favoriteDialog.setTitle("Remove Channel");
                    favoriteDialog.setMessage("Do you want to remove channel " + selectedChannelName + " from Favorite?");
                    favoriteDialog.setCancelable(false);
                    favoriteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After removal, the remaining ids are joined with trailing commas.
                            // Ids 5 and 9 give "5,9,", which is cut to "5,9" before it is sent.
                            // The favourites grid is then fetched again from the server.
                            fav.removeChannel(selectedChannelNumber);
                            String channelnumbers = "";
                            Vector<String> favoriteChannelNumbers = fav.allChannels();
                            for (int i = 0; i < favoriteChannelNumbers.size(); i++) {
                                channelnumbers = channelnumbers + favoriteChannelNumbers.get(i) + ",";
                            }
                            // With no ids left, an empty string is sent, since cutting the last
                            // character of an empty string would throw.
                            if (channelnumbers.isEmpty()) {
                                new sendFavChannelsInfoTask().execute("");
                                new getAllFavChannelsTask().execute();
                            } else {
                                Log.d(TAG, "onClick: "+channelnumbers.substring(0, channelnumbers.length() - 1));
                                new sendFavChannelsInfoTask().execute(channelnumbers.substring(0, channelnumbers.length() - 1));
                                new getAllFavChannelsTask().execute();
                            }
                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity.this);
                        }
                    });
                    favoriteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity.this);
                        }
                    });
                    favoriteDialog.show();
                } else {
                    favoriteDialog.setTitle("Add Channel");
                    favoriteDialog.setMessage("Do you want to add channel " + selectedChannelName + " to Favourite?");
                    favoriteDialog.setCancelable(false);
                    favoriteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An id that is already stored only shows a toast, and nothing is
                            // sent.
                            if (fav.allChannels().contains(selectedChannelNumber)) {
                                Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                            } else {
                                fav.addChannel(selectedChannelNumber);
                                String channelnumbers = "";
                                Vector<String> favoriteChannelNumbers = fav.allChannels();
                                for (int i = 0; i < favoriteChannelNumbers.size(); i++) {
                                    channelnumbers = channelnumbers + favoriteChannelNumbers.get(i) + ",";
                                }
                                // The newly added id makes the joined string non-empty here, and
                                // its trailing comma is cut before sending.
                                Log.d(TAG, "onClick: "+channelnumbers.substring(0, channelnumbers.length() - 1));
                                new sendFavChannelsInfoTask().execute(channelnumbers.substring(0, channelnumbers.length() - 1));
                            }

                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity.this);
                        }
                    });
                    favoriteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onLongClick = false;
                            Launcher.hideActionBar(ChannelsNewActivity.this);

                        }
                    });
                    favoriteDialog.show();
                }
                return false;
            }
        });
        // Selection changes, such as D-pad moves over the grid, drive paging ahead of what the
        // user reaches.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // One-based, so it can be compared with the count of loaded channels.
                    selPos = pos + 1;
                    // Favourites have no pages, so paging is skipped in that mode.
                    if (listItemsPosition != 1) {
                        // Three pages are fetched at a time. With maxPageItems 14, selVal is 42.
                        // Selecting position 41 gives selPos 42 and remainder 0. If 42 channels
                        // are loaded and the total is larger, pageIndex is 42 / 14 = 3, so the
                        // range 3 to 4 is queued.
                        selVal = (currentCategory.getMaxPageItems()) * 3;
                        selModResult = selPos % selVal;
                        Log.d(TAG, "onItemSelected: "+selModResult);
                        if (currentChannels.size() < currentCategory.getTotalItems() && selPos == currentChannels.size() && selModResult == 0) {
                            int pageIndex = selPos / currentCategory.getMaxPageItems();
                            downloadMovieList(currentCategory, pageIndex, pageIndex + 1);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // A request with no category first fetches the category list, then the first page of the
        // first category.
        downloadMovieList(null, 0, 1);

        // Cleared because the static flag may still be true from an earlier instance's onDestroy.
        destroying = false;

        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Whenever the navigation or status bar comes back, it is hidden again two seconds later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Launcher.hideActionBar(ChannelsNewActivity.this);
                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * The menu key opens the programme listing of the selected channel when its archive field is
     * "1". With no selection, selPos is 0, get(-1) throws, and the catch swallows it. The key
     * event is always passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                try {
                    Channel ch = currentChannels.get(selPos - 1);
                    Toast.makeText(this, ""+ch.channelName(), Toast.LENGTH_SHORT).show();
                    if (ch.getArchive().equals("1")) {
                        Intent intent = new Intent(this, EpgListingsActivity.class);
                        intent.putExtra("chid", ch.channelId());
                        intent.putExtra("duration", ch.getArchiveDuration());
                        startActivityForResult(intent, 12219);
                    } else {
                        Toast.makeText(this, "No Data Available...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same work as the menu key, wired as a view click handler.
     */
    public void upperText(View v) {
        // Like the menu key: with no grid row selected (selPos 0) there is no channel to list.
        try {
            Channel ch = currentChannels.get(selPos - 1);
            Toast.makeText(this, ""+ch.channelName(), Toast.LENGTH_SHORT).show();
            if (ch.getArchive().equals("1")) {
                Intent intent = new Intent(this, EpgListingsActivity.class);
                intent.putExtra("chid", ch.channelId());
                intent.putExtra("duration", ch.getArchiveDuration());
                startActivityForResult(intent, 12219);
            } else {
                Toast.makeText(this, "No Data Available...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }


    /**
     * The indicator is shown only on KitKat and later, and nothing in this class hides it again.
     */
    void showProgresss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        }

    }



    /**
     * Both getters return the snapped sizes from onCreate, or 0 before any onCreate has run.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    /**
     * Every result ends with the action bar hidden again.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode+"listpos="+listItemsPosition);
        // Request code 100 queues a category download again if the category list is still empty.
        if (requestCode == 100) {
            if (ChannelManager.getCategories().isEmpty()) {
                downloadMovieList(null, 0, 1);
            }
        } else if (requestCode == 9890 && listItemsPosition != 1) {
           // Returning from the player outside favourites mode, currentChannels is rebuilt from
           // the model, which may have gained pages meanwhile. Row 0 takes the global channel
           // list, and row n takes category n-1.
           Log.d(TAG, "onActivityResult: Calls: "+listItemsPosition);
           currentChannels.clear();
           if(listItemsPosition == 0) {
               currentChannels.addAll(ChannelManager.getChannelList() );
           } else {
               currentChannels.addAll(ChannelManager.getCategories().get(listItemsPosition-1).getChannels());
           }
        }
        Launcher.hideActionBar(this);
    }


    /**
     * Records the connecting state and marks it as not yet read.
     */
    public void setConnecting(boolean c) {
        isConnecting = c;
        isConnectRead = false;
    }


    /**
     * Adds a page request unless an equal one is still queued, then tries to start the queue head.
     * The grid asks for positions 14 to 27 one by one with maxPageItems 14, but they all compute
     * page 1 and leave only one queue entry.
     */
    public void downloadMovieList(Category cat, int startIndex, int endIndex) {


        DownloadItem d = new DownloadItem(cat, startIndex, endIndex);
        boolean found = false;
        for (DownloadItem i : downloads) {
            if (i.equals(d)) {
                found =true;
                 Log.d("downloads","found same download item "+startIndex+" "+endIndex);
                break;
            }
        }

        // Once a request has completed and left the queue, the same page can be queued again.
        if (!found) {
            downloads.add(d);
        }
        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    // Starts the next queued download unless one is already running
    void dequeueDownload() {
        // Does nothing while a task runs. onMovieListDownloaded calls this again after removing
        // the finished head.
        if (!downloads.isEmpty() && !gettingMovieList) {
            DownloadItem item = downloads.get(0);
            gettingMovieList = true;
            // The previous task only gets its own canceled flag set, which stops its retry loop at
            // the next check.
            if (currentDownloadTask != null) {
                currentDownloadTask.Cancel();
            }
            Log.d(TAG, "dequeueDownload: ");
            currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
            currentDownloadTask.execute();
        }
    }

    /**
     * Sets the static destroying flag first, so a download that finishes later does not touch this
     * screen, then cancels the running task.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        // cancel(true) may interrupt the task's background thread, but its onPostExecute does not
        // run after a cancel.
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;
        // Any separate download thread that is still alive is stopped as well.
        if (currentDownloadThread != null && currentDownloadThread.isAlive()) {
            currentDownloadThread.stop();
        }
        currentDownloadThread = null;
        super.onDestroy();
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
                if (!favoriteClicked && (currentCategory == null || currentCategory == pageCat)) {
                    currentChannels.addAll(page);
                }
            }
        });
    }

    /**
     * Runs on the UI thread after every page task, even one that failed early. It refreshes the
     * grid, advances the queue, and shows an error dialog if the protocol reported a failure.
     */
    public void onMovieListDownloaded(Category cat) {
        // An early return here leaves the finished item at the queue head and gettingMovieList
        // true, so nothing more downloads.
        if (destroying) return;
        Log.d(TAG, "onMovieListDownloaded:");
        // The first completion creates the grid adapter. Later completions only refresh it.
        if (adapter == null) {
            Log.d(TAG, "onMovieListDownloaded: if");
            // With no category, the grid starts on category 0 (none when no categories arrived).
            if(cat==null && !ChannelManager.getCategories().isEmpty())
            cat = ChannelManager.getCategories().get(0);
            // With no categories at all, cat stays null and the grid keeps no adapter.
            if (cat != null) {
                Log.d(TAG, "onMovieListDownloaded: comes in else "+cat.getChannels().size());
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
            }
        } else {
            Log.d(TAG, "onMovieListDownloaded: else");
            adapter.notifyDataSetChanged();
            // Below KitKat the adapter is attached again and the last asked-for position is
            // restored. Later versions only redraw the grid.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int selection = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(selection);
            } else {
                chanList.invalidate();
            }
        }
        // The finished head is removed before the next request starts, so that request becomes the
        // new head.
        downloads.remove(0);
        gettingMovieList = false;
        dequeueDownload();

        // Only one error dialog exists at a time. Dismissing it by any means finishes this
        // activity.
        if (StalkerProtocol.getLastError() != 0 && (errorDialog == null || !errorDialog.isShowing())) {
            // show error
            if (Constants.stalkerProtocolStatus == 1) {
                // Status 1 selects the account message, and any other status selects the
                // connection message.
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Account Expired");
                errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        finish();
                    }
                });
                // A failure to show the dialog is ignored.
                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            } else {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error ");
                errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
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

    /**
     * True until the first onMoviesListUpdate builds the category list.
     */
    boolean catsListEmpty = true;
    /**
     * Kept so that a second error does not stack another dialog on one that is showing.
     */
    AlertDialog errorDialog = null;
    /**
     * Created lazily, then shared by category clicks and download callbacks. Category changes only
     * call setCategory on it.
     */
    MovieAdapter adapter;


    /**
     * Called on the UI thread through onProgressUpdate once categories have been stored. The first
     * call builds the category list, focuses it and selects row 0. Later calls refresh the grid
     * for the given category, falling back to category 0.
     */
    public void onMoviesListUpdate(Category cat) {

        // Each later call keeps the category adapter built here.
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if ");
            ChannelCustomArrayAdapter arrayAdapter = new ChannelCustomArrayAdapter(this, ChannelManager.getCategoriesString());
            catsList.setAdapter(arrayAdapter);
            catsList.invalidate();
            catsListEmpty = false;
            catsList.requestFocus();
            catsList.setSelection(0);
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            // A null category means the category list was being fetched, so the grid shows the
            // first category.
            if (cat == null) {
                Log.d(TAG, "onMoviesListUpdate: "+"cat is null");
                cat = ChannelManager.getCategories().get(0);
            }
            // When an adapter already exists, it is refreshed only while a download is in
            // progress.
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int selection = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(selection);
                } else {
                    chanList.invalidate();
                }

            }
        }
    }


    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    public static ChannelsNewActivity getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    /**
     * A match, compared ignoring case, launches the saved channel and turns the PIN off until the
     * next category click. A wrong PIN does nothing, and the user can tap again.
     */
    @Override
    public void onApplyPin(String pin) {
        try {
            Log.d(TAG, "onApplyPin:");
            if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {
                Channel selectedChannel = currentChannels.get(clickedChannelIndex);
                // The player is opened with request code 9890, the same as a normal tap, even in
                // favourites mode.
                authenticateAdult = false;

                Intent intent = new Intent(this, MainChannelsPlayer.class);

                intent.putExtra(CURRENT_CHANNEL_INDEX, clickedChannelIndex);
                intent.putExtra(CURRENT_CHANNEL, selectedChannel);
                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                startActivityForResult(intent, 9890);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling leaves the grid and clickedChannelIndex as they were.
     */
    @Override
    public void onCancelPin() {
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Fetches one page range on a background thread. It logs in first when there is no token or a
     * retry is pending. Without a category, it fetches the category list and then the first page
     * of the first category. Each page joins currentChannels through addDownloadedPage.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {

        ChannelsNewActivity context;
        int start=0,end=0;
        /**
         * Separate from AsyncTask cancellation and checked only at the end of each loop pass, so a
         * running request completes first.
         */
        boolean canceled = false;
        public void Cancel() {
            canceled = true;
        }
        Category cat;


        public DownloadMovieList(ChannelsNewActivity pContext, Category cat, int startIndex, int endIndex) {
            context = pContext;
            start=startIndex;
            end = endIndex;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Set here as well, since the flag may have been cleared while this task was
                // queued.
                context.gettingMovieList = true;
                Log.d(TAG, "doInBackground: called");
                int err = 0;
                int times = 0;
                // A pass repeats only when err is set, which only the category-list branch does.
                // So a request for a given category runs once.
                do {
                    // (re)authenticate when there is no token yet or the last attempt failed
                    if (err != 0 || StalkerThread.getAuth() == null) {

                        Log.d(TAG, "doInBackground: inside ");
                        int st;
                        String token;
                        // A new token is stored for every later call. A non-zero profile status
                        // ends the task early, except when status 2 comes with stored credentials:
                        // then doAuth runs and profiles are fetched again, which must return 0.
                        // Every early return still reaches onPostExecute.
                        token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                        StalkerThread.setAuth(token);
                        st = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                        if (st == 2 && StalkerThread.getActiveServer().isCredetialUsed()) { // need auth
                            if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token,
                                    StalkerThread.getActiveServer().getUsername(),
                                    StalkerThread.getActiveServer().getPassword())) {
                                return null;
                            }
                            st = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                            if (st != 0) {

                                return null;
                            }

                        } else if (st != 0) {
                            return null;
                        }

                    }

                    if(cat==null) {
                        Vector<Category> result = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost() , StalkerThread.getAuth());
                        // retry up to three times on 403
                        if (StalkerProtocol.getLastError() == 403 && ++times < 3) {
                            // Counting requests: the first 403 sets times to 1 and the second sets
                            // it to 2, so both retry. A third 403 sets times to 3 and stops. That
                            // makes at most three category-list requests.
                            err = 1;
                        } else {
                            err = 0;
                        }
                        // An empty category list with err 0 leaves the loop with nothing stored.
                        if (!result.isEmpty()) {
                            ChannelManager.updateCategories(result, ChannelsNewActivity.this);
                            // publishProgress makes onMoviesListUpdate run on the UI thread while
                            // this thread goes on to fetch the first category's page.
                            publishProgress(aurl);
                            Vector<Channel> pageChannels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost() , StalkerThread.getAuth(),result.get(0),start,end);
                            addDownloadedPage(result.get(0), pageChannels);
                            Log.d(TAG, "doInBackground: if "+currentChannels.size());
                            // Pages fetched this way also go into the global channel list that the
                            // "*" category reads.
                            ChannelManager.updateChannelList(pageChannels);
                            return null;
                        }

                    } else {
                        Vector<Channel> pageChannels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost() , StalkerThread.getAuth(),cat,start,end);
                        addDownloadedPage(cat, pageChannels);
                        Log.d(TAG, "doInBackground: else "+currentChannels.size()+" "+cat.getTitle());
                        // Only a category titled "ALL", compared ignoring case, also feeds its
                        // pages into the global channel list.
                        if(cat.getTitle().equalsIgnoreCase("ALL")){
                            ChannelManager.updateChannelList(pageChannels);
                        }
                    }
                } while (err != 0 && !canceled);

            } catch (Exception e) {
                // Exceptions are swallowed, and onPostExecute still runs, so the queue moves on.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread, where the category list and the grid can be changed.
         */
        @Override
        protected final void onProgressUpdate(String... progress) {
            ChannelsNewActivity.this.onMoviesListUpdate(cat);
        }

        /**
         * Reports completion through the activity passed in, whatever the outcome.
         */
        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }
    }


    /**
     * Grid adapter for one category. Its count is the server's total, not the loaded count, so
     * cells beyond the loaded channels show "Loading..." and queue the page that holds them.
     */
    class MovieAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        Category cat;
        /**
         * Last position passed to getItemId. Below KitKat it is used to restore the selection
         * after the adapter is attached again.
         */
        int lastId = -1;

        public MovieAdapter(Context pContext) {
            context = pContext;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The only place currentCategory is set, so the paging in onItemSelected follows whatever
         * the grid shows.
         */
        public void setCategory(Category c) {
            cat = c;
            currentCategory = c;
        }

        public Category getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * Total items reported by the server, so the grid lays out every cell before the channels
         * are loaded.
         */
        public int getCount() {
            return cat.getTotalItems();
        }

        public Object getItem(int position) {

            // Null for negative positions, and for positions whose page has only just been queued.
            if (position < 0) return null;
            if(cat.getId().equalsIgnoreCase("*")) {
                // Page index is the position divided by the page size. With maxPageItems 14,
                // position 30 gives page 2, and the range 2 to 3 is queued.
                if(position>=ChannelManager.getChannelList().size() && position < cat.getTotalItems()){
                    int startIndex = position/cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if "+startIndex);
                    downloadMovieList(cat, startIndex,startIndex+1);
                    return null;
                } else
                return ChannelManager.getChannelList().get(position);
            } else {
                if(position>= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int startIndex = position/cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if "+startIndex);
                    downloadMovieList(cat, startIndex, startIndex+1);
                    return null;
                } else
                    return cat.getChannels().get(position);
            }
        }

        /**
         * Below KitKat this also calls getItem, which can queue the page for that position.
         */
        public long getItemId(int position) {
            lastId = position;
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                getItem(lastId);
            }
            return position;

        }

        /**
         * Reuses a recycled cell when one is given. A loaded channel gets its number and name, an
         * archive icon and a logo, and an unloaded position gets "Loading..." and queues its page.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.text_item, parent, false);
            } else {
                itemView = convertView;
            }
            TextView channelName = itemView.findViewById(R.id.chan_name);
            ImageView channelLogo = itemView.findViewById(R.id.chan_logo);
            ImageView timeShiftImage = itemView.findViewById(R.id.timeshift_clock);


            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() &&
                        position < cat.getTotalItems()) {
                    int startIndex = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: if "+position+" "+cat.getMaxPageItems());
                    downloadMovieList(cat, startIndex, startIndex + 1);
                    // The page for this cell is queued, and the cell shows a loading text until a
                    // later redraw.
                    channelName.setText("Loading...");
                } else {
                    Channel chan = ChannelManager.getChannelList().get(position);
                    // The text is set only when the channel has a non-empty number.
                    if(chan.channelNumber()!=null && !chan.channelNumber().isEmpty())
                        channelName.setText(chan.channelNumber()+"  "+ chan.channelName());

                    // Any archive value other than "0" shows the timeshift icon, while the menu
                    // key opens listings only for "1".
                    if(!chan.getArchive().equals("0")) {
                        timeShiftImage.setImageResource(R.drawable.timeshiftlogo);
                    } else {
                        timeShiftImage.setImageResource(R.drawable.transparentsmall);
                    }

                    // An empty logo URL loads the placeholder drawable. Otherwise the placeholder
                    // shows until Picasso loads the logo.
                    try {
                        if (chan.logoUrl().isEmpty()) {
                            Picasso.with(ChannelsNewActivity.this).load(R.drawable.placefinal2).into(channelLogo);
                        } else {
                            Picasso.with(ChannelsNewActivity.this).load(chan.logoUrl()).placeholder(R.drawable.placefinal2).into(channelLogo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (position >= cat.getChannels().size() &&
                        position < cat.getTotalItems()) {
                    int startIndex = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: else "+startIndex);
                    downloadMovieList(cat, startIndex, startIndex + 1);
                    channelName.setText("Loading...");
                } else {
                    Channel chan = cat.getChannels().get(position);
                    if(chan.channelNumber()!=null && !chan.channelNumber().isEmpty())
                        channelName.setText(chan.channelNumber() + "  "  +chan.channelName());


                    if(!chan.getArchive().equals("0")) {
                        timeShiftImage.setImageResource(R.drawable.timeshiftlogo);
                    } else {
                        timeShiftImage.setImageResource(R.drawable.transparentsmall);
                    }
                    try {
                        if (chan.logoUrl().isEmpty()) {
                            Picasso.with(ChannelsNewActivity.this).load(R.drawable.placefinal2).into(channelLogo);
                        } else {
                            Picasso.with(ChannelsNewActivity.this).load(chan.logoUrl()).placeholder(R.drawable.placefinal2).into(channelLogo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return itemView;
        }
    }

    /**
     * Fetches the server's favourite channels in the background into ChannelManager and the task's
     * own vector, then shows that vector in the grid.
     */
    public class getAllFavChannelsTask extends AsyncTask<String, String, String> {
        /**
         * Starts empty, so if the fetch throws, the grid shows no channels.
         */
        Vector<Channel> favourites = new Vector<Channel>();

        @Override
        protected String doInBackground(String... params) {
            try {
                // The cached favourites are cleared before the fetch, so a failed fetch leaves
                // them empty.
                ChannelManager.favoriteChannels.clear();
                favourites = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(favourites);
                Log.d(TAG, "doInBackground: "+favourites.size() +" "+ChannelManager.getfavoriteChannels().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // This replaces currentChannels with the server's favourites vector, on the UI thread
            // where the grid and the taps read it. Taps in favourites mode index into it.
            currentChannels.clear();
            currentChannels = favourites;

            customeFavoriteAdapter = new com.talralix.xtreamclient.Adapters.CustomeFavoriteAdapter(ChannelsNewActivity.this, R.layout.text_item, currentChannels);

            customeFavoriteAdapter.notifyDataSetChanged();
            chanList.setAdapter( customeFavoriteAdapter );
        }
    }
    /**
     * Sends the comma-separated favourite ids in params[0] to the server, using the stored token.
     * Failures are only logged, and the result is not used.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                StalkerProtocol.sendFavChannels(
                        StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), params[0]
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }
}
