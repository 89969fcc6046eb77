/*
 * Lists the saved chats of the current account, with their unread counts, and lets the user add
 * conversations, choose members to exclude, or remove a chat. Every list is kept in
 * SharedPreferences under files or keys suffixed with the account id. refreshDialogList rebuilds
 * the visible list from those stores and then reports to the hosting activity through Callback.
 * Picker flows follow one pattern: a method resets parallel name, image and id lists, sends a VK
 * API request, fills the lists in the response listener, and opens a checkbox dialog. The dialog
 * edits an id list in memory, and its positive button writes that list back to preferences.
 */
package com.ixredex.mypersonalchatbot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the chat list of the selected account. It implements Refreshable so the host can
 * ask it to reload when the account changes.
 */
public class DialogsFragment extends Fragment implements Refreshable{

    /**
     * Rows shown by ChatListAdapter. refreshDialogList clears and refills this list on every
     * reload, and onCreateView creates it before the first reload.
     */
    public List<DialogItem> items;
    ChatListAdapter adapter;
    private ListView listView;
    private Button refreshButton;
    private Button clearButton;

    ProgressBar progressBar;

    /**
     * Parallel lists in which index i of each list describes the same conversation candidate.
     * loadConversations resets and fills them, and showChatPicker reads them.
     */
    ArrayList<String> names;
    ArrayList<String> images;
    ArrayList<String> ids;

    /**
     * Parallel lists of member candidates. The group branch of loadFriendCandidates resets and
     * fills them, and showFriendPicker reads them by index.
     */
    ArrayList<String> friendNames;
    ArrayList<String> friendImages;
    ArrayList<String> friendIds;

    /**
     * Parallel lists of members of one multi-user chat. loadGroupMembers fills them, and
     * showGroupPicker reads them by index.
     */
    private ArrayList<String> groupNames;
    private ArrayList<String> groupImages;
    private ArrayList<String> groupIds;

    /**
     * Account id mapped to the stored token string. It is reloaded before each request, and
     * VKAccessToken.tokenFromUrlString parses the value to get the access_token parameter.
     */
    Map<String,String> accessTokens;
    /**
     * Id of the account whose chats are shown. Every preference file and database name in this
     * class is keyed by it.
     */
    String selectedId;
    /**
     * Date label passed to ErrorLogger.save with each logged error, formatted like "05 Mar 24".
     */
    String formattedDate;

    /**
     * Hosting activity, cast in onAttach. checkScheduledMessages reports its result through it.
     */
    Callback callback;

    /**
     * Sets a provisional date label of today. onCreate replaces it after reading the stored log
     * date.
     */
    public DialogsFragment(){
        formattedDate = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(new java.util.Date());
    }

    /**
     * Must be implemented by any activity that hosts this fragment, or onAttach throws.
     */
    interface Callback {
        /**
         * Called once per refreshDialogList with either true and an account id, or false and an
         * empty string.
         */
        void onAccountChecked(Boolean isWorking, String id);
    }

    /**
     * Casts the host activity to Callback as soon as the fragment attaches, so a host that does
     * not implement it fails at once rather than at the first report.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (Callback) getActivity();
        } catch (ClassCastException ex){
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored date, getLastLogDate stores now and returns it, so the difference is 0
        // and the label becomes today.
        Date old = getLastLogDate(new java.util.Date());
        Date current = new Date();
        // Whole days by integer division. 3 days 23 hours gives 3 and keeps the old label, while 4
        // days gives 4 and rolls the stored date forward to today, so errors are grouped under one
        // label for up to four days.
        long diffInDays = (current.getTime() - old.getTime()) / (1000 * 60 * 60 * 24);
        if((int) diffInDays > 3){
            formattedDate = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(current);
            saveLastLogDate(current);
        } else {
            formattedDate = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(old);
        }
    }

    /**
     * Reads LAST_LOG_DATE as epoch milliseconds. If the key is absent, it persists defaultDate
     * first so that later calls see the same starting date.
     */
    private Date getLastLogDate(Date defaultDate) {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        Date date;
        if(!preferences.contains("LAST_LOG_DATE")){
            date = defaultDate;
            saveLastLogDate(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(preferences.getLong("LAST_LOG_DATE", 0));
            date = calendar.getTime();
        }
        return date;
    }

    /**
     * Wires the refresh and reset buttons and fills the list once. selectedId and items must be
     * set before refreshDialogList runs, because it reads both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_dialogs, container, false);
        selectedId = getSelectedUserId();
        items = new ArrayList<>();
        listView = v.findViewById(R.id.listView);
        refreshButton = v.findViewById(R.id.button8);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadConversations();
            }
        });
        clearButton = v.findViewById(R.id.clearSyncButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset asks for confirmation, then appends the placeholder id "0000", labelled
                // with the new_user string, to this account's saved chats. It then hides the
                // button until removeDialog drops that placeholder again.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.SampleTheme_Dialog_Alert)
                );
                builder.setTitle(getString(R.string.reset_question));
                builder.setMessage(getString(R.string.reset_question_details));
                builder.setPositiveButton(getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The names map and id list are read fresh from storage so that the
                        // placeholder is added to the current saved state. Both are written back
                        // before the list is redrawn.
                        Map<String, String> names = loadDialogNames(selectedId);
                        List<String> oldIds = new ArrayList<>(Arrays.asList(AppSettings.getDialogIds(getActivity(), selectedId)));
                        names.put("0000", getString(R.string.new_user));
                        oldIds.add("0000");
                        saveDialogIds(oldIds.toArray(), selectedId);
                        saveDialogNames(names, selectedId);
                        clearButton.setVisibility(View.GONE);
                        refreshDialogList();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                // Non-cancelable, so the dialog closes only through one of its two buttons.
                builder.setCancelable(false);

                Dialog dialog = builder.create();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.windowAnimations = R.style.DialogAnimationFade;
                dialog.show();
            }
        });

        // Hides the reset button when AppSettings reports the placeholder as blocked for this
        // account. refresh repeats this check after an account switch.
        if(AppSettings.isZeroIdBlocked(getActivity(), selectedId)){
            clearButton.setVisibility(View.GONE);
        }

        progressBar = v.findViewById(R.id.progressBar2);
        refreshDialogList();
        return v;
    }

    /**
     * Rebuilds the list each time the fragment resumes, so unread counts changed while
     * TemplatesActivity was open are shown on return.
     */
    @Override
    public void onResume(){
        super.onResume();
        refreshDialogList();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * Reports through callback after checking every stored account in map order. Any pending row
     * in scheduled_messages.db reports false at once. An account with no saved chats, or with at
     * least one chat whose counter database is empty, reports true with that account's id. If
     * every chat of every account has a nonzero count, or there are no accounts, it reports false
     * with an empty id.
     */
    private void checkScheduledMessages(){
        String[] chatIds;
        Map<String, String> scheduledTokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        for (Map.Entry<String, String> entry : scheduledTokens.entrySet()) {
            chatIds = AppSettings.getDialogIds(getActivity(), entry.getKey());
            // The same database file is checked on every iteration, so a nonzero count stops the
            // loop at the first account, whichever account is being visited.
            MessageDatabase msgStore = new MessageDatabase(getActivity(), "scheduled_messages.db");
            if(msgStore.countMessages() != 0){
                callback.onAccountChecked(false, "");
                return;
            }
            if(chatIds.length == 0){
                callback.onAccountChecked(true, entry.getKey());
                return;
            }
            // Stops at the first chat whose _yourself.db counter is zero. For counts 2, 0 and 5,
            // the loop reports true on the second chat.
            for (String chatId: chatIds) {
                if(getUnreadCount(chatId, entry.getKey()) == 0){
                    callback.onAccountChecked(true, entry.getKey());
                    return;
                }
            }
        }
        callback.onAccountChecked(false, "");
    }

    /**
     * Gathers conversations not yet in the saved list and opens showChatPicker. The dialog maps
     * and chatIds are handed to the picker and its listeners, which edit them in place before
     * saving. The progress bar is hidden only by the callbacks, on success or error.
     */
    private void loadConversations(){
        progressBar.setVisibility(View.VISIBLE);
        final Map<String, String> dialogNames = loadDialogNames(selectedId);
        final Map<String, String> dialogImages = loadDialogImages(selectedId);
        final ArrayList<String> chatIds = new ArrayList<>(Arrays.asList(AppSettings.getDialogIds(getActivity(), selectedId)));
        names = new ArrayList<>();
        images = new ArrayList<>();
        ids = new ArrayList<>();
        final List<ChatItem> chatItems = new ArrayList<>();
        accessTokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        selectedId = getSelectedUserId();
        // Personal accounts send one conversations request handled by ConversationLoadListener.
        // Group accounts, flagged by isGroup_<id>, first add the group's members and then the
        // multi-user conversations.
        if(!isGroupSelected(selectedId)){
            VKRequest request = new VKRequest("messages.getConversations", VKParameters.from(
                    "count",
                    50,
                    "access_token",
                    VKAccessToken.tokenFromUrlString(accessTokens.get(selectedId)).accessToken,
                    "v",
                    getString(R.string.api_version)
            ));
            // The listener receives this fragment and the same collections that the group branch
            // fills inline.
            request.executeWithListener(new ConversationLoadListener(this, chatIds,dialogNames,dialogImages,chatItems));
        } else {
            // First request of the group branch: it lists group members with their names and
            // 50-pixel photos. The conversations request is chained inside its success handler, so
            // both results are in names, images and ids before the picker opens.
            VKApi.groups().getMembers(
                    VKParameters.from(
                            "fields",
                            "photo_50,first_name,last_name",
                            "group_id",
                            selectedId,
                            "access_token",
                            VKAccessToken.tokenFromUrlString(accessTokens.get(selectedId)).accessToken,
                            "v",
                            getString(R.string.api_version)
                    )
            ).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // A response can arrive after the fragment has been detached. Returning early
                    // avoids calling getString and getActivity while no activity is attached.
                    if (!isAdded()) return;
                    try {
                        JSONObject object = response.json.getJSONObject("response");
                        JSONArray jsonArray = object.getJSONArray("items");
                        int Count = object.getInt("count");
                        // At most the first 1000 members are examined, even when count reports
                        // more.
                        if(Count > 1000) Count = 1000;
                        JSONObject jsonObject;
                        for(int i = 0;i<Count;i++) {
                            jsonObject = (JSONObject) jsonArray.get(i);
                            String name = jsonObject.getString("first_name") + " "+ jsonObject.getString("last_name");
                            int id = jsonObject.getInt("id");
                            String imageUrl = jsonObject.getString("photo_50");
                            String chatId = Integer.toString(id);
                            // Skips members already saved as chats, so the picker offers only new
                            // entries.
                            if(!chatIds.contains(chatId)){
                                names.add(name);
                                ids.add(chatId);
                                images.add(imageUrl);
                            }
                        }
                        // Reuses the same token and API version. Up to 50 recent conversations are
                        // examined.
                        VKRequest request = new VKRequest("messages.getConversations", VKParameters.from(
                                "count",
                                50,
                                "access_token",
                                VKAccessToken.tokenFromUrlString(accessTokens.get(selectedId)).accessToken,
                                "v",
                                getString(R.string.api_version)
                        ));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);
                                if (!isAdded()) return;
                                JSONObject object;
                                try {
                                    object = response.json.getJSONObject("response");
                                    JSONArray jsonArray = object.getJSONArray("items");
                                    int Count = object.getInt("count");
                                    if(Count > 50) Count = 50;
                                    ArrayList<String> groupNames = new ArrayList<>();
                                    ArrayList<String> groupIds = new ArrayList<>();
                                    JSONObject jsonObject;
                                    String chatId;
                                    String imageUrl;
                                    for(int i = 0;i<Count;i++) {
                                        jsonObject = jsonArray.getJSONObject(i);
                                        chatId = Integer.toString(jsonObject.getJSONObject("conversation").getJSONObject("peer").getInt("id"));
                                        // Only peers that are not yet saved and whose id is above
                                        // ChatBotService_v3.CHATS are considered. Their
                                        // chat_settings supply the title and photo.
                                        if(!chatIds.contains(chatId)){
                                            if(Integer.parseInt(chatId) > ChatBotService_v3.CHATS) {
                                                object = jsonArray.getJSONObject(i).getJSONObject("conversation").getJSONObject("chat_settings");
                                                String name = object.getString("title");
                                                // Adds only chats whose state string contains "in".
                                                // Others in the first 50 conversations are skipped.
                                                if(object.getString("state").contains("in")) {
                                                    // Bundled placeholder image, kept when the chat has
                                                    // no photo object or no photo_50 field. The inner
                                                    // catch swallows that case so that the title is
                                                    // still added.
                                                    imageUrl = "file:///android_asset/no_photo.png";
                                                    try{
                                                        object = object.getJSONObject("photo");
                                                        imageUrl = object.getString("photo_50");
                                                    } catch (Exception ignored){

                                                    }
                                                    names.add(name);
                                                    ids.add(chatId);
                                                    images.add(imageUrl);
                                                }
                                            }
                                        }
                                    }
                                    // Runs after both requests succeed. The picker reads the
                                    // filled names, images and ids lists by index.
                                    showChatPicker(chatIds, dialogNames, dialogImages, chatItems);
                                    progressBar.setVisibility(View.GONE);
                                } catch (JSONException e) {
                                    ErrorLogger.create("Ошибка загрузки списка пользователей: " + e.getMessage()).save(getActivity(), formattedDate);
                                    Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                            @Override
                            public void onError(VKError error) {
                                super.onError(error);
                                if (!isAdded()) return;
                                ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString()).save(getActivity(), formattedDate);
                                Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } catch (JSONException e) {
                        ErrorLogger.create("Ошибка загрузки списка пользователей: " + e.getMessage()).save(getActivity(), formattedDate);
                        Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    if (!isAdded()) return;
                    ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString()).save(getActivity(), formattedDate);
                    Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Synchronous commit, so getSelectedUserId reads the new id at once within the same call.
     */
    void saveSelectedId(String selectedId){
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selectedId", selectedId);
        editor.commit();
    }

    /**
     * Stored as epoch milliseconds and written asynchronously with apply. getLastLogDate converts
     * the value back through Calendar.
     */
    private void saveLastLogDate(Date value){
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LAST_LOG_DATE", value.getTime()).apply();
    }

    /**
     * Opens the exclusion picker for direct chat partners. blockedFriendIds is loaded first so
     * that already excluded users start checked. Personal accounts use MembersLoadCallback, and
     * group accounts list the group's members.
     */
    public void loadFriendCandidates(){
        progressBar.setVisibility(View.VISIBLE);
        final ArrayList<String> blockedFriendIds = new ArrayList<>(Arrays.asList(getBlockedDialogIds(selectedId)));
        friendNames = new ArrayList<>();
        friendImages = new ArrayList<>();
        friendIds = new ArrayList<>();
        final List<ChatItem> chatItems = new ArrayList<>();
        accessTokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        selectedId = getSelectedUserId();
        if(!isGroupSelected(selectedId)){
            VKRequest request = new VKRequest("messages.getConversations", VKParameters.from(
                    "count",
                    50,
                    "access_token",
                    VKAccessToken.tokenFromUrlString(accessTokens.get(selectedId)).accessToken,
                    "v",
                    getString(R.string.api_version)
            ));
            request.executeWithListener(new MembersLoadCallback(this, blockedFriendIds, chatItems));
        } else {
            // Group branch: every member up to 1000 becomes a candidate, and nothing is filtered
            // out, unlike loadConversations. Excluded members are only marked as checked by
            // showFriendPicker.
            VKApi.groups().getMembers(
                    VKParameters.from(
                            "fields",
                            "photo_50,first_name,last_name",
                            "group_id",
                            selectedId,
                            "access_token",
                            VKAccessToken.tokenFromUrlString(accessTokens.get(selectedId)).accessToken,
                            "v",
                            getString(R.string.api_version)
                    )
            ).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    if (!isAdded()) return;
                    try {
                        JSONObject object = response.json.getJSONObject("response");
                        JSONArray jsonArray = object.getJSONArray("items");
                        int Count = object.getInt("count");
                        if(Count > 1000) Count = 1000;
                        JSONObject jsonObject;
                        for(int i = 0;i<Count;i++) {
                            jsonObject = (JSONObject) jsonArray.get(i);
                            String name = jsonObject.getString("first_name") + " "+ jsonObject.getString("last_name");
                            int id = jsonObject.getInt("id");
                            String imageUrl = jsonObject.getString("photo_50");
                            friendNames.add(name);
                            friendIds.add(Integer.toString(id));
                            friendImages.add(imageUrl);
                        }
                        // Hands over the blocked list that the dialog will edit and save.
                        // chatItems starts empty here.
                        showFriendPicker(blockedFriendIds, chatItems);
                        progressBar.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        ErrorLogger.create("Ошибка загрузки списка пользователей: " + e.getMessage()).save(getActivity(), formattedDate);
                        Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    if (!isAdded()) return;
                    ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString()).save(getActivity(), formattedDate);
                    Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Rebuilds the list from stored ids, names and images, plus each chat's unread count from its
     * counter database. Then it calls checkScheduledMessages. All of this runs synchronously, so
     * the progress bar is shown and hidden within the same call.
     */
    public void refreshDialogList(){
        progressBar.setVisibility(View.VISIBLE);
        Map<String,String> dialogNames = loadDialogNames(selectedId);
        Map<String,String> dialogImages = loadDialogImages(selectedId);
        // The stored order of ids is the row order, and removeDialog depends on it when it maps a
        // position back to an id.
        final String[] IDs = AppSettings.getDialogIds(getActivity(), selectedId);
        items.clear();
        int i = 0;
        for (String id: IDs) {
            try {
                // Name and image come from maps keyed by id. An id missing from a map gives a null
                // entry rather than an exception. IDs[i] is the same value as id because i
                // advances once per iteration.
                DialogItem item = new DialogItem(
                        dialogImages.get(id),
                        dialogNames.get(id),
                        Integer.toString(getUnreadCount(id, getSelectedUserId())),
                        IDs[i]
                );
                items.add(item);
            } catch (Exception e) {

                e.printStackTrace();
            }
            i++;
        }

        // A new adapter is created on every refresh, and it receives this fragment.
        adapter = new ChatListAdapter(getActivity(), R.layout.chat_item, items, this);
        listView.setAdapter(adapter);

        // Opens TemplatesActivity for the tapped chat, passing name, image URL and chat id as the
        // NAME, IMAGE and ID extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                DialogItem chatInfo = (DialogItem) adapter.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(),TemplatesActivity.class);
                intent.putExtra("NAME",chatInfo.getName());
                intent.putExtra("IMAGE",chatInfo.getImageUrl());
                intent.putExtra("ID",chatInfo.getChatId());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        // Reports to the host after each rebuild, including the one from onResume.
        checkScheduledMessages();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reloads only when the stored account differs from the one shown, and then resets the reset
     * button's visibility for the new account. selectedId must already be set by onCreateView.
     */
    @Override
    public void refresh() {
        String oldId = selectedId;
        selectedId = getSelectedUserId();
        if(!(oldId.equals(selectedId))){
            refreshDialogList();
            if(AppSettings.isZeroIdBlocked(getActivity(), selectedId)){
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the saved account id if a token still exists for it. Otherwise it saves and returns
     * the first account in the token map's iteration order. With no tokens it returns an empty
     * string and saves nothing.
     */
    String getSelectedUserId(){
        Map<String, String> accessTokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);;
        if(!preferences.contains("selectedId")){
            for (Map.Entry<String, String> entry : accessTokens.entrySet()) {
                saveSelectedId(entry.getKey());
                return entry.getKey();
            }
        } else {
            String selectedId = preferences.getString("selectedId", null);
            // A saved id whose token has since been removed is replaced by the first available
            // account.
            if(accessTokens.containsKey(selectedId)){
                return selectedId;
            } else {
                for (Map.Entry<String, String> entry : accessTokens.entrySet()) {
                    saveSelectedId(entry.getKey());
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Layout shared by the id lists: ids_size holds the count and id_0 to id_n-1 hold the values,
     * in a file per account. The clear is committed first so that entries from a longer earlier
     * list do not remain. Each element is cast to String.
     */
    void saveBlockedDialogIds(Object[] IDs, String pageId) {
        String ids = "Blocked_Dialogs_ids_" + pageId;
        SharedPreferences preferences = getActivity().getSharedPreferences(ids,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().commit();
        editor.putInt("ids_size", IDs.length);
        for (int i = 0; i < IDs.length; i++) {
            editor.putString("id_" + i, (String) IDs[i]);
        }
        editor.commit();
    }

    private String[] getBlockedDialogIds(String pageId) {
        String ids = "Blocked_Dialogs_ids_" + pageId;
        SharedPreferences preferences = getActivity().getSharedPreferences(ids,Context.MODE_PRIVATE);
        // A missing file or key gives size 0 and an empty array. A missing id_i gives a null
        // entry.
        int size = preferences.getInt("ids_size", 0);
        String[] string = new String[size];
        for (int i = 0; i < size; i++) {
            string[i] = preferences.getString("id_" + i, null);
        }
        return string;
    }

    /**
     * Per-chat, per-account list of members excluded from one multi-user chat. On a
     * SharedPreferences editor, clear is applied before the puts whatever the call order, so one
     * apply replaces the whole list.
     */
    private void saveBlockedGroupChatIds(Object[] IDs, String chatId, String pageId) {
        String ids = "Blocked_GroupChat_ids_" + chatId + "_" + pageId;
        SharedPreferences preferences = getActivity().getSharedPreferences(ids,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putInt("ids_size", IDs.length);
        for (int i = 0; i < IDs.length; i++) {
            editor.putString("id_" + i, (String) IDs[i]);
        }
        editor.apply();
    }

    /**
     * Same layout and empty-case behaviour as getBlockedDialogIds, in the file for one chat and
     * account.
     */
    private String[] getBlockedGroupChatIds(String chatId, String pageId) {
        String ids = "Blocked_GroupChat_ids_" + chatId + "_" + pageId;
        SharedPreferences preferences = getActivity().getSharedPreferences(ids,Context.MODE_PRIVATE);
        int size = preferences.getInt("ids_size", 0);
        String[] string = new String[size];
        for (int i = 0; i < size; i++) {
            string[i] = preferences.getString("id_" + i, null);
        }
        return string;
    }

    /**
     * True only when the preference isGroup_<pageId> was stored as true. An absent key means a
     * personal account.
     */
    private boolean isGroupSelected(String pageId){
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("isGroup_" + pageId, false);
    }

    /**
     * Stores the whole map as one JSON string under Names_map, for example {"123":"Chat name"}.
     * The committed clear empties the file before the new value is written.
     */
    void saveDialogNames(Map<String,String> names, String pageId){
        SharedPreferences dialogs = getActivity().getSharedPreferences("Dialogs_names_" + pageId, Context.MODE_PRIVATE);
        if(dialogs != null){
            JSONObject jsonObject = new JSONObject(names);
            String dialogsString = jsonObject.toString();
            SharedPreferences.Editor editor = dialogs.edit();
            editor.clear().commit();
            editor.putString("Names_map", dialogsString);
            editor.commit();
        }
    }

    /**
     * Parses Names_map back into a map. A missing key parses the empty JSON object to an empty
     * map. Bad JSON or a non-string value is printed and the entries read so far are returned.
     */
    private Map<String,String> loadDialogNames(String pageId) {
        Map<String, String> dialogNameMap = new HashMap<>();
        SharedPreferences dialogs = getActivity().getSharedPreferences("Dialogs_names_" + pageId, Context.MODE_PRIVATE);
        if(dialogs != null){
            try {
                String objectString = dialogs.getString("Names_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(objectString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    dialogNameMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialogNameMap;
    }

    /**
     * Same scheme as saveDialogNames, for image URLs under Images_map in a separate file per
     * account.
     */
    void saveDialogImages(Map<String,String> images, String pageId){
        SharedPreferences dialogs = getActivity().getSharedPreferences("Dialogs_images_" + pageId, Context.MODE_PRIVATE);
        if(dialogs != null){
            JSONObject jsonObject = new JSONObject(images);
            String dialogsString = jsonObject.toString();
            SharedPreferences.Editor editor = dialogs.edit();
            editor.clear().commit();
            editor.putString("Images_map", dialogsString);
            editor.commit();
        }
    }

    /**
     * Counterpart of loadDialogImages' writer, with the same empty and failure behaviour as
     * loadDialogNames.
     */
    private Map<String,String> loadDialogImages(String pageId) {
        Map<String, String> dialogImageMap = new HashMap<>();
        SharedPreferences dialogs = getActivity().getSharedPreferences("Dialogs_images_" + pageId, Context.MODE_PRIVATE);
        if(dialogs != null){
            try {
                String objectString = dialogs.getString("Images_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(objectString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    dialogImageMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dialogImageMap;
    }

    /**
     * Writes the saved chat ids in the ids_size and id_n layout, replacing any previous list for
     * this account.
     */
    void saveDialogIds(Object[] IDs, String pageId) {
        String ids = "Dialogs_ids_" + pageId;
        SharedPreferences preferences = getActivity().getSharedPreferences(ids,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().commit();
        editor.putInt("ids_size", IDs.length);
        for (int i = 0; i < IDs.length; i++) {
            editor.putString("id_" + i, (String) IDs[i]);
        }
        editor.commit();
    }

    /**
     * position indexes the stored id list, so it matches the adapter row only while rows follow
     * stored order. The method deletes the chat from every per-account store and drops its two
     * message databases.
     */
    public void removeDialog(int position){
        Map<String,String> dialogNames = loadDialogNames(selectedId);
        Map<String,String> dialogImages = loadDialogImages(selectedId);
        List<String> IDs = new ArrayList<>(Arrays.asList(AppSettings.getDialogIds(getActivity(), selectedId)));
        ArrayList<String> blockedFriendList = new ArrayList<>(Arrays.asList(getBlockedDialogIds(selectedId)));
        Map<String, String> replyDefaultIds = AppSettings.getDefaultAnswers(getActivity(), selectedId);
        String removedId = IDs.get(position);
        ArrayList<String> blockedGroupChatIds = new ArrayList<>(Arrays.asList(getBlockedGroupChatIds(removedId, selectedId)));
        // Removing the placeholder "0000" shows the reset button again and empties the account's
        // whole exclusion list. Other ids are parsed as numbers, so a non-numeric id throws here.
        if(removedId.equals("0000")){
            clearButton.setVisibility(View.VISIBLE);
            blockedFriendList.clear();
        } else {
            // For ids above ChatBotService_v3.CHATS, that chat's member exclusions are emptied.
            // Both lists are saved below in either case.
            if(Integer.valueOf(removedId) > ChatBotService_v3.CHATS){
                blockedGroupChatIds.clear();
            }
        }

        // Removal by value drops the first occurrence of the id.
        IDs.remove(removedId);
        dialogNames.remove(removedId);
        dialogImages.remove(removedId);
        replyDefaultIds.remove(removedId);
        saveDialogIds(IDs.toArray(), selectedId);
        saveDialogImages(dialogImages, selectedId);
        saveDialogNames(dialogNames, selectedId);
        AppSettings.saveDefaultAnswers(getActivity(), replyDefaultIds, selectedId);
        saveBlockedDialogIds(blockedFriendList.toArray(), selectedId);
        saveBlockedGroupChatIds(blockedGroupChatIds.toArray(), removedId, selectedId);

        // Names built like "<chatId>_<accountId>_yourself.db". The first is the same file
        // getUnreadCount opens.
        getActivity().deleteDatabase(removedId + "_" + getSelectedUserId() + "_yourself.db");
        getActivity().deleteDatabase(removedId + "_" + getSelectedUserId() + "_automatic.db");
        refreshDialogList();
    }

    /**
     * Lists the members of one multi-user chat and opens showGroupPicker. chatId is sent as
     * peer_id, and that chat's exclusion list is preloaded.
     */
    public void loadGroupMembers(final String chatId){
        progressBar.setVisibility(View.VISIBLE);
        accessTokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        selectedId = getSelectedUserId();
        final ArrayList<String> blockedGroupChatList = new ArrayList<>(Arrays.asList(getBlockedGroupChatIds(chatId, selectedId)));
        groupNames = new ArrayList<>();
        groupImages = new ArrayList<>();
        groupIds = new ArrayList<>();
        final List<ChatItem> chatItems = new ArrayList<>();
        VKRequest request = new VKRequest("messages.getConversationMembers", VKParameters.from(
                "peer_id",
                chatId,
                "fields",
                "photo_50,first_name,last_name",
                "access_token",
                VKAccessToken.tokenFromUrlString(accessTokens.get(selectedId)).accessToken,
                "v",
                getString(R.string.api_version)
        ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (!isAdded()) return;
                JSONArray jsonArray;
                String id, name, image;
                try {
                    // Communities in the response are stored with negated ids, so 123 becomes
                    // "-123". Profiles below keep positive ids. Each array is parsed in its own
                    // try, so a failure in one still lets the other fill the lists.
                    jsonArray = response.json.getJSONObject("response").getJSONArray("groups");
                    for(int i = 0;i<jsonArray.length();i++) {
                        id = String.valueOf(jsonArray.getJSONObject(i).getInt("id"));
                        name = jsonArray.getJSONObject(i).getString("name");
                        image = jsonArray.getJSONObject(i).getString("photo_50");
                        groupNames.add(name);
                        groupIds.add(String.valueOf(-(Integer.parseInt(id))));
                        groupImages.add(image);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try{
                    jsonArray = response.json.getJSONObject("response").getJSONArray("profiles");
                    for(int i = 0;i<jsonArray.length();i++) {
                        id = String.valueOf(jsonArray.getJSONObject(i).getInt("id"));
                        name = jsonArray.getJSONObject(i).getString("first_name") + " " + jsonArray.getJSONObject(i).getString("last_name");
                        image = jsonArray.getJSONObject(i).getString("photo_50");
                        groupNames.add(name);
                        groupIds.add(id);
                        groupImages.add(image);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even if both parses failed, in which case the picker opens with no rows.
                showGroupPicker(blockedGroupChatList, chatItems, chatId);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onError(VKError error) {
                super.onError(error);
                if (!isAdded()) return;
                ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString()).save(getActivity(), formattedDate);
                Toast.makeText(getActivity(), getString(R.string.user_list_loading_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checkbox picker in which a checked row means the user is excluded. Rows are sorted by title,
     * ignoring case. Taps and select all edit blockedFriendList in memory, and only the positive
     * button saves it, so cancel leaves storage unchanged.
     */
    void showFriendPicker(final ArrayList<String> blockedFriendList, List<ChatItem> chatItems){
        for(int i = 0; i < friendIds.size(); i++){
            // Rows for users already in the exclusion list start checked.
            if(blockedFriendList.contains(friendIds.get(i))) {
                chatItems.add(new ChatItem(true, friendImages.get(i), friendNames.get(i), friendIds.get(i)));
            } else {
                chatItems.add(new ChatItem(false, friendImages.get(i), friendNames.get(i), friendIds.get(i)));
            }
        }
        Collections.sort(chatItems, new Comparator<ChatItem>() {
            @Override
            public int compare(ChatItem b1, ChatItem b2) {
                return b1.getTitle().compareToIgnoreCase(b2.getTitle());
            }
        });
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        final View dialogView = getLayoutInflater().inflate(R.layout.chats_dialog, null);
        EditText idText = dialogView.findViewById(R.id.editText3);
        idText.setVisibility(View.GONE);
        TextView hintText = dialogView.findViewById(R.id.textView8);
        hintText.setVisibility(View.GONE);
        adb.setView(dialogView);
        adb.setTitle(getString(R.string.enter_dialog_id));
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveBlockedDialogIds(blockedFriendList.toArray(), selectedId);
            }
        });
        final AlertDialog addUserDialog = adb.create();
        final ListView chatList = dialogView.findViewById(R.id.chatList);
        final EditText searchText = dialogView.findViewById(R.id.chatSearch);
        final CheckBox selectAll = dialogView.findViewById(R.id.selectAll);
        final ChatItemAdapter adapter = new ChatItemAdapter(getActivity(), chatItems);
        adapter.notifyDataSetChanged();
        chatList.setAdapter(adapter);
        // Tapping toggles the row's checkbox and flag together and adds or removes the id, with no
        // duplicates.
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                ChatItem chatInfo = (ChatItem) adapter.getAdapter().getItem(position);
                CheckBox user = v.findViewById(R.id.checkBox);
                if(chatInfo.isChecked()){
                    user.setChecked(false);
                    chatInfo.setChecked(false);
                    blockedFriendList.remove(chatInfo.getChatId());
                } else {
                    user.setChecked(true);
                    chatInfo.setChecked(true);
                    if(!blockedFriendList.contains(chatInfo.getChatId())){
                        blockedFriendList.add(chatInfo.getChatId());
                    }
                }
            }
        });
        // Each keystroke filters the adapter by the typed text.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });
        // Applies the box's new state to every item in chatItems, adding or removing each id, then
        // redraws the list.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) v;
                int count = chatItems.size();
                for(int i = 0; i < count;i++){
                    ChatItem chat = chatItems.get(i);
                    if(chk.isChecked()){
                        chat.setChecked(true);
                        if(!blockedFriendList.contains(chat.getChatId())){
                            blockedFriendList.add(chat.getChatId());
                        }
                    } else {
                        chat.setChecked(false);
                        blockedFriendList.remove(chat.getChatId());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        // setChecked does not fire the click listener above, so this only sets the box's starting
        // state.
        selectAll.setChecked(false);
        Window window = addUserDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.DialogAnimationFade;
        addUserDialog.show();
        // The positive button exists only after show, so the color is applied afterwards. The null
        // check covers a dialog without that button.
        Button btnSelected = addUserDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(btnSelected != null){
            btnSelected.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Same picker with the meaning reversed: a checked row means the member is included, and an
     * unchecked row means excluded. The positive button saves the excluded list for this chat and
     * account.
     */
    private void showGroupPicker(final ArrayList<String> blockedGroupChatList, final List<ChatItem> chatItems, final String chatId){
        for(int i = 0; i < groupIds.size(); i++){
            if(blockedGroupChatList.contains(groupIds.get(i))) {
                // Members found in the exclusion list start unchecked, and all others start
                // checked.
                chatItems.add(new ChatItem(false, groupImages.get(i), groupNames.get(i), groupIds.get(i)));
            } else {
                chatItems.add(new ChatItem(true, groupImages.get(i), groupNames.get(i), groupIds.get(i)));
            }
        }
        Collections.sort(chatItems, new Comparator<ChatItem>() {
            @Override
            public int compare(ChatItem b1, ChatItem b2) {
                return b1.getTitle().compareToIgnoreCase(b2.getTitle());
            }
        });
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        final View dialogView = getLayoutInflater().inflate(R.layout.chats_dialog, null);
        EditText idText = dialogView.findViewById(R.id.editText3);
        idText.setVisibility(View.GONE);
        TextView hintText = dialogView.findViewById(R.id.textView8);
        hintText.setVisibility(View.GONE);
        adb.setView(dialogView);
        adb.setTitle(getString(R.string.select));
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setPositiveButton(getString(R.string.action_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveBlockedGroupChatIds(blockedGroupChatList.toArray(), chatId, selectedId);
            }
        });
        final AlertDialog addUserDialog = adb.create();
        final ListView chatList = dialogView.findViewById(R.id.chatList);
        final EditText searchText = dialogView.findViewById(R.id.chatSearch);
        final CheckBox selectAll = dialogView.findViewById(R.id.selectAll);
        final ChatItemAdapter adapter = new ChatItemAdapter(getActivity(), chatItems);
        adapter.notifyDataSetChanged();
        chatList.setAdapter(adapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                ChatItem chatInfo = (ChatItem) adapter.getAdapter().getItem(position);
                CheckBox user = v.findViewById(R.id.checkBox);
                // Unchecking a row adds the member to the exclusion list, and checking it removes
                // the member.
                if(chatInfo.isChecked()){
                    user.setChecked(false);
                    chatInfo.setChecked(false);
                    if(!blockedGroupChatList.contains(chatInfo.getChatId())){
                        blockedGroupChatList.add(chatInfo.getChatId());
                    }
                } else {
                    user.setChecked(true);
                    chatInfo.setChecked(true);
                    blockedGroupChatList.remove(chatInfo.getChatId());
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });
        // Checking the box includes everyone and empties the exclusions for the listed members.
        // Unchecking excludes them all.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) v;
                int count = chatItems.size();
                for(int i = 0; i < count;i++){
                    ChatItem chat = chatItems.get(i);
                    if(chk.isChecked()){
                        chat.setChecked(true);
                        blockedGroupChatList.remove(chat.getChatId());
                    } else {
                        chat.setChecked(false);
                        if(!blockedGroupChatList.contains(chat.getChatId())){
                            blockedGroupChatList.add(chat.getChatId());
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Shows the box checked to start with. As in the friend picker, it does not run the click
        // handler.
        selectAll.setChecked(true);
        Window window = addUserDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.DialogAnimationFade;
        addUserDialog.show();
    }

    /**
     * Appends a comma after every id, including the last. {"1","2"} gives "1,2,". A null or empty
     * array gives an empty string.
     */
    public static String joinIds(String[] IDs) {
        if(IDs == null || IDs.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (String ID : IDs) {
            builder.append(ID).append(',');
        }
        return builder.toString();
    }

    /**
     * Opens a MessageCounterDb over the chat's _yourself.db file for the given account and returns
     * its count, which the list shows as the unread number.
     */
    int getUnreadCount(String id, String pageId){
        MessageCounterDb mDbHelper = new MessageCounterDb(getActivity(),id + "_" + pageId + "_yourself.db");
        return mDbHelper.count();
    }

    /**
     * Shows the conversation candidates collected in names, images and ids, all unchecked and
     * sorted by title. Checking a row adds its id, title and image to the caller's chatIds and
     * maps, and unchecking removes them. AddUserClickListener receives those same objects and the
     * manual id field when the user confirms.
     */
    final void showChatPicker(final ArrayList<String> chatIds, final Map<String,String> dialogNames, final Map<String,String> dialogImages, final List<ChatItem> chatItems) {
        accessTokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        selectedId = getSelectedUserId();
        for(int i = 0; i < ids.size(); i++){
            chatItems.add(new ChatItem(false, images.get(i), names.get(i), ids.get(i)));
        }
        Collections.sort(chatItems, new Comparator<ChatItem>() {
            @Override
            public int compare(ChatItem b1, ChatItem b2) {
                return b1.getTitle().compareToIgnoreCase(b2.getTitle());
            }
        });
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        final View dialogView = getLayoutInflater().inflate(R.layout.chats_dialog, null);
        final EditText idText = dialogView.findViewById(R.id.editText3);
        adb.setView(dialogView);
        adb.setTitle(getString(R.string.enter_conversation));
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setPositiveButton(getString(R.string.add_dialogs), new AddUserClickListener(this, idText, chatIds, dialogNames, dialogImages, chatItems));
        final AlertDialog addUserDialog = adb.create();
        final ListView chatList = dialogView.findViewById(R.id.chatList);
        final EditText searchText = dialogView.findViewById(R.id.chatSearch);
        final CheckBox selectAll = dialogView.findViewById(R.id.selectAll);
        // No select-all in this picker, so every conversation is added one at a time.
        selectAll.setVisibility(View.GONE);
        final ChatItemAdapter adapter = new ChatItemAdapter(getActivity(), chatItems);
        adapter.notifyDataSetChanged();
        chatList.setAdapter(adapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                ChatItem chatInfo = (ChatItem) adapter.getAdapter().getItem(position);
                CheckBox user = v.findViewById(R.id.checkBox);
                // Unchecking undoes an earlier check by removing the id and its name and image
                // entries.
                if(chatInfo.isChecked()){
                    user.setChecked(false);
                    chatInfo.setChecked(false);
                    chatIds.remove(chatInfo.getChatId());
                    dialogNames.remove(chatInfo.getChatId());
                    dialogImages.remove(chatInfo.getChatId());
                } else {
                    user.setChecked(true);
                    chatInfo.setChecked(true);
                    chatIds.add(chatInfo.getChatId());
                    dialogNames.put(chatInfo.getChatId(), chatInfo.getTitle());
                    dialogImages.put(chatInfo.getChatId(), chatInfo.getImageUrl());
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });
        Window window = addUserDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.DialogAnimationFade;
        addUserDialog.show();
    }
}
