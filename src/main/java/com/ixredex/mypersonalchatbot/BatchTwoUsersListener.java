package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.g.b_2;
import com.vk.sdk.g.d_2;
import com.vk.sdk.g.h_2;

/**
 * Handles the batch from ConversationLoadListener case 3: index 0 is friendRequest, index 1 the
 * users.
 */
class BatchTwoUsersListener extends b_2.b_3 {
    final ConversationLoadListener listener;

    BatchTwoUsersListener(ConversationLoadListener listener1) {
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
            // Appends to names, ids and images together so the parallel lists stay aligned.
            if (!listener.excludedIds.contains(Integer.toString(user.a()))) {
                listener.fragment.names.add(user.b+" "+user.c);
                listener.fragment.ids.add(Integer.toString(user.a()));
                listener.fragment.images.add(user.f);
            }
        }
        usersCount = ((VKList) responses[1].c).a();
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[1].c).get(i);
            // Skips users with b0 or c0 set and ids already added from index 0, so nobody is
            // listed twice.
            if(!user.b0 && !user.c0 && !listener.fragment.ids.contains(String.valueOf(user.a()))) {
                listener.fragment.names.add(user.b+" "+user.c);
                listener.fragment.ids.add(Integer.toString(user.a()));
                listener.fragment.images.add(user.f);
            }
        }
        // The picker opens only after both responses are appended.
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
