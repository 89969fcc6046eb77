package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.g.b_2;
import com.vk.sdk.g.d_2;
import com.vk.sdk.g.h_2;

/**
 * Handles the single-request batch from ConversationLoadListener case 4, sent when there are no
 * extra groups or users to look up.
 */
class BatchUsersListener extends b_2.b_3 {
    final ConversationLoadListener listener;

    BatchUsersListener(ConversationLoadListener listener1) {
        listener = listener1;
    }

    @Override
    public void a(h_2[] responses) {
        super.a(responses);
        if (!listener.fragment.isAdded()) return;
        //Парсинг ответов
        int usersCount = ((VKList) responses[0].c).a();
        VKApiUserFull user;
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[0].c).get(i);
            // Ids in excludedIds are left out; each kept entry is appended to all three parallel
            // lists.
            if (!listener.excludedIds.contains(Integer.toString(user.a()))) {
                listener.fragment.names.add(user.b+" "+user.c);
                listener.fragment.ids.add(Integer.toString(user.a()));
                listener.fragment.images.add(user.f);
            }
        }
        // The progress bar is hidden only after the picker is shown.
        listener.fragment.showChatPicker(listener.excludedIds, listener.chatNames, listener.chatImages, listener.resultList);
        listener.fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void a(d_2 error) {
        super.a(error);
        if (!listener.fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString())
                .save(listener.fragment.getActivity(), listener.fragment.formattedDate);
        Toast.makeText(listener.fragment.getActivity(), listener.fragment.getString(R.string.error_loading_list) + " "
                + error.toString(), Toast.LENGTH_LONG).show();
        listener.fragment.progressBar.setVisibility(View.GONE);
    }
}
