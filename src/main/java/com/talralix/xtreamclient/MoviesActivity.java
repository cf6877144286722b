package com.talralix.xtreamclient;

import android.os.Bundle;

/**
 * The Movies tile: the preview channel screen over the portal's VOD lists. The list type is "vod"
 * while this screen lives, so every portal call it makes asks for VOD.
 */
public class MoviesActivity extends ChannelsNewActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so everything the parent starts there already sees "vod".
        Launcher.channelListType = "vod";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Always falls back to "live", not to the type that was set before this screen opened.
        Launcher.channelListType = "live";
    }
}
