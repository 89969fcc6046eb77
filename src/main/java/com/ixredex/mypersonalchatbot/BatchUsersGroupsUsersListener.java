package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.g.b_2;
import com.vk.sdk.g.d_2;
import com.vk.sdk.g.h_2;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the three-request batch from ConversationLoadListener case 1. Response indexes follow
 * that batch order: 0 is friendRequest, 1 the groups, 2 the users. Reordering that batch breaks
 * the casts here.
 */
class BatchUsersGroupsUsersListener extends b_2.b_3 {
    final ConversationLoadListener listener;

    BatchUsersGroupsUsersListener(ConversationLoadListener listener1) {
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
            // names, ids and images are parallel lists, so every accepted entry is appended to all
            // three.
            if (!listener.excludedIds.contains(Integer.toString(user.a()))) {
                listener.fragment.names.add(user.b+" "+user.c);
                listener.fragment.ids.add(Integer.toString(user.a()));
                listener.fragment.images.add(user.f);
            }
        }
        // A malformed group response drops only the remaining groups; the user list and the picker
        // below still run.
        try {
            JSONArray jsonArray = responses[1].b.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                int id = jsonArray.getJSONObject(i).getInt("id");
                String name = jsonArray.getJSONObject(i).getString("name");
                boolean blocked = false;
                // Groups whose deactivated value is banned or deleted are skipped; any other
                // value, or no such key, keeps the group.
                if(jsonArray.getJSONObject(i).has("deactivated")){
                    if(jsonArray.getJSONObject(i).getString("deactivated").equals("banned") ||
                            jsonArray.getJSONObject(i).getString("deactivated").equals("deleted"))
                        blocked = true;
                }
                if(!blocked) {
                    String preview = jsonArray.getJSONObject(i).getString("photo_50");
                    listener.fragment.names.add(name);
                    // Group ids were sent without the sign; negating restores the negative peer-id
                    // form used in ids.
                    listener.fragment.ids.add(Integer.toString(-id));
                    listener.fragment.images.add(preview);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        usersCount = ((VKList) responses[2].c).a();
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[2].c).get(i);
            // Skips users with b0 or c0 set, and ids already listed, so someone returned by both
            // requests appears once.
            if(!user.b0 && !user.c0 && !listener.fragment.ids.contains(String.valueOf(user.a()))) {
                listener.fragment.names.add(user.b+" "+user.c);
                listener.fragment.ids.add(Integer.toString(user.a()));
                listener.fragment.images.add(user.f);
            }
        }
        // The picker opens only after all three sources are appended; the progress bar is hidden
        // last.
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
