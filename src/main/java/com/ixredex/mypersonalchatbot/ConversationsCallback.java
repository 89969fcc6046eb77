/*
 * Reads one account's conversation list and sorts up to 50 conversations by peer id into group
 * chats, communities and people. Group chats in a matching state are added at once. Community and
 * user ids are then resolved in one batch signed with the template's account token. Every result
 * appends to the fragment's names, peerIds and photoUrls together, so the same index refers to the
 * same conversation in all three lists. On a JSON or request failure the error is logged to the
 * day's file and shown as a toast, and the picker is not opened.
 */
package com.ixredex.mypersonalchatbot;

import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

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
class ConversationsCallback extends VKRequest.VKRequestListener {
    final ScheduledMessagesFragment fragment;
    final Map<String, String> accounts;
    final String templateId;
    /**
     * Handed to showConversationPicker unchanged; nothing here adds to it.
     */
    final List<ScheduledMessagesFragment.ConversationItem> conversations;
    final TextView peerIdView;

    ConversationsCallback(ScheduledMessagesFragment fragment, Map<String, String> accounts, String templateId,
                          List<ScheduledMessagesFragment.ConversationItem> conversations, TextView peerIdView) {
        this.fragment = fragment;
        this.accounts = accounts;
        this.templateId = templateId;
        this.conversations = conversations;
        this.peerIdView = peerIdView;
    }

    @Override public void onComplete(VKResponse response) {
        super.onComplete(response);
        try {
            JSONObject jsonResponse = response.json.getJSONObject("response");
            JSONArray items = jsonResponse.getJSONArray("items");
            int count = jsonResponse.getInt("count");
            // At most 50 conversations are read, whatever the reported total.
            if(count > 50) count = 50;
            final ArrayList<String> groups = new ArrayList<>();
            final ArrayList<String> users = new ArrayList<>();
            for(int i = 0; i < count; i++){
                JSONObject conversation = items.getJSONObject(i).getJSONObject("conversation");
                int id = conversation.getJSONObject("peer").getInt("id");
                // Peer ids fall into three ranges: above ChatBotService_v3.CHATS is a group chat,
                // negative is a community, and anything else is a person. For example, id -15 is
                // queued as group id "15".
                if(id > ChatBotService_v3.CHATS){
                    // Same rule as the community branch: only chats whose state contains "in".
                    JSONObject chat = conversation.getJSONObject("chat_settings");
                    if(chat.getString("state").contains("in")) {
                        // Fallback kept when the chat has no photo object or no photo_50; any
                        // exception from the lookup leaves it in place.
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
            // templateId picks the stored token URL string from accounts. Both follow-up requests
            // carry its access token and the API version from resources.
            String token = VKAccessToken.tokenFromUrlString(accounts.get(templateId)).accessToken;
            String version = fragment.getString(R.string.api_version);
            List<VKRequest> requests = new ArrayList<>();
            if(!users.isEmpty()) requests.add(VKApi.users().get(VKParameters.from("user_ids", ScheduledMessagesFragment.joinWithCommas(users.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            if(!groups.isEmpty()) requests.add(new VKRequest("groups.getById", VKParameters.from("group_ids", ScheduledMessagesFragment.joinWithCommas(groups.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            // With no users and no communities there is nothing to fetch, so the picker opens with
            // the group chats alone.
            if(requests.isEmpty()){
                fragment.showConversationPicker(conversations, peerIdView);
                return;
            }
            new VKBatchRequest(requests.toArray(new VKRequest[0])).executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                @Override
                public void onComplete(VKResponse[] responses) {
                    super.onComplete(responses);
                    // When users are requested they are always the first request, and groups are
                    // always the last. So responses[0] and responses[length - 1] pick them out
                    // whether one request ran or two.
                    if(!users.isEmpty()) addUsers(responses[0]);
                    if(!groups.isEmpty()) addGroups(responses[responses.length - 1]);
                    fragment.showConversationPicker(conversations, peerIdView);
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // A batch failure goes through the same logging and toast as a failed first
                    // request.
                    ConversationsCallback.this.onError(error);
                }
            });
        } catch (JSONException e) {
            ErrorLogger.log("Ошибка загрузки списка пользователей: " + e.getMessage())
                    .save(fragment.getActivity(), fragment.lastLogDateText);
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.conversations_load_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void addUsers(VKResponse response) {
        // Each element is cast to VKApiUserFull, and the shown name is the first and last name
        // joined by a space.
        VKList list = (VKList) response.parsedModel;
        for (int i = 0; i < list.size(); i++) {
            VKApiUserFull user = (VKApiUserFull) list.get(i);
            fragment.names.add(user.first_name + " " + user.last_name);
            fragment.peerIds.add(Integer.toString(user.getId()));
            fragment.photoUrls.add(user.photo_50);
        }
    }

    /**
     * Communities get their negative peer id back.
     */
    private void addGroups(VKResponse response) {
        try {
            JSONArray jsonArray = response.json.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject group = jsonArray.getJSONObject(i);
                fragment.names.add(group.getString("name"));
                // groups.getById returns positive ids, and negating restores the peer id, so 15 is
                // stored as "-15".
                fragment.peerIds.add(Integer.toString(-group.getInt("id")));
                fragment.photoUrls.add(group.getString("photo_50"));
            }
        } catch (JSONException e) {
            // A parse error stops the loop at that community. Entries already added stay, and the
            // picker still opens afterwards.
            e.printStackTrace();
        }
    }

    @Override public void onError(VKError error) {
        super.onError(error);
        ErrorLogger.log("Ошибка загрузки списка пользователей: " + error.toString())
                .save(fragment.getActivity(), fragment.lastLogDateText);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.conversations_load_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
    }
}
