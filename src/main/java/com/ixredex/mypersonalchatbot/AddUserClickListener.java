/*
 * Handles the confirm button of the add-user prompt. When the EditText holds text, it asks the VK
 * users.get method for those ids with the selected account's token and passes the reply to
 * AddUserResponseListener, which changes the collections this object carries. When the text is
 * empty it makes no network call: it saves the current ids, images and names for the selected
 * account and refreshes the list, so whatever those collections already hold is still stored.
 */
package com.ixredex.mypersonalchatbot;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AddUserClickListener implements DialogInterface.OnClickListener {
    /**
     * The constructor keeps the caller's collection references. AddUserResponseListener adds to
     * them and the fragment saves them, so they must be the same instances the fragment reads
     * afterwards.
     */
    final EditText input;
    final DialogsFragment fragment;
    final ArrayList blockedIds;
    final Map dialogNames;
    final Map dialogImages;
    final List dialogItems;

    AddUserClickListener(DialogsFragment fragment, EditText editText, ArrayList blockedIds, Map dialogNames, Map dialogImages, List dialogItems) {
        this.fragment = fragment;
        input = editText;
        this.blockedIds = blockedIds;
        this.dialogNames = dialogNames;
        this.dialogImages = dialogImages;
        this.dialogItems = dialogItems;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the exact empty string takes the save-only branch. Whitespace-only input is still
        // sent to the API as user_ids.
        if (!input.getText().toString().equals("")) {
            // The token is parsed from the stored entry at fragment.selectedId in accessTokens, so
            // selectedId must refer to an existing entry.
            VKRequest request = VKApi.users().get(VKParameters.from("user_ids", input.getText(),
                    "fields", "photo_50", "access_token", VKAccessToken.tokenFromUrlString(fragment.accessTokens.get(fragment.selectedId)).accessToken, "v", fragment.getString(R.string.api_version)));
            // The progress bar is shown before the asynchronous call. AddUserResponseListener
            // hides it again when the fragment is still attached.
            fragment.progressBar.setVisibility(View.VISIBLE);
            request.executeWithListener(new AddUserResponseListener(this));
        } else {
            fragment.saveDialogIds(blockedIds.toArray(), fragment.selectedId);
            fragment.saveDialogImages(dialogImages, fragment.selectedId);
            fragment.saveDialogNames(dialogNames, fragment.selectedId);
            fragment.refreshDialogList();
        }
    }
}
