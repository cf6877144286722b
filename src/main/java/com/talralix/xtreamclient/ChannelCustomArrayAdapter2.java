package com.talralix.xtreamclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Category titles of ChannelsNewActivity2's category list, one row each (the favourites row at
 * position 1 as ChannelManager.getCategoriesString() places it).
 */
public class ChannelCustomArrayAdapter2 extends ArrayAdapter<String> {

    private final Context context;
    private final List<String> values;

    public ChannelCustomArrayAdapter2(Context context, List<String> values) {
        super(context, R.layout.channel_category_row2, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.channel_category_row2, parent, false);
        }
        TextView title = (TextView) rowView.findViewById(R.id.category_row_title);
        title.setText(values.get(position));
        return rowView;
    }
}
