/*
 * Builds the friend picker for the account selected in DialogsFragment from its conversation list.
 * Up to 50 peer ids are sorted into communities and people, and group chats are dropped. One batch
 * then fetches the account's friends together with those users and communities. The results are
 * appended to the parallel lists friendNames, friendIds and friendImages before showFriendPicker
 * runs with blockedIds and chatItems. The progress bar is hidden on success and on every logged
 * failure.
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
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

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
class MembersLoadCallback extends VKRequest.VKRequestListener {
    final DialogsFragment fragment;
    final ArrayList<String> blockedIds;
    final List<ChatItem> chatItems;

    MembersLoadCallback(DialogsFragment fragment, ArrayList<String> blockedIds, List<ChatItem> chatItems) {
        this.fragment = fragment;
        this.blockedIds = blockedIds;
        this.chatItems = chatItems;
    }

    @Override public void onComplete(VKResponse response) {
        super.onComplete(response);
        // A response can arrive after the fragment is detached, when getActivity and getString
        // would have no host, so the callback does nothing then.
        if (!fragment.isAdded()) return;
        try {
            JSONObject jsonResponse = response.json.getJSONObject("response");
            JSONArray jsonArray = jsonResponse.getJSONArray("items");
            int count = jsonResponse.getInt("count");
            // At most 50 conversations are read, whatever the reported total.
            if(count > 50) count = 50;
            final ArrayList<String> groups = new ArrayList<>();
            final ArrayList<String> users = new ArrayList<>();
            for(int i = 0; i < count; i++){
                int id = jsonArray.getJSONObject(i).getJSONObject("conversation").getJSONObject("peer").getInt("id");
                // Ids at or above ChatBotService_v3.CHATS pass neither test and are skipped.
                if(id < 0) groups.add(Integer.toString(-id));
                else if(id < ChatBotService_v3.CHATS) users.add(Integer.toString(id));
            }
            // The selected account's token URL string in accessTokens supplies the token for every
            // request in the batch.
            String token = VKAccessToken.tokenFromUrlString(fragment.accessTokens.get(fragment.selectedId)).accessToken;
            String version = fragment.getString(R.string.api_version);
            // Index 0 is always the friends; users and groups follow only when there are ids.
            List<VKRequest> requests = new ArrayList<>();
            // Always requested, so index 0 always holds the friends.
            requests.add(VKApi.friends().get(VKParameters.from("fields", "photo_50, first_name, last_name, ", "access_token", token, "v", version)));
            if(!users.isEmpty()) requests.add(VKApi.users().get(VKParameters.from("user_ids", DialogsFragment.joinIds(users.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            if(!groups.isEmpty()) requests.add(new VKRequest("groups.getById", VKParameters.from("group_ids", DialogsFragment.joinIds(groups.toArray(new String[0])),
                    "fields", "photo_50", "access_token", token, "v", version)));
            new VKBatchRequest(requests.toArray(new VKRequest[0])).executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                @Override
                public void onComplete(VKResponse[] responses) {
                    super.onComplete(responses);
                    if (!fragment.isAdded()) return;
                    // Friends are added first, and addUsers skips ids already in friendIds. So a
                    // friend who also appears in a conversation is listed once, from the friends
                    // response.
                    addUsers(responses[0]);
                    if(!users.isEmpty()) addUsers(responses[1]);
                    // With users and groups both present this is index 2; with groups only it is
                    // index 1. responses.length - 1 covers both cases.
                    if(!groups.isEmpty()) addGroups(responses[responses.length - 1]);
                    fragment.showFriendPicker(blockedIds, chatItems);
                    fragment.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    if (!fragment.isAdded()) return;
                    // Logged and shown like a failure of the first request, which also hides the
                    // progress bar.
                    MembersLoadCallback.this.onError(error);
                }
            });
        } catch (JSONException e) {
            ErrorLogger.create("Ошибка загрузки списка пользователей: "+e.getMessage())
                    .save(fragment.getActivity(), fragment.formattedDate);
            // A malformed response starts no batch, so the progress bar is hidden here.
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.user_list_loading_error)+" "+e.getMessage(), Toast.LENGTH_LONG).show();
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Deactivated and blacklisted users, and ids already listed, are skipped.
     */
    private void addUsers(VKResponse response) {
        VKList list = (VKList) response.parsedModel;
        for (int i = 0; i < list.size(); i++) {
            VKApiUserFull user = (VKApiUserFull) list.get(i);
            // friendIds holds decimal strings, so the id is converted before the lookup. An
            // accepted user adds one entry to each of the three lists, which keeps their indexes
            // aligned.
            if(!user.deactivated && !user.blacklisted && !fragment.friendIds.contains(Integer.toString(user.getId()))) {
                fragment.friendNames.add(user.first_name+" "+user.last_name);
                fragment.friendIds.add(Integer.toString(user.getId()));
                fragment.friendImages.add(user.photo_50);
            }
        }
    }

    /**
     * Banned and deleted communities are skipped; the others get their negative peer id.
     */
    private void addGroups(VKResponse response) {
        try {
            JSONArray jsonArray = response.json.getJSONArray("response");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject group = jsonArray.getJSONObject(i);
                // optString does not throw when the field is absent; the value then matches
                // neither status, so the community is kept.
                String deactivated = group.optString("deactivated");
                if(!deactivated.equals("banned") && !deactivated.equals("deleted")) {
                    fragment.friendNames.add(group.getString("name"));
                    // Negated like the conversation peer ids, so community 15 is stored as "-15"
                    // and stays separate from user 15.
                    fragment.friendIds.add(Integer.toString(-group.getInt("id")));
                    fragment.friendImages.add(group.getString("photo_50"));
                }
            }
        } catch (JSONException e) {
            // A parse error ends the loop. Communities already added remain, and the picker still
            // opens.
            e.printStackTrace();
        }
    }

    @Override public void onError(VKError error) {
        super.onError(error);
        if (!fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: "+error.toString())
                .save(fragment.getActivity(), fragment.formattedDate);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.user_list_loading_error)+" "+error.toString(), Toast.LENGTH_LONG).show();
        fragment.progressBar.setVisibility(View.GONE);
    }
}
