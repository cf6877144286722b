package com.talralix.xtreamclient;

import android.os.Bundle;

/**
 * The radio screen: the preview channel screen over the portal's radio lists. The list type is
 * "radio" while this screen lives, so every portal call it makes asks for radio.
 */
public class RadioPlayerActivity extends ChannelsNewActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Launcher.channelListType = "radio";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Launcher.channelListType = "live";
    }
}
