/*
 * Shows each VK account or community whose token the VK SDK has stored as a card with its avatar,
 * name, id and counters, and lets the user pick the active one or remove one. loadAccounts reads
 * the token map and sends a two-request batch for each id. As each batch completes, it appends an
 * AccountInfo to the items list, which AccountsAdapter renders by reference. refreshCounters later
 * rewrites the counters of rows already in that list. The chosen id, the group flags and the last
 * log date live in the "Preferences" shared preferences, and the per-account statistics live in
 * "Statistics".
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host can call refresh() through Refreshable to update counters without rebuilding the list;
 * onStart rebuilds the list in full.
 */
public class AccountsFragment extends Fragment implements Refreshable {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Created anew on every loadAccounts call, so batch callbacks from an earlier call notify
     * whichever adapter is current.
     */
    private AccountsAdapter adapter;

    /**
     * Hidden in onCreateView and refresh() unless AppSettings reports the plus purchase; INVISIBLE
     * keeps its layout space.
     */
    Button addAccountButton;

    public AccountsFragment() {
        new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(new Date());
    }

    /**
     * This same list object is handed to AccountsAdapter, so adding, removing or editing an entry
     * here changes what the adapter shows once it is notified.
     */
    private ArrayList<AccountInfo> items = new ArrayList<AccountInfo>();

    /**
     * Rebuilds the list from scratch. The list is cleared at once, but rows arrive one by one as
     * the network callbacks fire, so it may be empty or partial when the adapter is attached
     * below.
     */
    private void loadAccounts() {
        // Read before the requests start so each callback can mark its row as selected by
        // comparing ids.
        final String selectedId = getSelectedId();

        items.clear();
        // Keys of this map are account or group ids, and values are the serialized tokens that
        // tokenFromUrlString turns back into access tokens.
        Map<String, String> authMap = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        // Shared by every callback of this call, so each save writes all names collected so far,
        // not just the latest one.
        final Map<String, String> userNames = new HashMap<>();
        final Context context = getActivity();
        for (Map.Entry<String, String> entry : authMap.entrySet()) {
            progressBar.setVisibility(View.VISIBLE);
            final String id = entry.getKey();
            VKRequest userGetRequest;
            VKRequest getFollowersRequest;
            // A group id goes to groups.getById and groups.getMembers with group_id. Anything
            // without the "isGroup_" flag is treated as a user.
            if (isGroup(id, context)) {
                userGetRequest = VKApi.groups().getById(VKParameters.from(
                        "group_id", id,
                        "fields", "counters,photo_100",
                        "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                        "v", getString(R.string.api_version)
                ));
                getFollowersRequest = VKApi.groups().getMembers(VKParameters.from(
                        "group_id", id,
                        "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                        "v", getString(R.string.api_version)
                ));
            } else {
                // users.get is sent without user ids, so the access token decides which profile
                // comes back. Only getFollowers names the id explicitly.
                userGetRequest = VKApi.users().get(VKParameters.from(
                        "fields", "counters,photo_100",
                        "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                        "v", getString(R.string.api_version)
                ));
                getFollowersRequest = VKApi.users().getFollowers(VKParameters.from(
                        "user_id", id,
                        "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                        "v", getString(R.string.api_version)
                ));
            }

            // The two requests travel together, and onComplete reads responses[0] as the profile
            // and responses[1] as the follower or member list, in the order they were passed here.
            VKBatchRequest requestsExecutor = new VKBatchRequest(userGetRequest, getFollowersRequest);
            requestsExecutor.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                @Override
                public void onComplete(VKResponse[] responses) {
                    super.onComplete(responses);

                    // A new object for each completed batch; later code finds it again by id.
                    final AccountInfo infoRef = new AccountInfo();

                    if (isGroup(id, context)) {
                        try {
                            // Only the "count" field of the member list is used, not the members
                            // themselves.
                            long followersCount = responses[1].json.getJSONObject("response").getInt("count");
                            // getById returns an array, and the first element is the requested
                            // group.
                            JSONObject group = responses[0].json.getJSONArray("response").getJSONObject(0);

                            infoRef.setId(String.valueOf(group.getInt("id")));
                            infoRef.setFirstName(group.getString("name"));
                            // Groups have a single name, so the last name is blank and the bound
                            // name text ends with a trailing space.
                            infoRef.setLastName("");
                            infoRef.setPhotoUrl(group.getString("photo_100"));
                            infoRef.setFollowersCount(followersCount);
                            infoRef.setMessagesSent(getMessagesSent(String.valueOf(group.getInt("id")), context));
                            infoRef.setFriendsAccepted(getFriendsAccepted(String.valueOf(group.getInt("id")), context));
                            // The dialog count is keyed by the token-map id, while the statistics
                            // above are keyed by the id the API returned.
                            infoRef.setDialogsCount(AppSettings.getDialogIds(context, id).length);
                            // Only the row whose returned id matches the id read at the start of
                            // loadAccounts is marked as selected.
                            infoRef.setSelected(String.valueOf(group.getInt("id")).equals(selectedId));

                            // Any JSON failure above skips this save, but the half-filled infoRef
                            // is still added below.
                            userNames.put(id, group.getString("name"));
                            saveUserNames(userNames);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For users the SDK's parsed model is used instead of raw JSON, and the
                        // first user in it is the one shown.
                        VKList<VKApiUserFull> usersList = (VKList<VKApiUserFull>) responses[0].parsedModel;

                        // Stays 0 when the follower response lacks "response" or "count", so the
                        // row still appears with a zero follower count.
                        long followersCount = 0;
                        try {
                            followersCount = responses[1].json.getJSONObject("response").getInt("count");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        infoRef.setId(String.valueOf(usersList.get(0).getId()));
                        infoRef.setFirstName(usersList.get(0).first_name);
                        infoRef.setLastName(usersList.get(0).last_name);
                        infoRef.setPhotoUrl(usersList.get(0).photo_100);
                        infoRef.setFollowersCount(followersCount);
                        infoRef.setFirstName(usersList.get(0).first_name);
                        infoRef.setMessagesSent(getMessagesSent(String.valueOf(usersList.get(0).getId()), context));
                        infoRef.setFriendsAccepted(getFriendsAccepted(String.valueOf(usersList.get(0).getId()), context));
                        infoRef.setDialogsCount(AppSettings.getDialogIds(context, id).length);
                        infoRef.setSelected(String.valueOf(usersList.get(0).getId()).equals(selectedId));

                        // Stored as "first last", and the whole accumulated map is written again
                        // on each completion.
                        userNames.put(id, usersList.get(0).first_name + " " + usersList.get(0).last_name);
                        saveUserNames(userNames);
                    }

                    // Rows are appended in completion order, not in token-map order, so the list
                    // order can differ between loads.
                    items.add(infoRef);

                    // adapter is null only before the first loadAccounts finishes its loop; once
                    // set, notifying redraws rows from the shared list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Hidden as soon as any one batch finishes, even if others are still pending.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    progressBar.setVisibility(View.GONE);
                    ErrorLogger.log("Ошибка получения информации о пользователе/группе: " + error.toString());
                    try {
                        // The nested checks read apiError and request, and the catch below also
                        // covers a missing apiError or a missing user_id parameter.
                        if (error.apiError.errorCode == 27) {
                            if (error.request.methodName.equals("users.getFollowers")) {
                                ErrorLogger.log("Попытка вызова users.getFollowers с id группы. Возможно сбой в присвоении атрибута 'группа' для данного id");
                                ErrorLogger.log("Экстренная попытка удалить пользователя/группу из списка...");
                                // Logs out the id that was passed as user_id to
                                // users.getFollowers, which removes its stored token so it drops
                                // out of the next load.
                                VKSdk.logout(error.request.getMethodParameters().get("user_id").toString());
                                ErrorLogger.log("Пользователь/группа удалена из списка. Добавьте заново");
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log("Ошибка экстренного удаления пользователя/группы из списка. Для восстановления работоспособности очистите данные приложения в настройках вручную");
                    }
                }
            });
        }

        // Runs right after the requests are queued, not after they complete; rows show up through
        // the notify calls in the callbacks.
        adapter = new AccountsAdapter(getActivity(), items);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing while the list is empty, so it can only update accounts that loadAccounts has
     * already added. It never adds or removes rows.
     */
    private void refreshCounters() {
        if (!items.isEmpty()) {
            Map<String, String> authMap = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
            for (Map.Entry<String, String> entry : authMap.entrySet()) {
                progressBar.setVisibility(View.VISIBLE);
                final String id = entry.getKey();

                // Linear search by id; if two rows share an id, the last one wins. With no match
                // the reference stays null.
                AccountInfo tempInfoRef = null;
                for (AccountInfo acc : items) {
                    if (acc.getId().equals(id)) {
                        tempInfoRef = acc;
                    }
                }

                // Copied into a final variable so the anonymous listener can capture it.
                final AccountInfo infoRef = tempInfoRef;

                VKRequest userGetRequest;
                VKRequest getFollowersRequest;
                if (isGroup(id, getActivity())) {
                    userGetRequest = VKApi.groups().getById(VKParameters.from(
                            "group_id", id,
                            "fields", "counters,photo_100",
                            "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                            "v", getString(R.string.api_version)
                    ));
                    getFollowersRequest = VKApi.groups().getMembers(VKParameters.from(
                            "group_id", id,
                            "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                            "v", getString(R.string.api_version)
                    ));
                } else {
                    userGetRequest = VKApi.users().get(VKParameters.from(
                            "fields", "counters,photo_100",
                            "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                            "v", getString(R.string.api_version)
                    ));
                    getFollowersRequest = VKApi.users().getFollowers(VKParameters.from(
                            "access_token", VKAccessToken.tokenFromUrlString(authMap.get(id)).accessToken,
                            "v", getString(R.string.api_version)
                    ));
                }

                VKBatchRequest requestsExecutor = new VKBatchRequest(userGetRequest, getFollowersRequest);
                requestsExecutor.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);
                        // A null or since-removed row is skipped, but the adapter is still
                        // notified below.
                        if (items.contains(infoRef)) {
                            if (isGroup(id, getActivity())) {
                                try {
                                    long followersCount = responses[1].json.getJSONObject("response").getInt("count");
                                    JSONObject group = responses[0].json.getJSONArray("response").getJSONObject(0);

                                    // Only the counters change, and the name and photo stay as
                                    // first loaded. For example, a group whose member count went
                                    // from 120 to 125 shows 125 after this notify.
                                    items.get(items.indexOf(infoRef)).setFollowersCount(followersCount);
                                    items.get(items.indexOf(infoRef)).setMessagesSent(getMessagesSent(String.valueOf(group.getInt("id")), getActivity()));
                                    items.get(items.indexOf(infoRef)).setFriendsAccepted(getFriendsAccepted(String.valueOf(group.getInt("id")), getActivity()));
                                    items.get(items.indexOf(infoRef)).setDialogsCount(AppSettings.getDialogIds(getActivity(), id).length);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                VKList<VKApiUserFull> usersList = (VKList<VKApiUserFull>) responses[0].parsedModel;

                                long followersCount = 0;
                                try {
                                    followersCount = responses[1].json.getJSONObject("response").getInt("count");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // For users the first name is also refreshed; the last name and
                                // photo are not.
                                items.get(items.indexOf(infoRef)).setFollowersCount(followersCount);
                                items.get(items.indexOf(infoRef)).setFirstName(usersList.get(0).first_name);
                                items.get(items.indexOf(infoRef)).setMessagesSent(getMessagesSent(String.valueOf(usersList.get(0).getId()), getActivity()));
                                items.get(items.indexOf(infoRef)).setFriendsAccepted(getFriendsAccepted(String.valueOf(usersList.get(0).getId()), getActivity()));
                                items.get(items.indexOf(infoRef)).setDialogsCount(AppSettings.getDialogIds(getActivity(), id).length);
                            }
                        }
                        // Called without the null check used in loadAccounts, because this method
                        // only runs once items is non-empty and an adapter exists.
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Picks the active account id. A stored id is kept only while its token still exists;
     * otherwise the first id the map's iterator yields is saved and returned.
     */
    String getSelectedId() {
        Map<String, String> authMap = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        SharedPreferences sp = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // With no saved choice and an empty token map, the loop body never runs and control falls
        // through to the lookups below.
        if (!sp.contains("selectedId")) {
            for (Map.Entry<String, String> entry : authMap.entrySet()) {
                final String id = entry.getKey();
                saveSelectedId(id);
                return id;
            }
        }
        // Can be null, and containsKey(null) is then false, so the fallback loop decides.
        String selectedId = sp.getString("selectedId", null);
        if (authMap.containsKey(selectedId)) {
            return selectedId;
        }
        // The loop is used only to take the first entry; it returns on its first pass.
        for (Map.Entry<String, String> entry : authMap.entrySet()) {
            final String id = entry.getKey();
            saveSelectedId(id);
            return id;
        }
        // Reached only when there are no stored tokens at all. Callers then compare ids against
        // null, so no row is marked as selected.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the first run getLastLogDate saves and returns now, so the difference is 0 and the
        // branch below is not taken.
        Date lastLogDate = getLastLogDate(new Date());
        Date currentDate = new Date();
        long difference = currentDate.getTime() - lastLogDate.getTime();
        // Integer division by 86,400,000 ms truncates. For example, 3 days 23 hours gives 3, and
        // exactly 4 days (345,600,000 ms) gives 4.
        int days = (int)(difference / (1000*60*60*24));
        // Only a gap of more than three whole days moves the saved date forward; smaller gaps keep
        // the old date.
        if (days > 3) {
            new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(currentDate);
            saveLastLogDate(currentDate);
        } else {
            new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(lastLogDate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here must exist before onStart, because loadAccounts and refreshCounters
        // use recyclerView and progressBar directly.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_accounts, container, false);

        recyclerView = rootView.findViewById(R.id.content_list);
        // Adds spacing between cards once per view creation, since decorations accumulate if added
        // again to the same RecyclerView.
        recyclerView.addItemDecoration(new SpacingItemDecoration(getActivity(), 1, 16));
        progressBar = rootView.findViewById(R.id.progressBar);
        addAccountButton = rootView.findViewById(R.id.btnAddAccount);

        if (!AppSettings.hasPlusPurchase(getActivity())) {
            addAccountButton.setVisibility(View.INVISIBLE);
        }

        // Opens AuthActivity to add an account; the new account appears when onStart reloads the
        // list from the token store.
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AuthActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * onStart runs each time the fragment becomes visible again, for example after returning from
     * AuthActivity, so every return triggers a full reload and new network requests.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadAccounts();
    }

    /**
     * Reads the "isGroup_" + id flag from "Preferences"; a missing flag means a user account.
     */
    private boolean isGroup(String id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("isGroup_" + id, false);
    }

    /**
     * Lighter than onStart: only counters of existing rows are fetched again, and the add button
     * is hidden again if the purchase is absent.
     */
    @Override
    public void refresh() {
        refreshCounters();

        if (!AppSettings.hasPlusPurchase(getActivity())) {
            addAccountButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds AccountInfo rows to cards. Both the delete and the select handlers change the shared
     * list and the stored selection directly.
     */
    class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> {
        private Context context;
        private LayoutInflater inflater;
        private List<AccountInfo> items;
        /**
         * Starts at -1 and is set only by a selection tap; binding reads isSelected from the items
         * instead.
         */
        private int selectedPosition = -1;

        AccountsAdapter(Context context, List<AccountInfo> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.account_list_item, parent, false);
            return new AccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AccountViewHolder holder, int position) {
            // Picasso shows the placeholder while loading and the same image on failure, then
            // crops the avatar to a circle.
            Picasso.get().load(items.get(position).getPhotoUrl())
                    .placeholder(R.drawable.ic_hide_image).error(R.drawable.ic_hide_image)
                    .transform(new CircleTransform())
                    .into(holder.avatarView);

            holder.nameText.setText(items.get(position).getFirstName() + " " + items.get(position).getLastName());
            // Reset to 16sp on every bind, because a recycled holder may still carry a size the
            // listener below shrank earlier.
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // Shrinks the name text until it fits on a single line
            holder.nameText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Each layout pass in which the name still wraps lowers its size by 1
                            // pixel, repeating until it fits on one line; then the listener goes.
                            if (1 < holder.nameText.getLineCount())
                            {
                                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.nameText.getTextSize() - 1);
                            } else {
                                holder.nameText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
            );

            // The id is shown here, not a screen name.
            holder.screenNameText.setText(items.get(position).getId());

            holder.messagesCountText.setText(String.valueOf(items.get(position).getMessagesSent()));
            holder.friendsCountText.setText(String.valueOf(items.get(position).getFollowersCount()));
            holder.dialogsCountText.setText(String.valueOf(items.get(position).getDialogsCount()));
            holder.statusText.setText(String.valueOf(items.get(position).getFriendsAccepted()));
            // Greys out the two accepted-friends fields without the purchase. Nothing resets the
            // color when the purchase exists, so a recycled holder keeps whatever color it had.
            if (!AppSettings.hasPlusPurchase(context)) {
                holder.statusText.setTextColor(Color.parseColor("#808080"));
                holder.selectionCountText.setTextColor(Color.parseColor("#808080"));
            }

            // Uses getLayoutPosition at click time rather than the bound position, because
            // deletions shift later rows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copied into an ArrayList before the loop, while the dialog-id preferences
                    // are still intact; they are cleared just after.
                    List<String> existingIds = new ArrayList<>(Arrays.asList(AppSettings.getDialogIds(getActivity(), items.get(holder.getLayoutPosition()).getId())));
                    for (final String fileName : existingIds) {
                        // Each dialog has a database named dialog_account_yourself.db, for example
                        // "123_456_yourself.db" for dialog 123 of account 456.
                        context.deleteDatabase(fileName + "_" + items.get(holder.getLayoutPosition()).getId() + "_yourself.db");
                    }
                    // The id is read again for each step, so the item must still be in the list
                    // until the remove call below.
                    clearDialogIds(items.get(holder.getLayoutPosition()).getId());
                    VKSdk.logout(items.get(holder.getLayoutPosition()).getId());
                    clearSavedImages(items.get(holder.getLayoutPosition()).getId());
                    // After this the deleted account is gone from memory, and its token, dialog
                    // ids and saved images are gone from storage.
                    items.remove(holder.getLayoutPosition());
                    // The first remaining account becomes the selected one both in preferences and
                    // in the row flags, so exactly one row stays marked.
                    if (!items.isEmpty()) {
                        saveSelectedId(items.get(0).getId());
                        for (AccountInfo item : items) {
                            item.setSelected(item == items.get(0));
                        }
                    } else {
                        // With no accounts left, the selection is removed and the host activity is
                        // closed.
                        clearSelectedId();
                        getActivity().finish();
                    }
                    notifyDataSetChanged();
                }
            });

            // Holders are recycled, so the user branch must make the views visible again; a holder
            // last bound to a group would otherwise keep them hidden.
            if (isGroup(items.get(position).getId(), getActivity())) {
                holder.messagesCountText.setVisibility(View.GONE);
                holder.secondaryStatusText.setVisibility(View.GONE);
                holder.selectionLabelText.setText(getString(R.string.users));
                holder.statusText.setVisibility(View.GONE);
                holder.selectionCountText.setVisibility(View.GONE);
            } else {
                holder.messagesCountText.setVisibility(View.VISIBLE);
                holder.secondaryStatusText.setVisibility(View.VISIBLE);
                holder.selectionLabelText.setText(getString(R.string.followers));
                holder.statusText.setVisibility(View.VISIBLE);
                holder.selectionCountText.setVisibility(View.VISIBLE);
            }

            // The layout's selected state drives its look, and the tap handler below keeps exactly
            // one item flagged.
            holder.selectionLayout.setSelected(items.get(position).isSelected());
            holder.selectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Обновляем позицию уже выбранного элемента
                    selectedPosition = holder.getLayoutPosition();
                    // Снимаем выбор со всех элементов списка данных
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setSelected(false);
                    }
                    // Отмечаем только один выбранный элемент
                    items.get(selectedPosition).setSelected(true);
                    notifyDataSetChanged();
                    // Stored with commit, so the choice is on disk before onClick returns.
                    saveSelectedId(items.get(selectedPosition).getId());
                }
            });
        }

        /**
         * Holds the card's views, looked up once per inflated card.
         */
        public class AccountViewHolder extends RecyclerView.ViewHolder {
            ImageView avatarView;
            TextView nameText;
            TextView screenNameText;
            TextView messagesCountText;
            TextView friendsCountText;
            TextView dialogsCountText;
            TextView statusText;
            TextView secondaryStatusText;
            TextView selectionLabelText;
            TextView selectionCountText;
            LinearLayout selectionLayout;
            ImageButton deleteButton;

            AccountViewHolder(View view) {
                super(view);
                avatarView = view.findViewById(R.id.ivAvatar);
                deleteButton = view.findViewById(R.id.btnDelete);
                nameText = view.findViewById(R.id.tvName);
                screenNameText = view.findViewById(R.id.tvScreenName);
                messagesCountText = view.findViewById(R.id.tvMessages);
                friendsCountText = view.findViewById(R.id.tvFriends);
                dialogsCountText = view.findViewById(R.id.tvDialogs);
                statusText = view.findViewById(R.id.tvRoleFollowers);
                secondaryStatusText = view.findViewById(R.id.tvFollowers);
                selectionLabelText = view.findViewById(R.id.tv_followers);
                selectionCountText = view.findViewById(R.id.tvFollowerCount);
                selectionLayout = view.findViewById(R.id.selection_layout);
            }
        }
    }

    /**
     * commit() writes synchronously, so getSelectedId reads the new value right after.
     */
    void saveSelectedId(String id) {
        SharedPreferences sp = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("selectedId", id);
        e.commit();
    }

    /**
     * apply() writes in the background; the in-memory preferences already lack the key when this
     * returns.
     */
    void clearSelectedId() {
        SharedPreferences sp = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.remove("selectedId").apply();
    }

    /**
     * Empties the whole "SavedImages_" preference file of this account.
     */
    void clearSavedImages(String id) {
        SharedPreferences sp = getActivity().getSharedPreferences("SavedImages_" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.clear().apply();
    }

    /**
     * Empties the "Dialogs_ids_" file of this account, which is the store that getDialogIds was
     * read from before deletion.
     */
    void clearDialogIds(String id) {
        SharedPreferences sp = getActivity().getSharedPreferences("Dialogs_ids_" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.clear().apply();
    }

    /**
     * Serializes the id-to-name map as JSON and replaces the single "Names_map" entry in
     * "LoggedInUsersNames".
     */
    private void saveUserNames(Map<String, String> map) {
        SharedPreferences sp = getActivity().getSharedPreferences("LoggedInUsersNames", Context.MODE_PRIVATE);
        if (sp != null) {
            JSONObject jo = new JSONObject(map);
            String keywordsStr = jo.toString();
            SharedPreferences.Editor editor = sp.edit();
            // The remove is committed on its own, then the new string is put and committed again,
            // so two synchronous writes happen per save.
            editor.remove("Names_map").commit();
            editor.putString("Names_map", keywordsStr);
            editor.commit();
        }
    }

    /**
     * Statistics are keyed "MessagesSent_" + id and default to 0 when none exist yet. Both getters
     * read the same "Statistics" file.
     */
    private Long getMessagesSent(String id, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE);
        return sharedPref.getLong("MessagesSent_" + id, 0L);
    }
    private Long getFriendsAccepted(String id, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE);
        return sharedPref.getLong("FriendsAccepted_" + id, 0L);
    }

    /**
     * Stores the date as epoch milliseconds under "LAST_LOG_DATE", written in the background by
     * apply().
     */
    private void saveLastLogDate(Date lastLogDate) {
        SharedPreferences sp = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong("LAST_LOG_DATE", lastLogDate.getTime()).apply();
    }

    /**
     * Returns the saved last log date.
     * If none is saved yet, saves and returns the given date.
     */
    private Date getLastLogDate(Date currentDate) {
        SharedPreferences sp = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        if (!sp.contains("LAST_LOG_DATE")) {
            saveLastLogDate(currentDate);
            return currentDate;
        } else {
            Calendar cal = Calendar.getInstance();
            // The 0 default is never used, since this branch runs only when the key exists.
            cal.setTimeInMillis(sp.getLong("LAST_LOG_DATE", 0));
            return cal.getTime();
        }
    }

    /**
     * A Picasso transformation that turns any avatar into a square image showing a circle with a
     * thin white border.
     */
    class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crops the largest centered square. For example, a 200×100 image gives size 100, x =
            // 50 and y = 0, keeping the middle 100×100.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            // createBitmap may return the source itself when no crop is needed, so the source is
            // recycled only when a new bitmap was made.
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            Paint paintBorder = new Paint();
            paintBorder.setColor(getResources().getColor(R.color.white));

            // For a 100-pixel square, r = 50. The white disk has radius 50 and the image disk
            // radius 47, which leaves a 3-pixel white ring.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paintBorder);
            canvas.drawCircle(r, r, r - 3, paint);

            // The intermediate square is no longer needed once the shader has drawn it; only the
            // new bitmap is returned.
            squaredBitmap.recycle();
            return bitmap;
        }

        /**
         * Picasso uses this key as part of the cache key for transformed images, so all instances
         * share the same "circle" key.
         */
        @Override
        public String key() {
            return "circle";
        }
    }
}
