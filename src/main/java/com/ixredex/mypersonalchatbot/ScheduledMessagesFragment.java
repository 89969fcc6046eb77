/*
 * Manages the list of scheduled messages kept in the local "scheduled_messages.db" store. It loads
 * the list off the main thread on every start, shows it as RecyclerView cards, and lets the user
 * create, edit or delete entries through one shared dialog. That dialog collects the message text
 * or a link, an optional photo or photo URL, send and end times, a repeat type, the sending
 * account and a target conversation, whose list is fetched through the VK SDK. The photo widgets
 * and the chosen peer and account are fragment fields that are rebound each time the dialog opens,
 * so the image picker result and the context menu always act on the most recent dialog. After a
 * load, insert or delete, syncAccountState reports a flag and an account id to the hosting
 * activity, which must implement AccountCheckListener.
 */
package com.ixredex.mypersonalchatbot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Refreshable, but refresh() only re-runs syncAccountState; it does not re-read the
 * database.
 */
public class ScheduledMessagesFragment extends Fragment implements Refreshable {

    FloatingActionButton addButton;
    TextView emptyView;
    /**
     * Created in onCreateView and used by the load task, the dialog's save path and both delete
     * paths, so none of them may run before the view is created.
     */
    private MessageDatabase dbHelper;
    private RecyclerView recyclerList;
    private ProgressBar progressBar;
    private ScheduledMessageAdapter messageAdapter;
    /**
     * The adapter holds this same list object, so every in-place change here (clear/addAll, add at
     * 0, set) is what the cards show once notifyDataSetChanged is called.
     */
    private ArrayList<ScheduledMessage> messages = new ArrayList<>();
    /**
     * Set by the picker result or from the message being edited; read on save only when photoView
     * currently has a drawable.
     */
    Uri photoUri;
    /**
     * photoView, clearPhotoButton, attachmentText and photoLabel point into the most recently
     * inflated message dialog; they stay null until showMessageDialog has run once.
     */
    ImageView photoView;
    ImageButton clearPhotoButton;
    TextView attachmentText;
    TextView photoLabel;
    /**
     * Used both to print times onto the dialog buttons and to parse them back in updateMessage, so
     * any text placed on those buttons must keep this exact day.month.year hours:minutes:seconds
     * layout.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.ENGLISH);
    /**
     * Holds the id of the chosen conversation (ConversationItem.getId() or the stored message's
     * peer id), while the human-readable name goes into the dialog's peer TextView.
     */
    String selectedPeerName;
    /**
     * Filled by the account spinner through findIdByName, or from the message being edited.
     */
    String selectedAccountId;
    /**
     * negativeButton actually receives the dialog's neutral (delete) button; both are refetched on
     * every showMessageDialog call.
     */
    Button positiveButton;
    Button negativeButton;
    /**
     * Only the most recently started task is kept, so onDestroy can cancel just that one.
     */
    LoadMessagesTask loadTask = null;
    /**
     * names, peerIds and photoUrls are parallel lists: index i in all three describes one
     * conversation. loadConversations recreates them on each call and showConversationPicker reads
     * them by index.
     */
    ArrayList<String> names;
    ArrayList<String> peerIds;
    ArrayList<String> photoUrls;
    /**
     * The hosting activity, cast in onAttach; it receives every result of syncAccountState.
     */
    AccountCheckListener accountListener;
    /**
     * Passed as the date label to ErrorLogger.save; onCreate replaces it with either today or the
     * stored last log date.
     */
    String lastLogDateText = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(new Date());

    /**
     * Receives the result of the image picker launched with request code 1 from
     * onContextItemSelected; other codes, cancelled picks and null data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            if (data != null) {
                photoUri = data.getData();
                // From KitKat on, the picker is ACTION_OPEN_DOCUMENT, and taking a persistable
                // grant keeps the URI readable later when the saved URI string is loaded again.
                // The flags are masked to read/write because those are the only ones this call
                // accepts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity().getContentResolver().takePersistableUriPermission(photoUri, takeFlags);
                }

                // NO_CACHE and NO_STORE make Picasso neither read nor keep the image in its memory
                // cache. The 300x300 center crop is only for the preview.
                Picasso.get()
                        .load(photoUri)
                        .error(R.drawable.ic_image_white_24dp)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .resize(300, 300)
                        .centerCrop()
                        .into(photoView);
                photoLabel.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                clearPhotoButton.setVisibility(View.VISIBLE);
                // The URL text is cleared because the save path checks photoView's drawable first
                // and attachmentText second, so a stale URL must not remain beside a chosen photo.
                attachmentText.setVisibility(View.GONE);
                attachmentText.setText("");
            }
        }
    }

    /**
     * A host that does not implement AccountCheckListener fails here, at attach time, with a
     * ClassCastException carrying a generic message instead of the original one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            accountListener = (AccountCheckListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    /**
     * Item ids 0 and 1 are the two entries added in onCreateContextMenu. Id 0 starts the image
     * picker and id 1 asks for a photo URL.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Before KitKat it uses ACTION_GET_CONTENT. Later versions use
                // ACTION_OPEN_DOCUMENT, whose URIs allow the persistable grant taken in
                // onActivityResult. Both paths use request code 1, which onActivityResult checks
                // for.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
                break;
            case 1:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.enter_url));
                final EditText editText = new EditText(getContext());
                builder.setView(editText);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a URL drops any picked photo. Because photoView then has no
                        // drawable, saving falls through to the attachmentText branch and stores
                        // mode 1 with this URL.
                        String url = editText.getText().toString();
                        photoLabel.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                        photoView.setImageDrawable(null);
                        clearPhotoButton.setVisibility(View.VISIBLE);
                        attachmentText.setVisibility(View.VISIBLE);
                        attachmentText.setText(url);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                // The button can only be fetched after show(). It starts disabled so an empty URL
                // cannot be confirmed; the watcher below enables it as soon as the field has any
                // text.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (TextUtils.isEmpty(editable)) {
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
                break;
        }
        // The return value comes from the superclass; the menu-item listener set in
        // onCreateContextMenu returns true on its own.
        return super.onContextItemSelected(item);
    }

    /**
     * Decides which date labels error logs. Whole days since the stored date are found by integer
     * division. For example, 4 days is 345,600,000 ms / 86,400,000 = 4, which is more than 3, so
     * today is stored and used. 3.9 days truncates to 3 and the old date is kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the very first run getLastLogDate stores and returns the passed date, so the
        // difference is about zero and the stored date stays.
        Date lastLogDate = getLastLogDate(new Date());
        Date now = new Date();
        long diff = now.getTime() - lastLogDate.getTime();
        int numOfDays = (int) (diff / (1000 * 60 * 60 * 24));

        if (numOfDays > 3) {
            lastLogDateText = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(now);
            saveLastLogDate(now);
        } else {
            lastLogDateText = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(lastLogDate);
        }
    }

    /**
     * Both entries go in group 0 with order 0, using item ids 0 and 1, which onContextItemSelected
     * switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        String menuItem0 = getString(R.string.select_picture);
        String menuItem1 = getString(R.string.enter_photo_url);

        menu.add(0, 0, 0, menuItem0);
        menu.add(0, 1, 0, menuItem1);

        // Each item gets this listener, which sends the click to onContextItemSelected and returns
        // true so the click counts as handled there.
        MenuItemClickListener listener = new MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onContextItemSelected(item);
                return true;
            }
        };

        int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }

    }

    /**
     * Inflates the list screen and creates the database helper. The data itself is loaded later by
     * onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.main_no_tabs, container, false);
        dbHelper = new MessageDatabase(getActivity(), "scheduled_messages.db");

        recyclerList = mainView.findViewById(R.id.cardList);
        recyclerList.addItemDecoration(new SpacingItemDecoration(getActivity(), 1, 16));
        progressBar = mainView.findViewById(R.id.progressBar);
        emptyView = mainView.findViewById(R.id.empty_view);

        addButton = mainView.findViewById(R.id.fab_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialog in create mode. A null message and position -1 are never read
                // on that path.
                showMessageDialog(false, null, -1);
            }
        });

        // At this point messages still holds whatever the last load left (empty on first
        // creation), so the empty view is corrected again in onPostExecute.
        updateEmptyView();
        return mainView;
    }

    /**
     * Cancelling with interrupt means onPostExecute will not run for this task, so a late result
     * does not touch views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so returning to the fragment always shows the current database
        // contents.
        startLoadTask();
    }

    /**
     * Calls onAccountChecked exactly once on every path. For the first account in the token map:
     * if the database holds any message it reports (false, ""). If the account has no dialog ids
     * it reports (true, id). If any of its dialogs has a zero count in its per-dialog store it
     * reports (true, id). Otherwise it moves to the next account. With no accounts the loop is
     * skipped and (false, "") is reported.
     */
    private void syncAccountState() {
        Map<String, String> accounts = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        for (Map.Entry<String, String> entry : accounts.entrySet()) {
            String accountId = entry.getKey();
            String[] peerIds = AppSettings.getDialogIds(getActivity(), accountId);
            // The message count is checked inside the loop, so it is only consulted when at least
            // one account token exists.
            if (dbHelper.countMessages() != 0) {
                accountListener.onAccountChecked(false, "");
                return;

            }
            if (peerIds.length == 0) {
                accountListener.onAccountChecked(true, accountId);
                return;
            }
            for (String peerId : peerIds) {
                int messagesCount = countPendingMessages(peerId, accountId);
                if (messagesCount == 0) {
                    accountListener.onAccountChecked(true, accountId);
                    return;
                }
            }
        }
        accountListener.onAccountChecked(false, "");
    }

    /**
     * The null check covers calls made before onCreateView has bound emptyView.
     */
    private void updateEmptyView() {
        if (emptyView != null) {
            if (messages.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the spinner entries in the token map's iteration order, looking up each display name
     * by account key. An account without a stored name yields a null entry. The spinner maps a
     * name back to an id through findIdByName, not by index.
     */
    private String[] getAccountNames() {
        Map<String, String> accounts = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        Map<String, String> accountNames = AppSettings.getLoggedInUsersNames(getActivity());
        String[] nameArray = new String[accounts.entrySet().size()];
        int i = 0;
        for (Map.Entry<String, String> entry : accounts.entrySet()) {
            String token = entry.getKey();
            String accountName = accountNames.get(token);
            nameArray[i] = accountName;
            i++;
        }
        return nameArray;
    }

    /**
     * A fresh task is needed each time because an AsyncTask can execute only once. The thread-pool
     * executor lets it run without queuing behind other tasks on the serial executor.
     */
    private void startLoadTask() {
        loadTask = new LoadMessagesTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called after deletions. The reference is replaced, so onDestroy cancels only this newest
     * load.
     */
    private void restartLoadTask() {
        loadTask = new LoadMessagesTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void refresh() {
        syncAccountState();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the database read never blocks the UI while the view updates stay on the main thread.
     */
    class LoadMessagesTask extends AsyncTask<Void, Integer, ArrayList<ScheduledMessage>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ScheduledMessage> doInBackground(Void... params) {
            return dbHelper.getAllMessages();
        }

        @Override
        protected void onPostExecute(ArrayList<ScheduledMessage> list) {
            // Clearing and refilling keeps the same list object that the edit callbacks and
            // updateMessage index into. Each load also rebuilds the adapter and layout manager.
            messages.clear();
            messages.addAll(list);
            messageAdapter = new ScheduledMessageAdapter(getActivity(), messages);
            final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerList.setLayoutManager(layoutManager);
            recyclerList.setItemAnimator(new DefaultItemAnimator());
            recyclerList.setAdapter(messageAdapter);
            progressBar.setVisibility(View.GONE);
            addButton.show();
            updateEmptyView();
            // Runs after every load so the host sees the state of the freshly read data.
            syncAccountState();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Returns the saved account id if it is still among the stored tokens. Otherwise it takes the
     * first key in iteration order and saves it. For example, saved "X" with tokens {A, B} returns
     * and stores A. With no tokens at all it returns "" and saves nothing.
     */
    String getSelectedId() {
        Map<String, String> accounts = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        String templateId = "";
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        if (!preferences.contains("selectedId")) {
            for (Map.Entry<String, String> entry : accounts.entrySet()) {
                templateId = entry.getKey();
                saveSelectedId(templateId);
                break;
            }
        } else {
            String savedId = preferences.getString("selectedId", null);
            if (accounts.containsKey(savedId)) {
                templateId = savedId;
            } else {
                for (Map.Entry<String, String> entry : accounts.entrySet()) {
                    templateId = entry.getKey();
                    saveSelectedId(templateId);
                    break;
                }
            }
        }
        return templateId;
    }
    
    /**
     * Linear search over the logged-in users. The first key whose name equals the given one wins,
     * so duplicate display names resolve to whichever entry iterates first. It returns "" when
     * nothing matches.
     */
    private String findIdByName(String name) {
        Map<String, String> users = AppSettings.getLoggedInUsersNames(getActivity());
        for (Map.Entry<String, String> entry : users.entrySet()) {
            String id = entry.getKey();
            String user = users.get(id);
            if (user.equals(name)) {
                return id;
            }
        }
        return "";
    }

    /**
     * Stores epoch milliseconds under LAST_LOG_DATE, which getLastLogDate reads back. apply()
     * writes in the background.
     */
    private void saveLastLogDate(Date date) {
        getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .edit()
                .putLong("LAST_LOG_DATE", date.getTime())
                .apply();
    }

    /**
     * One dialog serves both modes. editable picks the title, the button labels and whether a
     * delete button exists; message and position are read only when editable is true. The dialog
     * is shown before fields are filled and before the real save handler is attached, because
     * getButton only works after show().
     */
    public void showMessageDialog(final boolean editable, final ScheduledMessage message, final int position) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_scheduled_message_dialog, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        final TextView plus = dialogView.findViewById(R.id.text_plus);
        final EditText messageText = dialogView.findViewById(R.id.message_text);
        final EditText urlText = dialogView.findViewById(R.id.url_text);

        // Applies hashFilter so a typed '#' is rejected.
        messageText.setFilters(new InputFilter[]{hashFilter});
        messageText.setClickable(true);
        // Tapping the message field opens a full-screen editor seeded with its text. Confirming
        // copies the edited text back; cancelling leaves the original untouched.
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_scheduled_message_dialog_full_screen, null);
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setView(dialogView);
                final EditText fullMessageText = dialogView.findViewById(R.id.full_message_text);
                fullMessageText.setText(messageText.getText());
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        messageText.setText(fullMessageText.getText());
                    }
                });
                dialogBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog editMessageDialog = dialogBuilder.create();
                editMessageDialog.show();
            }
        });
        final TextView title = dialogView.findViewById(R.id.edit_title);
        final CheckBox checkBox = dialogView.findViewById(R.id.check);
        final ImageButton attachButton = dialogView.findViewById(R.id.attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The attach button registers itself for a context menu and opens it at once,
                // which leads to onCreateContextMenu and then onContextItemSelected.
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
            }
        });
        final Spinner daySpinner = dialogView.findViewById(R.id.day_spinner);
        final ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.days_array));
        daySpinner.setAdapter(dayAdapter);
        final Spinner spinner = dialogView.findViewById(R.id.message_type_spinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.message_types_array));
        spinner.setAdapter(adapter);
        // Position 0 is a text message that may carry a photo or URL attachment. Position 1 uses
        // the separate link field and clears any attachment. Without the Plus purchase the link
        // field is disabled and a toast is shown, and the plus marker is only made visible when
        // the purchase exists.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

                switch (position) {
                    case 0:
                        messageText.setVisibility(View.VISIBLE);
                        urlText.setVisibility(View.GONE);
                        // Clearing the link field on position 0 keeps the textMessage passed on
                        // save empty for text-type messages.
                        urlText.setText("");
                        attachButton.setVisibility(View.VISIBLE);
                        if (AppSettings.hasPlusPurchase(getActivity())) {
                            plus.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 1:
                        messageText.setVisibility(View.GONE);
                        photoView.setVisibility(View.GONE);
                        clearPhotoButton.setVisibility(View.GONE);
                        attachmentText.setVisibility(View.GONE);
                        photoView.setImageDrawable(null);
                        attachmentText.setText("");
                        photoLabel.setVisibility(View.GONE);
                        urlText.setVisibility(View.VISIBLE);
                        attachButton.setVisibility(View.GONE);
                        if (!AppSettings.hasPlusPurchase(getActivity())) {
                            urlText.setEnabled(false);
                            Toast.makeText(getActivity(), getString(R.string.plus_feature_toast), Toast.LENGTH_SHORT).show();
                        }
                        plus.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // These fragment fields are rebound to this dialog's views, which onActivityResult and the
        // URL prompt then update.
        photoLabel = dialogView.findViewById(R.id.photo_label);
        clearPhotoButton = dialogView.findViewById(R.id.clear_photo_button);
        clearPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoView.setVisibility(View.GONE);
                clearPhotoButton.setVisibility(View.GONE);
                attachmentText.setVisibility(View.GONE);
                photoView.setImageDrawable(null);
                attachmentText.setText("");
                photoLabel.setVisibility(View.GONE);
            }
        });
        photoView = dialogView.findViewById(R.id.photo_view);
        attachmentText = dialogView.findViewById(R.id.attachment_text);
        final Button buttonTime1 = dialogView.findViewById(R.id.button_time_1);
        // Default send time is now plus 5 minutes and default end time is now plus 1 day plus 5
        // minutes. For example, opened at 10:00, the buttons show 10:05 today and 10:05 tomorrow.
        Calendar sendCal = Calendar.getInstance();
        sendCal.add(Calendar.MINUTE, 5);
        buttonTime1.setText(dateFormat.format(sendCal.getTime()));
        buttonTime1.setOnClickListener(new SendTimeClickListener(this, buttonTime1));
        final Button buttonTime2 = dialogView.findViewById(R.id.button_time_2);
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.DATE, 1);
        endCal.add(Calendar.MINUTE, 5);
        buttonTime2.setText(dateFormat.format(endCal.getTime()));
        buttonTime2.setOnClickListener(new EndTimeClickListener(this, buttonTime2));
        final Button buttonPeerId = dialogView.findViewById(R.id.button_peer_id);
        final TextView textViewPeerId = dialogView.findViewById(R.id.peer_id);
        // The peer button fetches conversations for the selected account; the picker later writes
        // the chosen name into textViewPeerId.
        buttonPeerId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadConversations(textViewPeerId);
            }
        });
        final Spinner accountNameSpinner = dialogView.findViewById(R.id.account_name_spinner);
        final ArrayAdapter<String> accountNamesAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, getAccountNames());
        accountNameSpinner.setAdapter(accountNamesAdapter);
        accountNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Converts the shown display name back to an account id. An unmatched name gives
                // "", which the save check rejects.
                selectedAccountId = findIdByName(accountNameSpinner.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        title.setText(editable ? getString(R.string.edit_message) : getString(R.string.new_message));
        // The positive listener is deliberately empty: the real handler is set on the button after
        // show(). That replaces the default close-on-click, so invalid input keeps the dialog
        // open.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(editable ? getString(R.string.save) : getString(R.string.add),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Only edit mode gets a neutral Delete button; in create mode getButton(BUTTON_NEUTRAL)
        // returns null and the delete wiring below is skipped.
        if (editable) {
            dialogBuilder.setNeutralButton(getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }

        final AlertDialog editNotificationDialog = dialogBuilder.create();
        editNotificationDialog.show();
        // Edit mode fills every field from the stored message. Its body field holds the account
        // name, so the spinner is positioned by name.
        if (editable && (message != null)) {
            messageText.setText(message.getTitle());
            daySpinner.setSelection(message.getRepeatType());
            buttonTime1.setText(dateFormat.format(message.getSendTime()));
            buttonTime2.setText(dateFormat.format(message.getEndTime()));
            textViewPeerId.setText(message.getPeerName());

            if (message.getBody() != null) {
                accountNameSpinner.setSelection(accountNamesAdapter.getPosition(message.getBody()));
            }

            // The peer id goes into selectedPeerName, while the peer's display name goes into the
            // TextView.
            selectedPeerName = message.getPeerId();
            selectedAccountId = message.getAccountId();
            // Reuses the stored URI string so an unchanged photo can be saved again without
            // re-picking it.
            photoUri = Uri.parse(message.getPhotoUri());

            // Any attachment mode above 0 shows the attachment area. A stored URL takes precedence
            // over a stored photo URI; only one of them is displayed.
            if (isPositive(message.getAttachmentMode())) {
                photoLabel.setVisibility(View.VISIBLE);
                if (!message.getPhotoUrl().isEmpty()) {
                    attachmentText.setText(message.getPhotoUrl());
                    attachmentText.setVisibility(View.VISIBLE);
                } else if (!message.getPhotoUri().isEmpty()) {
                    Picasso.get()
                            .load(message.getPhotoUri())
                            .resize(300, 300)
                            .centerCrop()
                            .into(photoView);
                    photoView.setVisibility(View.VISIBLE);
                }
                clearPhotoButton.setVisibility(View.VISIBLE);
            }

            checkBox.setChecked(isPositive(message.getChecked()));

            // A non-empty stored link marks the message as link type (spinner position 1);
            // otherwise it is text type (position 0).
            if (message.getTextMessage().isEmpty()) {
                spinner.setSelection(0);
                if (AppSettings.hasPlusPurchase(getActivity())) {
                    plus.setVisibility(View.VISIBLE);
                }
            } else {
                spinner.setSelection(1);
                urlText.setText(message.getTextMessage());
                if (!AppSettings.hasPlusPurchase(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.plus_feature_toast), Toast.LENGTH_SHORT).show();
                    urlText.setEnabled(false);
                }
            }

            // For a link-type message the text field, photo preview and attach button are hidden
            // and the link field is shown.
            if (!message.getTextMessage().isEmpty()) {
                messageText.setVisibility(View.GONE);
                photoView.setImageDrawable(null);
                attachmentText.setText("");
                photoLabel.setVisibility(View.GONE);
                urlText.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
            }
        }

        negativeButton = editNotificationDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (negativeButton != null) {
            negativeButton.setTextColor(getResources().getColor(R.color.red));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.delete_scheduled_message_warning));
                    alert.setMessage(getString(R.string.delete_message));
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter deletes from the database and starts a full reload
                            // instead of removing the row locally. updateEmptyView here still sees
                            // the old list, and onPostExecute corrects it when the reload
                            // finishes.
                            messageAdapter.deleteMessage(message);
                            updateEmptyView();
                            syncAccountState();
                            editNotificationDialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, null);
                    alert.show();
                }
            });
        }

        positiveButton = editNotificationDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replaces the default click so the dialog closes only after validation passes.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // && binds tighter than ||, so this rejects when: a text type has empty text and
                // no photo drawable; or a link type has an empty link; or the peer label, peer id,
                // either time or the account id is empty.
                if ((spinner.getSelectedItemPosition() == 0) && (TextUtils.isEmpty(messageText.getText().toString())) && (photoView.getDrawable() == null) || (spinner.getSelectedItemPosition() == 1) && (TextUtils.isEmpty(urlText.getText().toString())) || textViewPeerId.getText().toString().isEmpty() || selectedPeerName.isEmpty() || buttonTime1.getText().toString().isEmpty() || buttonTime2.getText().toString().isEmpty() || selectedAccountId.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.empty_message_toast), Toast.LENGTH_SHORT).show();
                } else {
                    editNotificationDialog.dismiss();
                    // The attachment is decided the same way for update and insert. A photo
                    // drawable gives mode 1 with the URI, otherwise non-empty attachment text
                    // gives mode 1 with the URL, and otherwise it is mode 0 with both empty. The
                    // link field is always passed as textMessage, and the repeat type is the day
                    // spinner position.
                    if (editable && (message != null)) {
                        if (photoView.getDrawable() != null) {
                            updateMessage(position, messageText.getText().toString(), 1, photoUri.toString(), "", booleanToInt(checkBox.isChecked()), selectedAccountId, accountNameSpinner.getSelectedItem().toString(), selectedPeerName, textViewPeerId.getText().toString(), buttonTime1.getText().toString(), buttonTime2.getText().toString(), daySpinner.getSelectedItemPosition(), urlText.getText().toString());
                        } else if (!attachmentText.getText().toString().isEmpty()) {
                            updateMessage(position, messageText.getText().toString(), 1, "", attachmentText.getText().toString(), booleanToInt(checkBox.isChecked()), selectedAccountId, accountNameSpinner.getSelectedItem().toString(), selectedPeerName, textViewPeerId.getText().toString(), buttonTime1.getText().toString(), buttonTime2.getText().toString(), daySpinner.getSelectedItemPosition(), urlText.getText().toString());
                        } else {
                            updateMessage(position, messageText.getText().toString(), 0, "", "", booleanToInt(checkBox.isChecked()), selectedAccountId, accountNameSpinner.getSelectedItem().toString(), selectedPeerName, textViewPeerId.getText().toString(), buttonTime1.getText().toString(), buttonTime2.getText().toString(), daySpinner.getSelectedItemPosition(), urlText.getText().toString());
                        }
                    } else {
                        if (photoView.getDrawable() != null) {
                            insertMessage(messageText.getText().toString(), 1, photoUri.toString(), "", booleanToInt(checkBox.isChecked()), selectedAccountId, accountNameSpinner.getSelectedItem().toString(), selectedPeerName, textViewPeerId.getText().toString(), buttonTime1.getText().toString(), buttonTime2.getText().toString(), daySpinner.getSelectedItemPosition(), urlText.getText().toString());
                        } else if (!attachmentText.getText().toString().isEmpty()) {
                            insertMessage(messageText.getText().toString(), 1, "", attachmentText.getText().toString(), booleanToInt(checkBox.isChecked()), selectedAccountId, accountNameSpinner.getSelectedItem().toString(), selectedPeerName, textViewPeerId.getText().toString(), buttonTime1.getText().toString(), buttonTime2.getText().toString(), daySpinner.getSelectedItemPosition(), urlText.getText().toString());
                        } else {
                            insertMessage(messageText.getText().toString(), 0, "", "", booleanToInt(checkBox.isChecked()), selectedAccountId, accountNameSpinner.getSelectedItem().toString(), selectedPeerName, textViewPeerId.getText().toString(), buttonTime1.getText().toString(), buttonTime2.getText().toString(), daySpinner.getSelectedItemPosition(), urlText.getText().toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs for every edit, where source is the text being inserted. Returning "" drops the
     * insertion and null accepts it. "#".contains(source) holds only for a lone "#" or an empty
     * source, so typing '#' is blocked but pasting "a#b" passes.
     */
    private InputFilter hashFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if ((source != null) && ("#".contains("" + source))) {
                return "";
            }
            return null;
        }
    };

    /**
     * Wraps the fragment's shared messages list directly, so changes to that list appear after a
     * notifyDataSetChanged call.
     */
    class ScheduledMessageAdapter extends RecyclerView.Adapter<ScheduledMessageAdapter.MessageViewHolder> {

        private LayoutInflater inflater;
        private List<ScheduledMessage> messageList;

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        ScheduledMessageAdapter(Context context, List<ScheduledMessage> messages) {
            this.inflater = LayoutInflater.from(context);
            this.messageList = messages;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            holder.nameView.setText(messageList.get(position).getTitle());
            // Shows the peer name with its id on a second line, e.g. name "Chat" and id "42" give
            // "Chat\n(id42)".
            holder.idView.setText(messageList.get(position).getPeerName() + "\n(id" + messageList.get(position).getPeerId() + ")");
            holder.bodyView.setText(messageList.get(position).getBody());
            holder.sendTimeView.setText(dateFormat.format(messageList.get(position).getSendTime()));
            holder.endTimeView.setText(dateFormat.format(messageList.get(position).getEndTime()));
            // Repeat types 0 to 5 map to the same index in days_array; other values set no text.
            switch (messageList.get(position).getRepeatType()) {
                case 0:
                    holder.typeView.setText(getResources().getStringArray(R.array.days_array)[0]);
                    break;
                case 1:
                    holder.typeView.setText(getResources().getStringArray(R.array.days_array)[1]);
                    break;
                case 2:
                    holder.typeView.setText(getResources().getStringArray(R.array.days_array)[2]);
                    break;
                case 3:
                    holder.typeView.setText(getResources().getStringArray(R.array.days_array)[3]);
                    break;

                case 4:
                    holder.typeView.setText(getResources().getStringArray(R.array.days_array)[4]);
                    break;

                case 5:
                    holder.typeView.setText(getResources().getStringArray(R.array.days_array)[5]);
                    break;
            }
            holder.countView.setText(String.valueOf(messageList.get(position).getCount()));

            // The position is read at click time with getLayoutPosition, so it stays correct after
            // rows have shifted since binding. Deleting reloads the whole list from the database.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dbHelper.deleteMessage(messageList.get(holder.getLayoutPosition()));
                    restartLoadTask();
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is passed on and later used by updateMessage to index
                    // messages, which is the same list this adapter displays.
                    showMessageDialog(true, messages.get(holder.getLayoutPosition()), holder.getLayoutPosition());
                }
            });

            // Переводим метки для карточек
            holder.titleView.setText(Html.fromHtml(getString(R.string.message)));
            // Html.fromHtml lets these label strings carry markup from the resources.
            holder.subtitleView.setText(Html.fromHtml(getString(R.string.subtitle_peer_id)));
            holder.typeLabelView.setText(Html.fromHtml(getString(R.string.type)));
            holder.timeLabelView.setText(Html.fromHtml(getString(R.string.time)));
            holder.repeatLabelView.setText(Html.fromHtml(getString(R.string.repeat)));
            holder.endLabelView.setText(Html.fromHtml(getString(R.string.send_to_id)));
            holder.textLabelView.setText(Html.fromHtml(getString(R.string.attachment)));
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            final View view = inflater.inflate(R.layout.rv_item_scheduled_message, parent, false);
            MessageViewHolder viewHolder = new MessageViewHolder(view);
            return viewHolder;
        }

        /**
         * Used by the dialog's delete confirmation; like the card's delete button, it reloads the
         * list from the database instead of editing it locally.
         */
        public void deleteMessage(ScheduledMessage message) {
            dbHelper.deleteMessage(message);
            restartLoadTask();
        }


        /**
         * Caches every card view once per row so onBindViewHolder avoids repeated findViewById
         * calls.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView idView;
            TextView bodyView;
            TextView sendTimeView;
            TextView endTimeView;
            TextView typeView;
            TextView countView;
            ImageButton deleteButton;
            RelativeLayout editButton;
            TextView titleView;
            TextView subtitleView;
            TextView typeLabelView;
            TextView timeLabelView;
            TextView repeatLabelView;
            TextView endLabelView;
            TextView textLabelView;

            MessageViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.card_title);
                subtitleView = view.findViewById(R.id.card_subtitle);
                typeLabelView = view.findViewById(R.id.type_label);
                timeLabelView = view.findViewById(R.id.time_label);
                repeatLabelView = view.findViewById(R.id.repeat_label);
                endLabelView = view.findViewById(R.id.end_label);
                textLabelView = view.findViewById(R.id.attachment_label);
                nameView = view.findViewById(R.id.item_name);
                bodyView = view.findViewById(R.id.body);
                idView = view.findViewById(R.id.item_peer_id);
                sendTimeView = view.findViewById(R.id.send_to_id);
                endTimeView = view.findViewById(R.id.end_time);
                typeView = view.findViewById(R.id.type);
                countView = view.findViewById(R.id.count);
                deleteButton = view.findViewById(R.id.delete_button);
                editButton = view.findViewById(R.id.edit_button);
            }
        }

    }

    /**
     * Each account/dialog pair has its own store named peerId_accountId_yourself.db; e.g. peer
     * "42" and account "7" open "42_7_yourself.db".
     */
    int countPendingMessages(String peerId, String accountId) {
        return new MessageCounterDb(getActivity(), peerId + "_" + accountId + "_yourself.db").count();
    }

    /**
     * commit() writes synchronously before returning, so the new id is on disk by the time
     * getSelectedId returns it.
     */
    void saveSelectedId(String id) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor ed;

        sharedPreferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        ed = sharedPreferences.edit();
        ed.putString("selectedId", id);
        ed.commit();
    }

    /**
     * On first use it stores the given default and returns it. Afterwards it returns the stored
     * milliseconds as a Date.
     */
    private Date getLastLogDate(Date def) {
        Calendar cal;
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (!preferences.contains("LAST_LOG_DATE")) {
            saveLastLogDate(def);
            return def;
        } else {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(preferences.getLong("LAST_LOG_DATE", 0));
            return cal.getTime();
        }
    }

    /**
     * Resets the three parallel lists and fetches conversations for the account chosen by
     * getSelectedId. A normal account sends one getConversations request (count 50) to
     * ConversationsCallback. An account flagged as a group first loads its members and then its
     * conversations before opening the picker.
     */
    private void loadConversations(final TextView peerId) {
        final List<ConversationItem> conversations = new ArrayList<>();
        names = new ArrayList<>();
        peerIds = new ArrayList<>();
        photoUrls = new ArrayList<>();
        Map<String, String> accounts = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        final String templateId = getSelectedId();
        if (!isGroupChat(templateId)) {
            final VKRequest checkRequest = new VKRequest("messages.getConversations", VKParameters.from("count", 50,
                    "access_token", VKAccessToken.tokenFromUrlString(accounts.get(templateId)).accessToken, "v", getString(R.string.api_version)));
            checkRequest.executeWithListener(new ConversationsCallback(this, accounts, templateId, conversations, peerId));
        } else {
            VKApi.groups()
                    .getMembers(VKParameters.from("fields", "photo_50,first_name,last_name",
                            "group_id", templateId,
                            "access_token", VKAccessToken.tokenFromUrlString(accounts.get(templateId)).accessToken,
                            "v", getString(R.string.api_version)))
                    .executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        JSONObject resp = response.json.getJSONObject("response");
                        JSONArray jsonArray = resp.getJSONArray("items");
                        int count = resp.getInt("count");
                        // The loop runs over at most the first 1000 entries, each added as "first
                        // last" with its id and 50px photo.
                        if (count > 1000) {
                            count = 1000;
                        }
                        for (int i = 0; i < count; i++) {
                            JSONObject json = (JSONObject) jsonArray.get(i);
                            String name = json.getString("first_name");
                            String lastName = json.getString("last_name");
                            name += " " + lastName;
                            int peerIdLocal = json.getInt("id");
                            String photo = json.getString("photo_50");
                            names.add(name);
                            peerIds.add(Integer.toString(peerIdLocal));
                            photoUrls.add(photo);
                        }
                        // The conversations request starts only after members are read, so chats
                        // are appended after people in the parallel lists; the picker sorts them
                        // later.
                        VKRequest convRequest = new VKRequest("messages.getConversations", VKParameters.from("count", 50,
                                "access_token", VKAccessToken.tokenFromUrlString(accounts.get(templateId)).accessToken, "v", getString(R.string.api_version)));

                        convRequest.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response2) {
                                super.onComplete(response2);

                                try {
                                    JSONObject resp2 = response2.json.getJSONObject("response");
                                    JSONArray items = resp2.getJSONArray("items");

                                    int count = resp2.getInt("count");
                                    // The loop is capped at 50, the number of conversations
                                    // requested.
                                    if (count > 50) {
                                        count = 50;
                                    }
                                    for (int i = 0; i < count; i++) {
                                        JSONObject peerGroupJson = items.getJSONObject(i).getJSONObject("conversation").getJSONObject("peer");
                                        int peerIdLocal2 = peerGroupJson.getInt("id");
                                        // Peer ids above 2000000000 are group chats
                                        if (peerIdLocal2 > ChatBotService_v3.CHATS) {
                                            JSONObject groupChatJson = items.getJSONObject(i).getJSONObject("conversation").getJSONObject("chat_settings");
                                            String chatName = groupChatJson.getString("title");
                                            String groupChatState = groupChatJson.getString("state");
                                            // The bundled asset is the fallback photo; a chat
                                            // without a photo object keeps it because that
                                            // lookup's exception is swallowed.
                                            String photo = "file:///android_asset/no_photo.png";
                                            // Only chats whose state string contains "in" are
                                            // added; all others are skipped.
                                            if (groupChatState.contains("in")) {
                                                try {
                                                    photo = groupChatJson.getJSONObject("photo").getString("photo_50");
                                                } catch (Exception ignored) {
                                                }
                                                names.add(chatName);
                                                peerIds.add(Integer.toString(peerIdLocal2));
                                                photoUrls.add(photo);
                                            }
                                        }
                                    }
                                    // Runs only after both requests have succeeded, so the picker
                                    // sees members and chats together.
                                    showConversationPicker(conversations, peerId);
                                } catch (JSONException e) {
                                    // Each failure path logs with lastLogDateText as the date
                                    // label and shows a long toast carrying the error text.
                                    ErrorLogger.log("Ошибка загрузки списка пользователей: " + e.getMessage())
                                            .save(getActivity(), lastLogDateText);
                                    Toast.makeText(getActivity(), getString(R.string.conversations_load_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(VKError error) {
                                super.onError(error);
                                ErrorLogger.log("Ошибка загрузки списка пользователей: " + error.toString())
                                        .save(getActivity(), lastLogDateText);
                                Toast.makeText(getActivity(), getString(R.string.conversations_load_error) + " " + error.toString(), Toast.LENGTH_LONG).show();
                            }
                        });

                    } catch (JSONException e) {
                        ErrorLogger.log("Ошибка загрузки списка пользователей: " + e.getMessage())
                                .save(getActivity(), lastLogDateText);
                        Toast.makeText(getActivity(), getString(R.string.conversations_load_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();

                    }
                }

                @Override
                public void onError(VKError error2) {
                    super.onError(error2);
                    ErrorLogger.log("Ошибка загрузки списка пользователей: " + error2.toString())
                            .save(getActivity(), lastLogDateText);
                    Toast.makeText(getActivity(), getString(R.string.conversations_load_error) + " " + error2.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Puts a comma after every element, including the last: {"a", "b"} gives "a,b,". A null or
     * empty array gives "", and a null element is appended as "null".
     */
    public static String joinWithCommas(String[] strings) {
        if (strings == null || strings.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            sb.append(string).append(',');
        }
        return sb.toString();
    }

    /**
     * Builds one ConversationItem per index of the parallel lists, sorts them by name ignoring
     * case, and shows a searchable list dialog with a field for a custom conversation. The given
     * list is appended to, so a caller passing a non-empty list keeps its old entries.
     */
    void showConversationPicker(final List<ConversationItem> conversations, final TextView peerId) {
        Map<String, String> accounts = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        String templateId = getSelectedId();
        for (int i = 0; i < peerIds.size(); i++) {
            conversations.add(new ConversationItem(photoUrls.get(i), names.get(i), peerIds.get(i)));
        }
        Collections.sort(conversations, new Comparator<ConversationItem>() {
            @Override
            public int compare(ConversationItem o1, ConversationItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getLayoutInflater().inflate(R.layout.select_method_dialog, null);
        final EditText editText = dialogView.findViewById(R.id.enter_text);
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.select_conversation));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The custom-conversation button has no click listener here; PickerShowListener receives
        // the dialog, field, accounts and adapter when the dialog is shown.
        builder.setPositiveButton(getString(R.string.use_custom_conversation), null);
        final AlertDialog alert = builder.create();
        final ListView listView = dialogView.findViewById(R.id.list_view);
        EditText inputSearch = dialogView.findViewById(R.id.search_edit_text);
        CheckBox onlyChats = dialogView.findViewById(R.id.check_only_chats);
        // The chats-only checkbox from the shared layout is hidden in this picker.
        onlyChats.setVisibility(View.GONE);
        final ConversationAdapter conversationAdapter = new ConversationAdapter(getActivity(), conversations);
        conversationAdapter.notifyDataSetChanged();
        listView.setAdapter(conversationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter rather than the list, so taps map correctly
                // while a search filter is active.
                ConversationItem item = (ConversationItem) parent.getAdapter().getItem(position);
                peerId.setText(item.getName());
                // The id, not the name, becomes selectedPeerName; the name only labels the dialog
                // field.
                selectedPeerName = item.getId();
                if (alert != null && alert.isShowing()) {
                    alert.dismiss();
                }

            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Filtering runs asynchronously; results replace the adapter's filtered list when
                // publishResults runs.
                conversationAdapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.setOnShowListener(new PickerShowListener(this, alert, editText, accounts, templateId, conversations, conversationAdapter, listView));
        alert.show();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The custom-conversation button is visible only while its field holds text;
                // getButton works here because the dialog was already shown above.
                if (s.toString().isEmpty()) {
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                } else {
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Abstract only so an anonymous subclass can supply onMenuItemClick in onCreateContextMenu.
     */
    private abstract class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    }

    /**
     * Reads the per-account key "isGroup_" + id and defaults to false, so accounts without the
     * flag use the conversations-only path.
     */
    private boolean isGroupChat(String templateId) {
        return getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("isGroup_" + templateId, false);
    }

    /**
     * Writes the row, then reads it back by its new id so the in-memory copy carries the fields
     * the database fills, such as id, count and parsed times. It inserts at index 0 so the new
     * message shows at the top. If the read-back returns null, the list and host are left
     * unchanged.
     */
    private void insertMessage(String messageText, int attachmentMode, String photoUri, String photoUrl, int checked, String accountId, String accountName, String peerIdValue, String peerName, String sendTime, String endTime, int repeatType, String textMessage) {
        long id = dbHelper.insertMessage(messageText, attachmentMode, photoUri, photoUrl, checked, accountId, accountName, peerIdValue, peerName, sendTime, endTime, repeatType, textMessage);
        ScheduledMessage message = dbHelper.getMessage(id);
        if (message != null) {
            messages.add(0, message);
            messageAdapter.notifyDataSetChanged();
            updateEmptyView();
            syncAccountState();
        }
    }

    /**
     * Changes the in-memory object in place, then saves it. The body field stores the account
     * name. If parsing fails, the setter is not called and the old time stays. If only the end
     * time fails, the new send time is still applied.
     */
    private void updateMessage(int position, String messageText, int attachmentMode, String photoUri, String photoUrl, int checked, String accountId, String accountName, String peerIdValue, String peerName, String sendTime, String endTime, int repeatType, String textMessage) {
        ScheduledMessage message = messages.get(position);
        message.setTitle(messageText);
        message.setAttachmentMode(attachmentMode);
        message.setPhotoUri(photoUri);
        message.setPhotoUrl(photoUrl);
        message.setChecked(checked);
        message.setAccountId(accountId);
        message.setBody(accountName);
        message.setPeerId(peerIdValue);
        message.setPeerName(peerName);
        try {
            message.setSendTime(dateFormat.parse(sendTime));
            message.setEndTime(dateFormat.parse(endTime));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        message.setRepeatType(repeatType);
        message.setTextMessage(textMessage);
        dbHelper.updateMessage(message);
        messages.set(position, message);
        messageAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * The flag and account id reported by syncAccountState to the host.
     */
    interface AccountCheckListener {
        void onAccountChecked(Boolean isEmpty, String accountId);
    }

    /**
     * Starts with filteredItems and allItems as the same list; each filter pass replaces
     * filteredItems with a new matching list, or with allItems when the query is empty.
     */
    public class ConversationAdapter extends BaseAdapter {
        private List<ConversationItem> filteredItems = null;
        private List<ConversationItem> allItems;
        private Context context = null;
        private ConversationFilter filter;

        public ConversationAdapter(Context context, List<ConversationItem> items) {
            this.context = context;
            filteredItems = items;
            allItems = items;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Creates the filter up front so the first search call reuses it.
            getFilter();
        }

        @Override
        public int getCount() {
            return filteredItems != null ? filteredItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return filteredItems != null ? filteredItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the holder stored in the view tag; new rows inflate the
         * layout and store their holder. Each bind reloads the photo through Picasso, drawn as a
         * circle with a placeholder for loading and errors.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatItemViewHolder holder;
            if (convertView != null) {
                holder = (ChatItemViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.rv_item_conversation, null);
                TextView phone = convertView.findViewById(R.id.name);
                ImageView icon = convertView.findViewById(R.id.ivIcon);
                holder = new ChatItemViewHolder(convertView);
                holder.setTextView(phone);
                holder.setImageView(icon);
                convertView.setTag(holder);
            }
            ConversationItem item = filteredItems.get(position);
            holder.getTextView().setText(item.getName());
            Picasso.get()
                    .load(item.getPhoto())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(new CircleTransformation())
                    .into(holder.getImageView());
            return convertView;
        }

        public Filter getFilter() {
            if (filter == null) {
                filter = new ConversationFilter();
            }
            return filter;
        }

        private class ConversationFilter extends Filter {

            /**
             * Runs on a background thread. Matching is a case-insensitive substring test done by
             * upper-casing both sides, so "ann" matches "Joanna". A null or empty query returns
             * the full list.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    List<ConversationItem> tempList = new ArrayList<>();
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            tempList.add(allItems.get(i));
                        }
                    }

                    results.count = tempList.size();
                    results.values = tempList;
                } else {
                    results.count = allItems.size();
                    results.values = allItems;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredItems = (List<ConversationItem>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * One picker row: photo URL, display name and peer id. toString returns the name so plain
     * adapters display it.
     */
    public class ConversationItem {
        private String photo = "";
        private String name = "";
        private String id = "";

        public ConversationItem(String photo, String name, String id) {
            this.photo = photo;
            this.name = name;
            this.id = id;
        }

        public String getPhoto() {
            return this.photo;
        }

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Row model for one scheduled message. In this fragment body holds the account name,
     * attachmentMode and checked hold 0 or 1, repeatType indexes days_array, and count is only set
     * through setCount.
     */
    public static class ScheduledMessage {
        private int id;
        private String title;
        private int attachmentMode;
        private String body;
        private String photoUri;
        private String photoUrl;
        private String peerId;
        private String peerName;
        private String textMessage;
        private int checked;
        private String accountId;
        private Date sendTime;
        private Date endTime;
        private int repeatType;
        private int count;

        public void setTitle(String title) {
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setAttachmentMode(int attachmentMode) {
            this.attachmentMode = attachmentMode;
        }

        public int getAttachmentMode() {
            return attachmentMode;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public void setPeerId(String peerId) {
            this.peerId = peerId;
        }

        public String getBody() {
            return body;
        }

        public String getPeerId() {
            return peerId;
        }

        public void setPeerName(String peerName) {
            this.peerName = peerName;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public void setRepeatType(int type) {
            this.repeatType = type;
        }

        public String getPeerName() {
            return peerName;
        }

        public void setTextMessage(String textMessage) {
            this.textMessage = textMessage;
        }

        public void setPhotoUrl(String url) {
            this.photoUrl = url;
        }

        public void setChecked(int value) {
            this.checked = value;
        }

        public String getAccountId() {
            return accountId;
        }

        public int getCount() {
            return count;
        }

        public Date getSendTime() {
            return sendTime;
        }

        public String getTextMessage() {
            return textMessage;
        }

        public int getChecked() {
            return checked;
        }

        public int getRepeatType() {
            return repeatType;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setPhotoUri(String photoUri) {
            this.photoUri = photoUri;
        }

        public void setSendTime(Date sendTime) {
            this.sendTime = sendTime;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }

    /**
     * Converts the checkbox state to the 1/0 integers stored with a message.
     */
    int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Any value above zero counts as true, so stored flags other than exactly 1 are still treated
     * as set.
     */
    boolean isPositive(int value) {
        return value > 0;
    }
}
