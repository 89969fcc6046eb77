/*
 * Handles the batch that ConversationLoadListener sends when its conversations held communities
 * but no extra users. Index 0 is friends.get and index 1 is groups.getById. Friends not in
 * excludedIds, and communities that are not banned or deleted, are appended to the fragment's
 * parallel names, ids and images lists. The chat picker then opens and the progress bar is hidden.
 * Errors log with the fragment's date, show a long toast and hide the progress bar.
 */
package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;

class BatchUsersGroupsListener extends VKBatchRequest.VKBatchRequestListener {
    final ConversationLoadListener listener;

    BatchUsersGroupsListener(ConversationLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(VKResponse[] responses) {
        super.onComplete(responses);
        if (!listener.fragment.isAdded()) return;
        //Парсинг ответов
        int usersCount = ((VKList) responses[0].parsedModel).size();
        VKApiUserFull user;
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[0].parsedModel).get(i);
            if (!listener.excludedIds.contains(Integer.toString(user.getId()))) {
                listener.fragment.names.add(user.first_name+" "+user.last_name);
                listener.fragment.ids.add(Integer.toString(user.getId()));
                listener.fragment.images.add(user.photo_50);
            }
        }
        // The communities reply is read from raw JSON rather than parsedModel. A JSONException
        // stops adding the remaining communities, but the picker still opens with what was already
        // added.
        try {
            JSONArray jsonArray = responses[1].json.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                int id = jsonArray.getJSONObject(i).getInt("id");
                String name = jsonArray.getJSONObject(i).getString("name");
                boolean blocked = false;
                // A community counts as blocked only when deactivated is exactly banned or
                // deleted. A missing key or any other value keeps it.
                if(jsonArray.getJSONObject(i).has("deactivated")){
                    if(jsonArray.getJSONObject(i).getString("deactivated").equals("banned") ||
                            jsonArray.getJSONObject(i).getString("deactivated").equals("deleted"))
                        blocked = true;
                }
                if(!blocked) {
                    // photo_50 is read with getString, so a community without it throws. That ends
                    // the loop through the catch below.
                    String preview = jsonArray.getJSONObject(i).getString("photo_50");
                    listener.fragment.names.add(name);
                    // Communities are stored with the id negated back to peer form, so community
                    // 42 becomes "-42".
                    listener.fragment.ids.add(Integer.toString(-id));
                    listener.fragment.images.add(preview);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
