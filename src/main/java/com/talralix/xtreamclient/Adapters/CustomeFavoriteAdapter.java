/*
 * Fills the favourite-channel grid cells one at a time. Each call reuses the recycled row when
 * there is one, looks up every view by id and binds only the views that exist, so layouts that
 * lack some of these views still work. The logo is loaded through Picasso from the channel's logo
 * URL.
 */
package com.talralix.xtreamclient.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.R;

import java.util.Vector;

/**
 * The favourites grid of the channel screens. Rows use the layout the caller passes and bind what
 * it holds: the logo (R.id.chan_logo), "number  name" (R.id.chan_name) and the timeshift icon
 * (R.id.timeshift_clock), the same way the screens' own grid adapters do.
 */
public class CustomeFavoriteAdapter extends ArrayAdapter<Channel> {

    private final Context context;
    private final int layoutId;
    private final Vector<Channel> channels;

    public CustomeFavoriteAdapter(Context context, int layoutId, Vector<Channel> channels) {
        super(context, layoutId, channels);
        this.context = context;
        this.layoutId = layoutId;
        this.channels = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A new row is inflated only when no recycled one is given; attachToRoot is false because
        // the list adds the returned row itself.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutId, parent, false);
        }
        Channel chan = channels.get(position);

        TextView channelName = rowView.findViewById(R.id.chan_name);
        ImageView channelLogo = rowView.findViewById(R.id.chan_logo);
        ImageView timeShiftImage = rowView.findViewById(R.id.timeshift_clock);

        if (channelName != null) {
            // With number "12" and name "News" the cell shows "12  News" (two spaces); a null or
            // empty number leaves just "News".
            if (chan.channelNumber() != null && !chan.channelNumber().isEmpty())
                channelName.setText(chan.channelNumber() + "  " + chan.channelName());
            else
                channelName.setText(chan.channelName());
        }

        if (timeShiftImage != null) {
            // Any archive value other than "0" shows the timeshift clock. The transparent image
            // clears the clock from a recycled row.
            if (!"0".equals(chan.getArchive())) {
                timeShiftImage.setImageResource(R.drawable.timeshiftlogo);
            } else {
                timeShiftImage.setImageResource(R.drawable.transparentsmall);
            }
        }

        if (channelLogo != null) {
            try {
                // An empty logo URL loads the placeholder drawable alone instead of a URL request.
                if (chan.logoUrl() == null || chan.logoUrl().isEmpty()) {
                    Picasso.with(context).load(R.drawable.placefinal2).into(channelLogo);
                } else {
                    Picasso.with(context).load(chan.logoUrl()).placeholder(R.drawable.placefinal2).into(channelLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowView;
    }
}
