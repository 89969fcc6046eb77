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
 * Handles the two-request batch from ConversationLoadListener case 2: index 0 is friendRequest,
 * index 1 the groups.
 */
class BatchUsersGroupsListener extends b_2.b_3 {
    final ConversationLoadListener listener;

    BatchUsersGroupsListener(ConversationLoadListener listener1) {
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
            // Each accepted entry goes to names, ids and images together to keep the parallel
            // lists aligned.
            if (!listener.excludedIds.contains(Integer.toString(user.a()))) {
                listener.fragment.names.add(user.b+" "+user.c);
                listener.fragment.ids.add(Integer.toString(user.a()));
                listener.fragment.images.add(user.f);
            }
        }
        // A malformed group response drops the remaining groups, but the picker still opens.
        try {
            JSONArray jsonArray = responses[1].b.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                int id = jsonArray.getJSONObject(i).getInt("id");
                String name = jsonArray.getJSONObject(i).getString("name");
                boolean blocked = false;
                // Only banned or deleted groups are skipped; other deactivated values keep the
                // group.
                if(jsonArray.getJSONObject(i).has("deactivated")){
                    if(jsonArray.getJSONObject(i).getString("deactivated").equals("banned") ||
                            jsonArray.getJSONObject(i).getString("deactivated").equals("deleted"))
                        blocked = true;
                }
                if(!blocked) {
                    String preview = jsonArray.getJSONObject(i).getString("photo_50");
                    listener.fragment.names.add(name);
                    // Negated back to the negative peer-id form, since group ids were requested
                    // without the sign.
                    listener.fragment.ids.add(Integer.toString(-id));
                    listener.fragment.images.add(preview);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Opened after both sources are appended; the progress bar is hidden last.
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
