package com.ixredex.mypersonalchatbot;

import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.g.b_2;
import com.vk.sdk.g.d_2;
import com.vk.sdk.g.e_2;
import com.vk.sdk.g.g_2;
import com.vk.sdk.g.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversations of a personal account for the scheduled-message picker. Active group chats are
 * taken from their chat_settings; people and communities are looked up in one batch. Everything
 * goes to the fragment's names, peerIds and photoUrls before showConversationPicker runs.
 */
class ConversationsCallback extends g_2.e_2 {
    final ScheduledMessagesFragment fragment;
    final Map<String, String> accounts;
    final String templateId;
    final List<ScheduledMessagesFragment.ConversationItem> conversations;
    final TextView peerIdView;

    ConversationsCallback(ScheduledMessagesFragment fragment1, Map<String, String> accounts1, String templateId1,
                          List<ScheduledMessagesFragment.ConversationItem> conversations1, TextView peerIdView1) {
        fragment = fragment1;
        accounts = accounts1;
        templateId = templateId1;
        conversations = conversations1;
        peerIdView = peerIdView1;
    }

    @Override public void a(h_2 response) {
        super.a(response);
        try {
            JSONObject jsonResponse = response.b.getJSONObject("response");
            JSONArray items = jsonResponse.getJSONArray("items");
            int count = jsonResponse.getInt("count");
            if(count > 50) count = 50;
            final ArrayList<String> groups = new ArrayList<>();
            final ArrayList<String> users = new ArrayList<>();
            for(int i = 0; i < count; i++){
                JSONObject conversation = items.getJSONObject(i).getJSONObject("conversation");
                int id = conversation.getJSONObject("peer").getInt("id");
                if(id > 2000000000){
                    // Same rule as the community branch: only chats whose state contains "in".
                    JSONObject chat = conversation.getJSONObject("chat_settings");
                    if(chat.getString("state").contains("in")) {
                        String photo = "file:///android_asset/no_photo.png";
                        try {
                            photo = chat.getJSONObject("photo").getString("photo_50");
                        } catch (Exception ignored) {}
                        fragment.names.add(chat.getString("title"));
                        fragment.peerIds.add(Integer.toString(id));
                        fragment.photoUrls.add(photo);
                    }
                } else if(id < 0){
                    groups.add(Integer.toString(-id));
                } else {
                    users.add(Integer.toString(id));
                }
            }
            String token = com.vk.sdk.a_2.b(accounts.get(templateId)).a;
            String version = fragment.getString(R.string.api_version);
            List<g_2> requests = new ArrayList<>();
            if(!users.isEmpty()) requests.add(com.vk.sdk.g.a_2.d().a(e_2.a("user_ids", ScheduledMessagesFragment.joinWithCommas(users.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            if(!groups.isEmpty()) requests.add(new g_2("groups.getById", e_2.a("group_ids", ScheduledMessagesFragment.joinWithCommas(groups.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            if(requests.isEmpty()){
                fragment.showConversationPicker(conversations, peerIdView);
                return;
            }
            new b_2(requests.toArray(new g_2[0])).a(new b_2.b_3() {
                @Override
                public void a(h_2[] responses) {
                    super.a(responses);
                    if(!users.isEmpty()) addUsers(responses[0]);
                    if(!groups.isEmpty()) addGroups(responses[responses.length - 1]);
                    fragment.showConversationPicker(conversations, peerIdView);
                }

                @Override
                public void a(d_2 error) {
                    super.a(error);
                    ConversationsCallback.this.a(error);
                }
            });
        } catch (JSONException e) {
            ErrorLogger.log("Ошибка загрузки списка пользователей: " + e.getMessage())
                    .save(fragment.getActivity(), fragment.lastLogDateText);
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.conversations_load_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void addUsers(h_2 response) {
        VKList list = (VKList) response.c;
        for (int i = 0; i < list.a(); i++) {
            VKApiUserFull user = (VKApiUserFull) list.get(i);
            fragment.names.add(user.b + " " + user.c);
            fragment.peerIds.add(Integer.toString(user.a()));
            fragment.photoUrls.add(user.f);
        }
    }

    /**
     * Communities get their negative peer id back.
     */
    private void addGroups(h_2 response) {
        try {
            JSONArray jsonArray = response.b.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject group = jsonArray.getJSONObject(i);
                fragment.names.add(group.getString("name"));
                fragment.peerIds.add(Integer.toString(-group.getInt("id")));
                fragment.photoUrls.add(group.getString("photo_50"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override public void a(d_2 error) {
        super.a(error);
        ErrorLogger.log("Ошибка загрузки списка пользователей: " + error.toString())
                .save(fragment.getActivity(), fragment.lastLogDateText);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.conversations_load_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
    }
}
