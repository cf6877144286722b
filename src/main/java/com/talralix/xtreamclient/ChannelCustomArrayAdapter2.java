package com.talralix.xtreamclient;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Category titles of ChannelsNewActivity2's category list, one row each (the favourites row at
 * position 1 as ChannelManager.getCategoriesString() places it).
 */
public class ChannelCustomArrayAdapter2 extends ArrayAdapter<String> {

    public ChannelCustomArrayAdapter2(Context context, List<String> values) {
        // With no text view id, ArrayAdapter needs this layout's root to be a TextView.
        super(context, R.layout.channel_category_row2, values);
    }
}
