/*
 * Exercises the scheduled messages screen, which open reaches by clicking nav_scheduled and which
 * lives in AppActivity's fragments[3], together with the MessageDatabase in scheduled_messages.db
 * behind it. setUp resets the fake VK world and makes Robolectric's AsyncTasks run inline, so
 * database work finishes within a click. TestSupport.idle then drains the main looper so dialogs
 * and list changes show. Tests seed rows straight into the database with store, open the screen,
 * and drive the editor, conversation picker, date/time picker and attachment chooser through
 * helpers that always act on the newest dialog. fields flattens a message in insertMessage's
 * argument order, plus the count, so whole records compare in one assertion.
 */
package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixredex.mypersonalchatbot.ScheduledMessagesFragment.ConversationItem;
import com.ixredex.mypersonalchatbot.ScheduledMessagesFragment.ScheduledMessage;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKWorld;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The scheduled messages screen of AppActivity: one test per job, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledScreenTest {

    /**
     * The name of user 2, the peer of every message that store writes.
     */
    private static final String PETR = "Пётр Сидоров";
    /**
     * Uses the same pattern as the stored send and end strings. It keeps seconds, so picked times
     * can be compared together with their seconds.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);

    @Before
    public void setUp() {
        TestSupport.newWorld();
        // Runs AsyncTask work on the calling thread, so saves and deletes are already done when a
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        VKWorld.addUser(1, "Иван", "Петров");
        VKWorld.addUser(2, "Пётр", "Сидоров");
        VKWorld.addUser(3, "Анна", "Смирнова");
    }

    private static MessageDatabase db() {
        return new MessageDatabase(TestSupport.context(), "scheduled_messages.db");
    }

    /**
     * Indexes the database's own order, which is insertion order. A newly added message is
     * stored(1) while it shows as row 0 on screen.
     */
    private static ScheduledMessage stored(int index) {
        return db().getAllMessages().get(index);
    }

    /** A message of account 1 (or the given one) to Пётр, sent 3 times. */
    private static void store(String text, String... account) {
        MessageDatabase db = db();
        ScheduledMessage message = db.getMessage(db.insertMessage(text, 0, "", "", 1, account.length > 0 ? account[0] : "1",
                account.length > 0 ? account[1] : "Иван Петров", "2", PETR, "01.02.2030 10:00:00", "02.02.2030 10:00:00", 2, ""));
        message.setCount(3);
        db.updateMessage(message);
    }

    private List<Object> fields(ScheduledMessage m) {
        return Arrays.<Object>asList(m.getTitle(), m.getAttachmentMode(), m.getPhotoUri(), m.getPhotoUrl(), m.getChecked(),
                m.getAccountId(), m.getBody(), m.getPeerId(), m.getPeerName(), format.format(m.getSendTime()),
                format.format(m.getEndTime()), m.getRepeatType(), m.getTextMessage(), m.getCount());
    }

    private static AppActivity open() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Idles once before clicking, so the activity finishes its startup work before the
        // scheduled screen is opened.
        TestSupport.idle();
        click(activity.findViewById(R.id.nav_scheduled));
        return activity;
    }

    private static View screen(AppActivity activity, int id) {
        return activity.fragments[3].getView().findViewById(id);
    }

    private static View row(AppActivity activity, int position) {
        // Reads laid-out children, so a position counts visible cards; the lists in these tests
        // are short enough for all to show.
        return ((RecyclerView) screen(activity, R.id.cardList)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        view.performClick();
        TestSupport.idle();
    }

    private static void save(AlertDialog editor) {
        click(editor.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static AlertDialog addDialog(AppActivity activity, String message) {
        click(screen(activity, R.id.fab_add));
        ((EditText) latest().findViewById(R.id.message_text)).setText(message);
        return latest();
    }

    private static ListView openPicker(AlertDialog editor) {
        click(editor.findViewById(R.id.button_peer_id));
        // Returns the list inside the picker dialog that the peer button opened. The editor stays
        // open underneath.
        return latest().findViewById(R.id.list_view);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ConversationItem item = (ConversationItem) list.getAdapter().getItem(i);
            // Each row becomes "name id", for example "Клуб -5", so the order and ids can be
            // checked in one list.
            rows.add(item.getName() + " " + item.getId());
        }
        return rows;
    }

    private static void pick(AlertDialog editor, String name) {
        ListView list = openPicker(editor);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their toString, and the click is made with a null view, so only
            // the adapter position matters.
            if (list.getAdapter().getItem(i).toString().equals(name)) list.performItemClick(null, i, i);
        }
        TestSupport.idle();
    }

    /**
     * The month is zero-based, as in DatePicker: (2031, 0, 2, 13, 45) shows as "02.01.2031 13:45"
     * plus seconds. The picker must close on confirm.
     */
    private static void chooseTime(AlertDialog editor, int button, int year, int month, int day, int hour, int minute) {
        click(editor.findViewById(button));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month, day);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(minute);
        click(picker.findViewById(R.id.confirm));
        assertFalse(picker.isShowing());
    }

    private static void chooseAttachment(AlertDialog editor, int item) {
        click(editor.findViewById(R.id.attach_button));
        // The chooser is a platform AlertDialog, hence this cast for clickOnItem. In these tests
        // item 0 opens document picking and item 1 asks for a photo URL.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        TestSupport.idle();
    }

    private static EditText findEditText(View view) {
        // Searches depth-first and returns the first EditText, which is how the URL dialog's field
        // is reached without an id.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** Lets the list filter's own thread finish, then publishes its results. */
    private static void idleFilter() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Idles only a live looper whose thread is named "Filter". The following main idle
            // publishes the filtered rows.
            if (looper.getThread().getName().equals("Filter") && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        TestSupport.idle();
    }

    @Test
    public void listShowsStoredMessagesAndAddOpensTheEditor() {
        TestSupport.signIn(1);
        store("Привет");
        AppActivity activity = open();

        View row = row(activity, 0);
        // Beyond the title, the row shows the peer name with "(id2)" on a second line, the account
        // name, the send and end times, the repeat type and the count.
        assertEquals(Arrays.asList("Привет", PETR + "\n(id2)", "Иван Петров", "01.02.2030 10:00:00", "02.02.2030 10:00:00",
                "Каждые 2 дня", "3"), Arrays.asList(text(row, R.id.item_name), text(row, R.id.item_peer_id), text(row, R.id.body),
                text(row, R.id.send_to_id), text(row, R.id.end_time), text(row, R.id.type), text(row, R.id.count)));
        // The empty view is hidden whenever at least one message is stored.
        assertEquals(View.GONE, screen(activity, R.id.empty_view).getVisibility());

        click(screen(activity, R.id.fab_add));
        assertTrue(latest().isShowing());
        assertEquals("Новое сообщение", text(latest(), R.id.edit_title));
    }

    @Test
    public void addStoresTheMessageFirstButRefusesAMissingField() {
        TestSupport.signIn(1);
        VKWorld.addMessage(1, 2, 2, "Привет");
        store("Старое");
        AppActivity activity = open();
        AlertDialog editor = addDialog(activity, "Новое");

        // Saving before a conversation is picked is refused: the toast appears and the editor
        // stays open.
        save(editor);
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isShowing());

        pick(editor, PETR);
        // The default times shown on the buttons are saved exactly as shown, so they are captured
        // here for comparison.
        String send = text(editor, R.id.button_time_1);
        String end = text(editor, R.id.button_time_2);
        save(editor);

        assertFalse(editor.isShowing());
        // A new message starts with checked 0, repeat type 0 and count 0, and its body is the
        // account name.
        assertEquals(Arrays.<Object>asList("Новое", 0, "", "", 0, "1", "Иван Петров", "2", PETR, send, end, 0, "", 0), fields(stored(1)));
        assertEquals("Новое", text(row(activity, 0), R.id.item_name));
        assertEquals(2, ((RecyclerView) screen(activity, R.id.cardList)).getAdapter().getItemCount());
    }

    @Test
    public void editOpensFilledAndSavesEveryFieldBack() {
        TestSupport.signIn(1);
        store("Привет");
        AppActivity activity = open();

        click(row(activity, 0));
        AlertDialog editor = latest();
        assertEquals(Arrays.asList("Изменить сообщение", "Привет", PETR, "01.02.2030 10:00:00", "02.02.2030 10:00:00"),
                Arrays.asList(text(editor, R.id.edit_title), text(editor, R.id.message_text), text(editor, R.id.peer_id),
                        text(editor, R.id.button_time_1), text(editor, R.id.button_time_2)));
        Spinner repeat = editor.findViewById(R.id.day_spinner);
        // The spinner position equals the stored repeat type, 2; choosing position 4 later stores
        // 4 and shows "Каждую неделю".
        assertEquals(2, repeat.getSelectedItemPosition());
        CheckBox enabled = editor.findViewById(R.id.check);
        assertTrue(enabled.isChecked());

        ((EditText) editor.findViewById(R.id.message_text)).setText("Пока");
        repeat.setSelection(4);
        enabled.setChecked(false);
        save(editor);

        assertEquals(Arrays.<Object>asList("Пока", 0, "", "", 0, "1", "Иван Петров", "2", PETR, "01.02.2030 10:00:00",
                "02.02.2030 10:00:00", 4, "", 3), fields(stored(0)));
        assertEquals("Пока", text(row(activity, 0), R.id.item_name));
        assertEquals("Каждую неделю", text(row(activity, 0), R.id.type));
    }

    @Test
    public void deleteFromTheRowAndFromTheEditorAfterConfirming() {
        TestSupport.signIn(1);
        store("Первое");
        store("Второе");
        AppActivity activity = open();

        // The row's delete button removes the message at once, while the editor's neutral button
        // asks for confirmation first.
        click(row(activity, 0).findViewById(R.id.delete_button));
        assertEquals(1, db().countMessages());
        assertEquals("Второе", text(row(activity, 0), R.id.item_name));

        click(row(activity, 0));
        AlertDialog editor = latest();
        click(editor.getButton(AlertDialog.BUTTON_NEUTRAL));
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(0, db().countMessages());
        assertFalse(editor.isShowing());
        assertEquals(0, ((RecyclerView) screen(activity, R.id.cardList)).getChildCount());
        assertEquals(View.VISIBLE, screen(activity, R.id.empty_view).getVisibility());
    }

    @Test
    public void pickerListsPeopleCommunitiesAndChatsOfAPersonalAccountAndSearchFilters() {
        TestSupport.signIn(1);
        VKWorld.addGroup(5, "Клуб");
        VKWorld.addMessage(1, 2, 2, "Привет");
        VKWorld.addMessage(1, -5, -5, "Новости");
        VKWorld.addChat(1, 2000000001, "Беседа", 1, 2);
        AlertDialog editor = addDialog(open(), "Текст");

        ListView list = openPicker(editor);
        AlertDialog picker = latest();
        // The rows are sorted by name across chats, communities and people: Беседа, Клуб, then
        // Пётр.
        assertEquals(Arrays.asList("Беседа 2000000001", "Клуб -5", PETR + " 2"), rows(list));

        ((EditText) picker.findViewById(R.id.search_edit_text)).setText("клу");
        idleFilter();
        // The search matches regardless of case, so "клу" finds "Клуб".
        assertEquals(Arrays.asList("Клуб -5"), rows(list));

        list.performItemClick(null, 0, 0);
        TestSupport.idle();
        assertFalse(picker.isShowing());
        // Picking a row closes the picker and puts the conversation's name, not its id, into the
        // editor.
        assertEquals("Клуб", text(editor, R.id.peer_id));
    }

    @Test
    public void pickedSendAndEndTimesAreShownAndStored() {
        TestSupport.signIn(1);
        VKWorld.addMessage(1, 2, 2, "Привет");
        AlertDialog editor = addDialog(open(), "Текст");
        pick(editor, PETR);
        // "dd.MM.yyyy HH:mm" is 16 characters long, so substring(16) keeps ":ss" from the default
        // time. The picked times keep those seconds.
        String seconds = text(editor, R.id.button_time_1).substring(16);

        chooseTime(editor, R.id.button_time_1, 2031, 0, 2, 13, 45);
        chooseTime(editor, R.id.button_time_2, 2031, 1, 3, 8, 5);
        assertEquals("02.01.2031 13:45" + seconds, text(editor, R.id.button_time_1));
        assertEquals("03.02.2031 08:05" + seconds, text(editor, R.id.button_time_2));

        click(editor.findViewById(R.id.button_time_1));
        DatePicker reopened = ShadowDialog.getLatestDialog().findViewById(R.id.datePicker);
        // Reopening the picker starts from the time just chosen; cancel closes it without a
        // change.
        assertEquals(Arrays.asList(2031, 0, 2), Arrays.asList(reopened.getYear(), reopened.getMonth(), reopened.getDayOfMonth()));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        save(editor);
        assertEquals("02.01.2031 13:45" + seconds, format.format(stored(0).getSendTime()));
        assertEquals("03.02.2031 08:05" + seconds, format.format(stored(0).getEndTime()));
    }

    @Test
    public void typedPhotoUrlIsAttachedAndStored() {
        TestSupport.signIn(1);
        VKWorld.addMessage(1, 2, 2, "Привет");
        AlertDialog editor = addDialog(open(), "Текст");
        pick(editor, PETR);

        chooseAttachment(editor, 1);
        AlertDialog urlDialog = latest();
        // The URL dialog keeps its positive button disabled until something is typed.
        assertFalse(urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        findEditText(urlDialog.getWindow().getDecorView()).setText("https://example.com/p.jpg");
        click(urlDialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("https://example.com/p.jpg", text(editor, R.id.attachment_text));
        save(editor);
        // A typed URL is stored as attachment mode 1, with the address in photoUrl.
        assertEquals(1, stored(0).getAttachmentMode());
        assertEquals("https://example.com/p.jpg", stored(0).getPhotoUrl());
    }

    @Test
    public void botSettingsHearsTheCheckAfterAddAndDelete() {
        TestSupport.signIn(1);
        VKWorld.addMessage(1, 2, 2, "Привет");
        AppActivity activity = open();
        BotSettingsFragment bot = activity.botSettingsFragment;
        // The switch is disabled while the account has nothing to send and becomes enabled once a
        // message is saved.
        assertFalse(bot.botSwitch.isEnabled());

        AlertDialog editor = addDialog(activity, "Текст");
        pick(editor, PETR);
        save(editor);
        assertTrue(bot.botSwitch.isEnabled());
        assertEquals(View.GONE, bot.warningText.getVisibility());

        click(row(activity, 0).findViewById(R.id.delete_button));
        assertFalse(bot.botSwitch.isEnabled());
        assertEquals(View.VISIBLE, bot.warningText.getVisibility());
        // After the last message is deleted, the warning names the account that has neither
        // dialogs nor templates.
        assertEquals("Бот не запустится: у аккаунта Иван Петров нет диалогов или шаблонов", bot.warningText.getText().toString());
    }

    @Test
    public void pickerOfACommunityListsItsMembersAndChats() {
        VKWorld.addGroup(5, "Клуб");
        VKWorld.addMember(5, 2);
        VKWorld.addMember(5, 3);
        VKWorld.addChat(-5, 2000000001, "Беседа", 2);
        TestSupport.signIn(-5);
        AlertDialog editor = addDialog(open(), "Текст");

        // For a community account the picker lists its members and the chats it belongs to, again
        // sorted by name.
        assertEquals(Arrays.asList("Анна Смирнова 3", "Беседа 2000000001", PETR + " 2"), rows(openPicker(editor)));
    }

    @Test
    public void customConversationButtonShowsOnlyWithTextAndTakesTheTypedId() {
        TestSupport.signIn(1);
        VKWorld.addMessage(1, 2, 2, "Привет");
        AlertDialog editor = addDialog(open(), "Текст");
        openPicker(editor);
        AlertDialog picker = latest();
        View custom = picker.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText typed = picker.findViewById(R.id.enter_text);
        // The custom button is shown only while the id field holds text and hides again when the
        // field is cleared.
        assertEquals(View.GONE, custom.getVisibility());
        typed.setText("2000000007");
        assertEquals(View.VISIBLE, custom.getVisibility());
        typed.setText("");
        assertEquals(View.GONE, custom.getVisibility());

        // Typed through the input connection, like a keyboard. The id becomes both the shown name
        // and the stored peer id.
        typed.onCreateInputConnection(new EditorInfo()).commitText("-7711", 1);
        click(custom);

        assertFalse(picker.isShowing());
        assertEquals("-7711", text(editor, R.id.peer_id));
        save(editor);
        assertEquals("-7711", stored(0).getPeerId());
    }

    @Test
    public void pickedPhotoIsShownInTheEditor() {
        TestSupport.signIn(1);
        AppActivity activity = open();
        AlertDialog editor = addDialog(activity, "Текст");
        chooseAttachment(editor, 0);

        // Choosing item 0 starts ACTION_OPEN_DOCUMENT for a result. The returned content Uri is
        // fed back through the shadow.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        TestSupport.idle();

        // Once a photo is picked, the preview, its label and the clear button all become visible.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.photo_view).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.photo_label).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.clear_photo_button).getVisibility());
    }

    @Test
    public void linkTypeIsDisabledWithAToastWithoutPlusAndStoredWithIt() {
        TestSupport.signIn(1);
        VKWorld.addMessage(1, 2, 2, "Привет");
        AppActivity activity = open();
        AlertDialog editor = addDialog(activity, "");
        ((Spinner) editor.findViewById(R.id.message_type_spinner)).setSelection(1);
        // Without Plus, choosing the link type disables the URL field and shows the toast.
        assertFalse(editor.findViewById(R.id.url_text).isEnabled());
        assertEquals("Доступно в версии Plus", ShadowToast.getTextOfLatestToast());
        click(editor.getButton(AlertDialog.BUTTON_NEGATIVE));

        TestSupport.buyPlus();
        editor = addDialog(activity, "");
        ((Spinner) editor.findViewById(R.id.message_type_spinner)).setSelection(1);
        EditText url = editor.findViewById(R.id.url_text);
        assertTrue(url.isEnabled());
        url.setText("https://example.com");
        pick(editor, PETR);
        save(editor);
        // With Plus, the link typed into url_text is stored as the message's textMessage.
        assertEquals("https://example.com", stored(0).getTextMessage());
    }

    @Test
    public void messageDatabaseKeepsEveryField() {
        MessageDatabase db = db();
        ScheduledMessage message = db.getMessage(db.insertMessage("Текст", 1, "content://p", "https://p", 1, "7", "Аккаунт",
                "9", "Беседа", "01.02.2030 10:00:00", "02.02.2030 11:00:00", 5, "https://link"));
        // insertMessage stores each argument unchanged, and the count starts at 0.
        assertEquals(Arrays.<Object>asList("Текст", 1, "content://p", "https://p", 1, "7", "Аккаунт", "9", "Беседа",
                "01.02.2030 10:00:00", "02.02.2030 11:00:00", 5, "https://link", 0), fields(message));

        message.setTitle("Другой");
        message.setAttachmentMode(0);
        message.setPhotoUri("");
        message.setPhotoUrl("");
        message.setChecked(0);
        message.setAccountId("8");
        message.setBody("Второй");
        message.setPeerId("10");
        message.setPeerName("Чат");
        message.setRepeatType(1);
        message.setTextMessage("");
        message.setCount(4);
        // Exactly one row is updated, and every changed field reads back through getAllMessages.
        // The send and end times are not changed here.
        assertEquals(1, db.updateMessage(message));
        assertEquals(fields(message), fields(stored(0)));
    }

    @Test
    public void editingAMessageOfTheSecondAccountKeepsItsAccount() {
        TestSupport.signIn(1);
        TestSupport.signIn(3);
        // Which account comes second is not assumed: the id is taken from the stored tokens, and
        // the name follows from it.
        String second = new ArrayList<>(VKAccessToken.tokensFromSharedPreferences(TestSupport.context(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH").keySet()).get(1);
        String name = second.equals("1") ? "Иван Петров" : "Анна Смирнова";
        store("Привет", second, name);
        AppActivity activity = open();

        click(row(activity, 0));
        // The editor's account spinner selects the message's own account, not the first one signed
        // in.
        assertEquals(name, ((Spinner) latest().findViewById(R.id.account_name_spinner)).getSelectedItem());
        save(latest());

        assertEquals(second, stored(0).getAccountId());
        // Saving keeps both the account id and its name, which is stored as the body.
        assertEquals(name, stored(0).getBody());
    }

    @Test
    public void cardsKeepTheirSpacingWhenTheListReloads() {
        TestSupport.signIn(1);
        store("Первое");
        store("Второе");
        AppActivity activity = open();
        int top = row(activity, 0).getTop();

        click(row(activity, 0).findViewById(R.id.delete_button));

        // Deleting a card reloads the list, and the first remaining card keeps the same top offset
        // the first card had before.
        assertEquals(top, row(activity, 0).getTop());
    }
}
