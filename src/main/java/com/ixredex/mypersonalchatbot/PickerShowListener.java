package com.ixredex.mypersonalchatbot;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Show listener of the conversation picker. The "use custom conversation" button starts hidden
 * (the field is empty; the fragment's TextWatcher shows it) and takes the typed id as the chosen
 * conversation.
 */
class PickerShowListener implements DialogInterface.OnShowListener {
    final ScheduledMessagesFragment fragment;
    final AlertDialog alert;
    final EditText editText;
    final ListView listView;

    PickerShowListener(ScheduledMessagesFragment fragment, AlertDialog alert, EditText editText, Map<String, String> accounts,
                       String templateId, List<ScheduledMessagesFragment.ConversationItem> conversations,
                       ScheduledMessagesFragment.ConversationAdapter adapter, ListView listView) {
        this.fragment = fragment;
        this.alert = alert;
        this.editText = editText;
        this.listView = listView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        View button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list's click listener sets the peer text and selectedPeerName to the row and
                // closes the picker; a one-row adapter makes the typed id that row whatever the
                // search shows.
                String id = editText.getText().toString();
                listView.setAdapter(fragment.new ConversationAdapter(fragment.getActivity(), Collections.singletonList(
                        fragment.new ConversationItem("file:///android_asset/no_photo.png", id, id))));
                listView.performItemClick(null, 0, 0);
            }
        });
    }
}
