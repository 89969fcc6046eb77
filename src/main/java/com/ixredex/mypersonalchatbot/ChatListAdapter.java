/*
 * Binds each DialogItem to a recycled or newly inflated row. It loads the row's picture as a
 * circle and wires the remove and block buttons back to DialogsFragment, by position or by chat
 * id. Whether the block button shows depends on the chat id, so its visibility is set again on
 * every bind.
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the dialogs list. The layout is the picker row (chat_item): its check box is hidden here
 * and the count and the buttons are shown. The buttons are not focusable, so a tap on the row
 * still reaches the list's OnItemClickListener.
 */
public class ChatListAdapter extends ArrayAdapter<DialogItem> {
    private final int layout;
    private final DialogsFragment fragment;

    public ChatListAdapter(Context context, int layout, List<DialogItem> items, DialogsFragment fragment) {
        super(context, layout, items);
        this.layout = layout;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still has the visibility and listeners of the item it last showed. Every
        // branch below resets them, so a reused view never keeps stale buttons.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        final DialogItem item = getItem(position);
        convertView.findViewById(R.id.checkBox).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.main_product_text_tv)).setText(item.getName());
        TextView count = convertView.findViewById(R.id.chat_count);
        count.setText(item.getCount());
        count.setVisibility(View.VISIBLE);
        // The placeholder shows while the image loads, and the same drawable replaces a failed
        // load.
        Picasso.get().load(item.getImageUrl()).placeholder(R.drawable.no_photo).error(R.drawable.no_photo).transform(new CircleTransformation()).into((ImageView) convertView.findViewById(R.id.main_product_info_iv));
        View remove = convertView.findViewById(R.id.remove_button);
        remove.setVisibility(View.VISIBLE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time. The listener is replaced on every bind, so it
                // always matches the row's current item.
                fragment.removeDialog(position);
            }
        });
        // Blocking is offered on the "0000" (new users) row and on group chats.
        View block = convertView.findViewById(R.id.block_button);
        final boolean newUsers = item.getChatId().equals("0000");
        // Other ids are compared as numbers against ChatBotService_v3.CHATS. "0000" is tested
        // first as a string, and the || short-circuits, so that id never reaches the parse.
        if (newUsers || Long.parseLong(item.getChatId()) > ChatBotService_v3.CHATS) {
            block.setVisibility(View.VISIBLE);
            block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newUsers) {
                        fragment.loadFriendCandidates();
                    } else {
                        fragment.loadGroupMembers(item.getChatId());
                    }
                }
            });
        } else {
            // Hidden explicitly because a recycled view may have shown the button for a group
            // chat.
            block.setVisibility(View.GONE);
        }
        return convertView;
    }
}
