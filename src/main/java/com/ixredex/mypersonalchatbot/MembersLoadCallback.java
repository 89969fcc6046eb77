package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.a_2;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.g.b_2;
import com.vk.sdk.g.d_2;
import com.vk.sdk.g.e_2;
import com.vk.sdk.g.g_2;
import com.vk.sdk.g.h_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversations of a personal account for the blocked-friends picker. The account's friends, the
 * people and the communities of the conversations are looked up in one batch, as
 * ConversationLoadListener does, and go to the fragment's friend lists; group chats have their own
 * block button and are left out.
 */
class MembersLoadCallback extends g_2.e_2 {
    final DialogsFragment fragment;
    final ArrayList<String> blockedIds;
    final List<ChatItem> chatItems;

    MembersLoadCallback(DialogsFragment fragment1, ArrayList<String> blockedIds1, List<ChatItem> chatItems1) {
        fragment = fragment1;
        blockedIds = blockedIds1;
        chatItems = chatItems1;
    }

    @Override public void a(h_2 response) {
        super.a(response);
        if (!fragment.isAdded()) return;
        try {
            JSONObject jsonResponse = response.b.getJSONObject("response");
            JSONArray jsonArray = jsonResponse.getJSONArray("items");
            int count = jsonResponse.getInt("count");
            if(count > 50) count = 50;
            final ArrayList<String> groups = new ArrayList<>();
            final ArrayList<String> users = new ArrayList<>();
            for(int i = 0; i < count; i++){
                int id = jsonArray.getJSONObject(i).getJSONObject("conversation").getJSONObject("peer").getInt("id");
                if(id < 0) groups.add(Integer.toString(-id));
                else if(id < 2000000000) users.add(Integer.toString(id));
            }
            String token = a_2.b(fragment.accessTokens.get(fragment.selectedId)).a;
            String version = fragment.getString(R.string.api_version);
            // Index 0 is always the friends; users and groups follow only when there are ids.
            List<g_2> requests = new ArrayList<>();
            requests.add(com.vk.sdk.g.a_2.a().a(e_2.a("fields", "photo_50, first_name, last_name, ", "access_token", token, "v", version)));
            if(!users.isEmpty()) requests.add(com.vk.sdk.g.a_2.d().a(e_2.a("user_ids", DialogsFragment.joinIds(users.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            if(!groups.isEmpty()) requests.add(new g_2("groups.getById", e_2.a("group_ids", DialogsFragment.joinIds(groups.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            new b_2(requests.toArray(new g_2[0])).a(new b_2.b_3() {
                @Override
                public void a(h_2[] responses) {
                    super.a(responses);
                    if (!fragment.isAdded()) return;
                    addUsers(responses[0]);
                    if(!users.isEmpty()) addUsers(responses[1]);
                    if(!groups.isEmpty()) addGroups(responses[responses.length - 1]);
                    fragment.showFriendPicker(blockedIds, chatItems);
                    fragment.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void a(d_2 error) {
                    super.a(error);
                    if (!fragment.isAdded()) return;
                    MembersLoadCallback.this.a(error);
                }
            });
        } catch (JSONException e) {
            ErrorLogger.create("Ошибка загрузки списка пользователей: "+e.getMessage())
                    .save(fragment.getActivity(), fragment.formattedDate);
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.user_list_loading_error)+" "+e.getMessage(), Toast.LENGTH_LONG).show();
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Deactivated and blacklisted users, and ids already listed, are skipped.
     */
    private void addUsers(h_2 response) {
        VKList list = (VKList) response.c;
        for (int i = 0; i < list.a(); i++) {
            VKApiUserFull user = (VKApiUserFull) list.get(i);
            if(!user.b0 && !user.c0 && !fragment.friendIds.contains(Integer.toString(user.a()))) {
                fragment.friendNames.add(user.b+" "+user.c);
                fragment.friendIds.add(Integer.toString(user.a()));
                fragment.friendImages.add(user.f);
            }
        }
    }

    /**
     * Banned and deleted communities are skipped; the others get their negative peer id.
     */
    private void addGroups(h_2 response) {
        try {
            JSONArray jsonArray = response.b.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject group = jsonArray.getJSONObject(i);
                String deactivated = group.optString("deactivated");
                if(!deactivated.equals("banned") && !deactivated.equals("deleted")) {
                    fragment.friendNames.add(group.getString("name"));
                    fragment.friendIds.add(Integer.toString(-group.getInt("id")));
                    fragment.friendImages.add(group.getString("photo_50"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override public void a(d_2 error) {
        super.a(error);
        if (!fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: "+error.toString())
                .save(fragment.getActivity(), fragment.formattedDate);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.user_list_loading_error)+" "+error.toString(), Toast.LENGTH_LONG).show();
        fragment.progressBar.setVisibility(View.GONE);
    }
}
