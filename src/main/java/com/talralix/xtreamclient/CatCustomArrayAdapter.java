/*
 * Shows each category name as a checkbox row, checked unless the name appears in hideCats. The
 * names come from the same Vector that is handed to ArrayAdapter, and getView reads them by
 * position.
 */
package com.talralix.xtreamclient;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.Vector;

public class CatCustomArrayAdapter extends ArrayAdapter<String> {

    private static final String TAG = "CatCustomArrayAdapter";
    private final Context context;
    private final Vector<String> values;
    private final Vector<String> hideCats;

    public CatCustomArrayAdapter(Context context, Vector<String> values, Vector<String> hideCats) {
        super(context, R.layout.text_item23, values);
        this.context = context;
        this.values = values;
        this.hideCats = hideCats;

        Log.d(TAG, "CatCustomArrayAdapter: constructor");
    }


    public interface onAddClickListener {
        void onAddItemClick(int pos);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        rowView = inflater.inflate(R.layout.text_item23, parent, false);

        final CheckBox item = rowView.findViewById(R.id.cat_checkbox);
        item.setText(values.get(position));

        // hidden categories are shown unchecked
        if (hideCats.contains(values.get(position)))
            item.setChecked(false);
        else
            item.setChecked(true);

        return rowView;
    }
}
