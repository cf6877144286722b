package com.talralix.xtreamclient.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.R;

import java.util.Vector;

/**
 * The favourites list in FavoriteChannelsActivity's channel list dialog. Rows use the layout the
 * caller passes and bind the name (R.id.dialog_channel_name) and the number
 * (R.id.dialog_channel_number), like MainChannelsPlayer's channel dialog rows.
 */
public class CustomFavoriteListviewAdapter extends ArrayAdapter<Channel> {

    /**
     * The inflater is taken from this context, so it should be the activity's context for the
     * dialog's theme to apply.
     */
    private final Context context;
    private final int layoutId;
    /**
     * This is the same vector the ArrayAdapter shows, so changes to it appear after
     * notifyDataSetChanged().
     */
    private final Vector<Channel> channels;

    public CustomFavoriteListviewAdapter(Context context, int layoutId, Vector<Channel> channels) {
        super(context, layoutId, channels);
        this.context = context;
        this.layoutId = layoutId;
        this.channels = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // A recycled row is reused as is; only a missing row is inflated.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutId, parent, false);
        }
        Channel chan = channels.get(position);

        TextView channelName = rowView.findViewById(R.id.dialog_channel_name);
        TextView channelNumber = rowView.findViewById(R.id.dialog_channel_number);

        // Either view may be absent from the passed layout, so each is bound only when found.
        if (channelName != null) {
            channelName.setText(chan.channelName());
        }
        if (channelNumber != null) {
            // A recycled row must not keep the previous channel's number.
            if (chan.channelNumber() != null && !chan.channelNumber().isEmpty()) {
                channelNumber.setVisibility(View.VISIBLE);
                channelNumber.setText(chan.channelNumber());
            } else {
                channelNumber.setText("");
            }
        }
        return rowView;
    }
}
