/*
 * Receives the users.get reply started by AddUserClickListener. Each returned user is merged into
 * the fragment's names, ids and images lists, and into the click listener's blocked ids, name map
 * and image map. The three collections are then saved under the selected account and the list is
 * refreshed. A user whose id is already in blockedIds is not added again, and a toast reports it
 * instead. On error it logs the message with the fragment's date, shows a long toast and hides the
 * progress bar.
 */
package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

class AddUserResponseListener extends VKRequest.VKRequestListener {
    final AddUserClickListener clickListener;

    AddUserResponseListener(AddUserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override public void onComplete(VKResponse response) {
        super.onComplete(response);
        // Returns early when the fragment is detached, since getString needs an attached fragment.
        // Nothing is saved in that case.
        if (!clickListener.fragment.isAdded()) return;
        clickListener.fragment.progressBar.setVisibility(View.GONE);
        // Ids are compared as decimal strings, the same form every collection stores. For example,
        // user 123 is checked and stored as "123".
        for(int i = 0; i < ((VKList) response.parsedModel).size(); i++){
            VKApiUserFull user = (VKApiUserFull) ((VKList) response.parsedModel).get(i);
            if(!clickListener.blockedIds.contains(Integer.toString(user.getId()))) {
                // Each accepted user is inserted at index 0 of all three fragment lists, which
                // keeps them aligned by position. That lets the ChatItem below read the new user
                // back from index 0.
                clickListener.fragment.names.add(0, user.first_name + " " + user.last_name);
                clickListener.fragment.ids.add(0, Integer.toString(user.getId()));
                clickListener.fragment.images.add(0, user.photo_50);
                // Because the id joins blockedIds inside the loop, an id that appears twice in one
                // reply is added only once.
                clickListener.blockedIds.add(Integer.toString(user.getId()));
                clickListener.dialogNames.put(Integer.toString(user.getId()), user.first_name + " " + user.last_name);
                clickListener.dialogImages.put(Integer.toString(user.getId()), user.photo_50);
                clickListener.dialogItems.add(0, new ChatItem(true, clickListener.fragment.images.get(0), clickListener.fragment.names.get(0),
                        clickListener.fragment.ids.get(0)));
            } else {
                Toast.makeText(clickListener.fragment.getActivity(), clickListener.fragment.getString(R.string.dialog_already_in_list), Toast.LENGTH_SHORT).show();
            }
        }
        // Saving runs even when every returned user was a duplicate. In that case the collections
        // are written unchanged.
        clickListener.fragment.saveDialogIds(clickListener.blockedIds.toArray(), clickListener.fragment.selectedId);
        clickListener.fragment.saveDialogImages(clickListener.dialogImages, clickListener.fragment.selectedId);
        clickListener.fragment.saveDialogNames(clickListener.dialogNames, clickListener.fragment.selectedId);
        clickListener.fragment.refreshDialogList();
    }
    /**
     * The error path leaves all collections untouched and saves nothing.
     */
    @Override public void onError(VKError error) {
        super.onError(error);
        if (!clickListener.fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString())
                .save(clickListener.fragment.getActivity(), clickListener.fragment.formattedDate);
        Toast.makeText(clickListener.fragment.getActivity(), clickListener.fragment.getString(R.string.error_loading_list) + " "
                + error.toString(), Toast.LENGTH_LONG).show();
        clickListener.fragment.progressBar.setVisibility(View.GONE);
    }
}
