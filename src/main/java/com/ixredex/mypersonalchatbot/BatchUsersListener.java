/*
 * Handles the single-request batch used when the conversations gave no extra users or communities,
 * so only the friends.get reply arrives at index 0. Each friend whose decimal id is not in
 * excludedIds is appended to the fragment's names, ids and images lists, keeping the three aligned
 * by position. The chat picker then opens with the listener's excluded ids, maps and result list.
 * Errors log the message with the fragment's date, show a long toast and hide the progress bar
 * without opening the picker.
 */
package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

class BatchUsersListener extends VKBatchRequest.VKBatchRequestListener {
    final ConversationLoadListener listener;

    BatchUsersListener(ConversationLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(VKResponse[] responses) {
        super.onComplete(responses);
        // Stops before touching the fragment's lists or resources if it was detached while the
        // request ran.
        if (!listener.fragment.isAdded()) return;
        //Парсинг ответов
        int usersCount = ((VKList) responses[0].parsedModel).size();
        VKApiUserFull user;
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[0].parsedModel).get(i);
            // A friend whose id is in excludedIds, compared as a decimal string, is left out of
            // all three lists.
            if (!listener.excludedIds.contains(Integer.toString(user.getId()))) {
                listener.fragment.names.add(user.first_name+" "+user.last_name);
                listener.fragment.ids.add(Integer.toString(user.getId()));
                listener.fragment.images.add(user.photo_50);
            }
        }
        // The lists hold only friends here, appended after whatever entries the fragment already
        // had.
        listener.fragment.showChatPicker(listener.excludedIds, listener.chatNames, listener.chatImages, listener.resultList);
        listener.fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        if (!listener.fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString())
                .save(listener.fragment.getActivity(), listener.fragment.formattedDate);
        Toast.makeText(listener.fragment.getActivity(), listener.fragment.getString(R.string.error_loading_list) + " "
                + error.toString(), Toast.LENGTH_LONG).show();
        listener.fragment.progressBar.setVisibility(View.GONE);
    }
}
