/*
 * Shows a list of FileEntry rows and picks each row's icon from the entry type. The adapter reads
 * the list it was given directly, without copying it.
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * FileBrowserDialog's rows, each an IconTextView. The item id is the position, so "../" (always
 * first when present) has id 0.
 */
public class FileListAdapter extends BaseAdapter {
    private final Context context;
    private final List<FileEntry> entries;

    public FileListAdapter(Context context, List<FileEntry> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileEntry entry = entries.get(position);
        // A new IconTextView is built on every call and convertView is ignored, so rows are never
        // recycled.
        IconTextView row = new IconTextView(context);
        row.setText(entry.getName());
        switch (entry.getType()) {
            case 0:
                row.setImageResource(R.drawable.ic_arrow_back);
                break;
            case 1:
                row.setImageResource(R.drawable.ic_folder);
                break;
            // Any type other than 0 or 1 gets the file icon.
            default:
                row.setImageResource(R.drawable.ic_file);
                break;
        }
        return row;
    }
}
