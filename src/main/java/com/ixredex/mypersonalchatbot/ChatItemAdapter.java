/*
 * Adapts a list of ChatItem objects to an AdapterView, binding each row's checkbox, title and
 * round image, and narrows the shown rows with a case-insensitive title filter. The full list
 * stays in allItems while visibleItems holds what getCount, getItem and getView see. NameFilter
 * builds a new visible list from allItems and swaps it in, then asks the view to redraw.
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChatItemAdapter extends BaseAdapter {

    /**
     * Starts as the same list object as allItems; after filtering it is either a new list of
     * matches or allItems again.
     */
    private List<ChatItem> visibleItems = null;
    private List<ChatItem> allItems;
    private Context context = null;
    private NameFilter filter;

    public ChatItemAdapter(Context context, List<ChatItem> items) {
        super();
        this.context = context;
        this.visibleItems = items;
        this.allItems = items;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter eagerly so the field is already set when callers ask for it.
        getFilter();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the view draws nothing instead of failing.
        return visibleItems != null ? visibleItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return visibleItems != null ? visibleItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a filter the same id can refer to a different
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatItemViewHolder holder;
        // A recycled row already carries its holder in the tag, so its child views are not looked
        // up again.
        if (convertView != null) {
           holder = (ChatItemViewHolder) convertView.getTag();
        } else {
          convertView = View.inflate(context, R.layout.chat_item, null);
            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            TextView textTV = convertView.findViewById(R.id.main_product_text_tv);
            ImageView infoIV = convertView.findViewById(R.id.main_product_info_iv);
            holder = new ChatItemViewHolder(convertView);
            holder.setCheckBox(checkBox);
            holder.setTextView(textTV);
            holder.setImageView(infoIV);
            convertView.setTag(holder);
        }
       // Position indexes the filtered list, not allItems.
       ChatItem chatItem = visibleItems.get(position);
        holder.getCheckBox().setChecked(chatItem.isChecked());
        holder.getTextView().setText(chatItem.getTitle());
        // The no_photo drawable is shown while loading and on failure, and CircleTransformation
        // crops the bitmap before it is set.
        Picasso.get().load(chatItem.getImageUrl()).placeholder(R.drawable.no_photo).error(R.drawable.no_photo).transform(new CircleTransformation()).into(holder.getImageView());
        return convertView;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new NameFilter();
        }
        return filter;
    }


    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();
            // Matching is a case-insensitive substring test: constraint "chat" upper-cases to
            // "CHAT" and matches a title "My Chat Bot". A null or empty constraint restores every
            // item.
            if (constraint != null && constraint.length() > 0) {
                List<ChatItem> filterList = new ArrayList<>();
                for (int i = 0; i < allItems.size(); i++) {
                    if ((allItems.get(i).getTitle().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {
                        filterList.add(allItems.get(i));
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                result.count = allItems.size();
                result.values = allItems;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Android runs this on the UI thread after performFiltering finishes on a worker
            // thread, so the swap and redraw happen where the view can be touched.
            visibleItems = (List<ChatItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
