/*
 * Starts building the chat picker's candidate list from a conversations reply. It reads at most 50
 * items, adds active group chats straight to the fragment's names, ids and images lists, and sorts
 * the other peers into community ids and user ids. It then builds friends.get, users.get and
 * groups.getById requests for the selected account. Depending on which id lists are empty, it runs
 * a batch of one, two or three requests, handled by one of four Batch listeners. Those listeners
 * read excludedIds, chatNames, chatImages and resultList back through this object and finish by
 * calling showChatPicker.
 */
package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConversationLoadListener extends VKRequest.VKRequestListener {
    /**
     * These collections filter peers here and are also passed on: the Batch listeners read them
     * through this object and give them to showChatPicker.
     */
    final ArrayList excludedIds;
    final Map chatNames;
    final Map chatImages;
    final List resultList;
    final DialogsFragment fragment;

    ConversationLoadListener(DialogsFragment fragment, ArrayList excludedIds, Map chatNames, Map chatImages, List resultList) {
        this.fragment = fragment;
        this.excludedIds = excludedIds;
        this.chatNames = chatNames;
        this.chatImages = chatImages;
        this.resultList = resultList;
    }
    @Override public void onComplete(VKResponse response) {
        super.onComplete(response);
        if (!fragment.isAdded()) return;
        try {
            // The reply is read as raw JSON. response.items holds the conversations and
            // response.count their total.
            JSONObject jsonResponse = response.json.getJSONObject("response");
            JSONArray jsonArray = jsonResponse.getJSONArray("items");
            int count = jsonResponse.getInt("count");
            // count is the total the server reports, capped at 50. For example, a count of 120
            // reads items 0 to 49.
            if(count > 50) count = 50;
            ArrayList<String> groups = new ArrayList<>();
            ArrayList<String> users = new ArrayList<>();
            for(int i = 0; i < count; i++){
                // The peer id picks the branch: group chats above ChatBotService_v3.CHATS,
                // communities below zero, and users otherwise.
                int id = jsonArray.getJSONObject(i).getJSONObject("conversation").getJSONObject("peer").getInt("id");
                if(!excludedIds.contains(Integer.toString(id))) {
                    // Peer ids above 2000000000 are group chats with their own settings
                    if(id > ChatBotService_v3.CHATS){
                        JSONObject chat = jsonArray.getJSONObject(i).getJSONObject("conversation").getJSONObject("chat_settings");
                        String name = chat.getString("title");
                        String active = chat.getString("state");
                        // The asset image is kept when the chat has no photo object, because the
                        // catch below swallows that failed lookup.
                        String photo = "file:///android_asset/no_photo.png";
                        // Only chats whose state contains "in" are listed. Any other chat is
                        // skipped entirely.
                        if (active.contains("in")) {
                            try {
                                photo = chat.getJSONObject("photo").getString("photo_50");
                            } catch (Exception ignored) {}
                            // Group chats go straight into the fragment lists, so they come before
                            // everything the Batch listeners append.
                            fragment.names.add(name);
                            fragment.ids.add(Integer.toString(id));
                            fragment.images.add(photo);
                        }
                    } else if(id < 0){
                        // Community peers are negative. The positive id is queued for
                        // groups.getById, and the Batch listener negates it back.
                        groups.add(Integer.toString(-id));
                    } else {
                        // Users whose id is already in fragment.ids are not requested again.
                        if(!fragment.ids.contains(String.valueOf(id))) {
                            users.add(String.valueOf(id));
                        }
                    }
                }
            }
            // All three requests are built each time with the same token and API version. Only the
            // ones the switch picks are executed.
            VKRequest friendRequest = VKApi.friends().get(VKParameters.from("fields", "photo_50, first_name, last_name, ",
                    "access_token", VKAccessToken.tokenFromUrlString(fragment.accessTokens.get(fragment.selectedId)).accessToken, "v", fragment.getString(R.string.api_version)));
            // joinIds turns the collected ids into the single user_ids parameter for one call.
            VKRequest userRequest = VKApi.users().get(VKParameters.from("user_ids", DialogsFragment.joinIds(users.toArray(new String[users.size()])),
                    "fields", "photo_50", "access_token", VKAccessToken.tokenFromUrlString(fragment.accessTokens.get(fragment.selectedId)).accessToken, "v", fragment.getString(R.string.api_version)));
            VKRequest groupRequest = new VKRequest("groups.getById", VKParameters.from("group_ids", DialogsFragment.joinIds(groups.toArray(new String[groups.size()])),
                    "fields", "photo_50", "access_token", VKAccessToken.tokenFromUrlString(fragment.accessTokens.get(fragment.selectedId)).accessToken, "v", fragment.getString(R.string.api_version)));
            // request encodes which lists hold ids: 1 both, 2 only communities, 3 only users, 4
            // neither.
            int request;
            if(groups.toArray(new String[groups.size()]).length != 0 && users.toArray(new String[users.size()]).length != 0) request = 1;
            else if(users.toArray(new String[users.size()]).length == 0 && groups.toArray(new String[groups.size()]).length != 0) request = 2;
            else if(users.toArray(new String[users.size()]).length != 0 && groups.toArray(new String[groups.size()]).length == 0) request = 3;
            else if(groups.toArray(new String[groups.size()]).length == 0 && users.toArray(new String[users.size()]).length == 0) request = 4;
            else request = 0;
            // Each case pairs a batch with the listener that reads exactly that response order,
            // with friends always first. Changing a batch's order means changing the indexes its
            // listener reads.
            switch (request){
                case 1:
                    VKBatchRequest requests = new VKBatchRequest(friendRequest, groupRequest, userRequest);
                    requests.executeWithListener(new BatchUsersGroupsUsersListener(this));
                    break;
                case 2:
                    VKBatchRequest requests2 = new VKBatchRequest(friendRequest, groupRequest);
                    requests2.executeWithListener(new BatchUsersGroupsListener(this));
                    break;
                case 3:
                    VKBatchRequest requests3 = new VKBatchRequest(friendRequest, userRequest);
                    requests3.executeWithListener(new BatchTwoUsersListener(this));
                    break;
                case 4:
                    VKBatchRequest requests4 = new VKBatchRequest(friendRequest);
                    requests4.executeWithListener(new BatchUsersListener(this));
                    break;
            }
        } catch (JSONException e) {
            // A malformed reply is logged with the fragment's date, shown in a long toast and ends
            // with the progress bar hidden. No request or picker follows.
            ErrorLogger.create("Ошибка загрузки списка пользователей: "+e.getMessage())
                    .save(fragment.getActivity(), fragment.formattedDate);
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_loading_list)+" "+e.getMessage(), Toast.LENGTH_LONG).show();
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Request failures are handled like malformed replies, but only while the fragment is still
     * attached.
     */
    @Override public void onError(VKError error) {
        super.onError(error);
        if (!fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: "+error.toString())
                .save(fragment.getActivity(), fragment.formattedDate);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_loading_list)+" "+error.toString(), Toast.LENGTH_LONG).show();
        fragment.progressBar.setVisibility(View.GONE);
    }
}
