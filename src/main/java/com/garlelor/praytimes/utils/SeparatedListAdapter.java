/*
 * Flattens several adapters into one list, putting each section's header row before its rows, in
 * the order addSection was called. getItem, getItemViewType and getView all walk the sections in
 * the same way. Position 0 within a section is its header, and positions 1..count map to the
 * section adapter at position minus 1. Otherwise the section's count plus one is subtracted and
 * the walk moves to the next section.
 */
package com.garlelor.praytimes.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.garlelor.praytimes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of titled sections: each section is a header row (R.layout.listheader) followed
 * by the rows of its own adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;

    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        // Titles are kept in an ArrayAdapter so header rows are built from R.layout.listheader,
        // using the same index as their section.
        headers = new ArrayAdapter<>(context, R.layout.listheader);
    }

    public void addSection(String title, Adapter adapter) {
        headers.add(title);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections)
            total += adapter.getCount() + 1;
        return total;
    }

    /** The section's title for a header row, else the section adapter's item. */
    @Override
    public Object getItem(int position) {
        for (int s = 0; s < sections.size(); s++) {
            Adapter adapter = sections.get(s);
            if (position == 0)
                return headers.getItem(s);
            if (position <= adapter.getCount())
                return adapter.getItem(position - 1);
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is the header. Each section's own types are shifted past the previous sections'
        // types, so rows of different sections never share recycled views.
        int total = 1;
        for (Adapter adapter : sections)
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections) {
            if (position == 0)
                return TYPE_HEADER;
            if (position <= adapter.getCount())
                return type + adapter.getItemViewType(position - 1);
            position -= adapter.getCount() + 1;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int s = 0; s < sections.size(); s++) {
            Adapter adapter = sections.get(s);
            if (position == 0)
                return headers.getView(s, convertView, parent);
            if (position <= adapter.getCount())
                return adapter.getView(position - 1, convertView, parent);
            position -= adapter.getCount() + 1;
        }
        return null;
    }
}
