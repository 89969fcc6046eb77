/*
 * Drives the dialogs screen of AppActivity under Robolectric against the fake VK world in VKWorld.
 * It checks both what the screen shows and what it leaves behind in shared preferences and
 * per-dialog databases. Each test seeds people, groups, messages and chats, signs an account in,
 * and may store a saved dialog list with storeDialogs; only then does it call start, because the
 * activity is set up there. Interaction goes through helpers that click, run TestSupport.idle so
 * pending replies and dialogs appear, and then read the newest dialog from ShadowDialog. Saved id
 * lists are read back through ids, which walks the ids_size and id_N keys of a preferences file.
 */
package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.vk.sdk.VKWorld;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialogsScreenTest {

    /**
     * The bundled picture given to every dialog that storeDialogs saves; the row-click test
     * expects it back unchanged in the IMAGE extra.
     */
    private static final String PHOTO = "file:///android_asset/no_photo.png";
    /**
     * Serves as the chat's id in VKWorld.addChat and as its saved dialog id, and is part of
     * per-chat names such as Blocked_GroupChat_ids_<CHAT>_<page> and <CHAT>_<page>_yourself.db.
     */
    private static final int CHAT = 2000000001;

    /**
     * Kept so a test can drive the activity through pause, stop and destroy after setup.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * Found among the activity's fragments by start; every view lookup below goes through its root
     * view.
     */
    private DialogsFragment dialogs;

    /**
     * newWorld runs before every test, so users 1 to 3 and group 10 are the only shared fixtures.
     * Friendships, messages, chats and members are added per test, before signIn and start.
     */
    @Before
    public void setUp() {
        TestSupport.newWorld();
        VKWorld.addUser(1, "Иван", "Иванов");
        VKWorld.addUser(2, "Борис", "Смирнов");
        VKWorld.addUser(3, "Анна", "Петрова");
        VKWorld.addGroup(10, "Клуб");
    }

    @Test
    public void listShowsSavedDialogsWithTemplateCountAndARowOpensItsTemplates() {
        TestSupport.signIn(1);
        storeDialogs("1", "3", "Анна Петрова");
        // The template database of peer 3 for page 1 is named <peer>_<page>_yourself.db. Its two
        // inserted patterns are what the row shows as the count "2".
        MessageCounterDb templates = new MessageCounterDb(TestSupport.context(), "3_1_yourself.db");
        templates.insertPattern(1, "привет", "здравствуй", 0, "", "", 0, "NONE", 0, 0, "", 40);
        templates.insertPattern(1, "пока", "до встречи", 0, "", "", 0, "NONE", 0, 0, "", 40);
        start();

        View row = row(0);
        assertEquals("Анна Петрова", text(row, R.id.main_product_text_tv));
        assertEquals("2", text(row, R.id.chat_count));
        // Clears anything started during setup, so the next started activity is the one launched
        // by the row click.
        shadowOf(activity).clearNextStartedActivities();
        list().performItemClick(row, 0, 0);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplatesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("ID"));
        assertEquals("Анна Петрова", opened.getStringExtra("NAME"));
        assertEquals(PHOTO, opened.getStringExtra("IMAGE"));
    }

    @Test
    public void refreshOnAPersonalAccountOffersPeopleCommunitiesFriendsAndChatsAndAddsTheTicked() {
        VKWorld.addFriend(1, 2);
        VKWorld.addMessage(1, 3, 3, "привет");
        VKWorld.addMessage(1, -10, -10, "новости");
        VKWorld.addChat(1, CHAT, "Чат", 1, 2);
        TestSupport.signIn(1);
        start();

        // With a personal account the picker merges the friend (2), the message peers (3 and
        // community -10, shown by its group name) and the chat.
        AlertDialog picker = refresh();
        // Rows are sorted by title, not by source. Анна, a message peer, comes before Борис, a
        // friend, and the community Клуб comes before Чат.
        assertEquals(Arrays.asList("Анна Петрова", "Борис Смирнов", "Клуб", "Чат"), titles(picker));
        tick(picker, "Анна Петрова");
        tick(picker, "Чат");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Анна Петрова", "Чат"), rows());
        // The saved ids follow the order in which the rows were ticked: 3, then CHAT.
        assertEquals(Arrays.asList("3", String.valueOf(CHAT)), Arrays.asList(AppSettings.getDialogIds(activity, "1")));
    }

    @Test
    public void refreshOnACommunityAccountOffersItsMembersAndChats() {
        VKWorld.addMember(10, 2);
        VKWorld.addMember(10, 3);
        VKWorld.addChat(-10, CHAT, "Беседа клуба", 2, 3);
        // A negative id signs in the community itself, so the picker draws on its members and the
        // chats it belongs to.
        TestSupport.signIn(-10);
        start();

        AlertDialog picker = refresh();
        // The chat title sorts between the two members, which shows that members and chats share
        // one ordering.
        assertEquals(Arrays.asList("Анна Петрова", "Беседа клуба", "Борис Смирнов"), titles(picker));
        tick(picker, "Беседа клуба");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Collections.singletonList("Беседа клуба"), rows());
    }

    @Test
    public void removeDropsTheDialogAndEverythingKeptForIt() {
        TestSupport.signIn(1);
        // The chat is stored second, so it becomes row 1, the row removed below.
        storeDialogs("1", "3", "Анна Петрова", String.valueOf(CHAT), "Чат");
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("3", "Здравствуйте");
        answers.put(String.valueOf(CHAT), "Всем привет");
        AppSettings.saveDefaultAnswers(TestSupport.context(), answers, "1");
        TestSupport.saveIds("Blocked_GroupChat_ids_" + CHAT + "_1", "2");
        // Opening both databases of the chat through count gives the removal files to delete, so
        // the exists checks later prove that they went away.
        new MessageCounterDb(TestSupport.context(), CHAT + "_1_yourself.db").count();
        new MessageCounterDb(TestSupport.context(), CHAT + "_1_automatic.db").count();
        start();

        row(1).findViewById(R.id.remove_button).performClick();

        assertEquals(Collections.singletonList("Анна Петрова"), rows());
        // Only peer 3 remains in the names map, and the chat's default answer, blocked list and
        // image entry are gone too.
        assertEquals("{\"3\":\"Анна Петрова\"}", prefs("Dialogs_names_1").getString("Names_map", null));
        assertFalse(prefs("Dialogs_images_1").getString("Images_map", null).contains(String.valueOf(CHAT)));
        assertEquals(Collections.singletonMap("3", "Здравствуйте"), AppSettings.getDefaultAnswers(activity, "1"));
        assertEquals(Collections.emptyList(), ids("Blocked_GroupChat_ids_" + CHAT + "_1"));
        assertFalse(activity.getDatabasePath(CHAT + "_1_yourself.db").exists());
        assertFalse(activity.getDatabasePath(CHAT + "_1_automatic.db").exists());
    }

    @Test
    public void resetPutsBackNewUsersAndHidesItselfUntilThatRowIsRemoved() {
        TestSupport.signIn(1);
        // The pre-filled blocked list lets the test show that removing the row the reset adds also
        // empties this list.
        TestSupport.saveIds("Blocked_Dialogs_ids_1", "2");
        start();
        // The same view is kept so its visibility can be checked after the reset and again after
        // the removal.
        View reset = dialogs.getView().findViewById(R.id.clearSyncButton);

        reset.performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Новые собеседники"), rows());
        assertEquals(View.GONE, reset.getVisibility());

        row(0).findViewById(R.id.remove_button).performClick();
        assertEquals(Collections.emptyList(), rows());
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(Collections.emptyList(), ids("Blocked_Dialogs_ids_1"));
    }

    @Test
    public void blockOnNewUsersOffersThePeopleAndCommunitiesOfTheConversationsAndSavesTheChecked() {
        VKWorld.addFriend(1, 2);
        VKWorld.addMessage(1, 3, 3, "привет");
        VKWorld.addMessage(1, -10, -10, "новости");
        VKWorld.addChat(1, CHAT, "Чат", 1, 2);
        TestSupport.signIn(1);
        // The dialog id "0000" with the name "Новые собеседники" is the row that the reset test
        // shows being added.
        storeDialogs("1", "0000", "Новые собеседники");
        start();

        AlertDialog picker = block(0);
        // Unlike refresh, this picker leaves out the chat, while the friend Борис is still
        // offered.
        assertEquals(Arrays.asList("Анна Петрова", "Борис Смирнов", "Клуб"), titles(picker));
        tick(picker, "Анна Петрова");
        tick(picker, "Клуб");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // The ticked peers are saved in tick order, a person and a community alike.
        assertEquals(Arrays.asList("3", "-10"), ids("Blocked_Dialogs_ids_1"));
    }

    @Test
    public void blockOnAGroupChatOffersItsMembersCheckedAndSavesTheUnchecked() {
        VKWorld.addChat(1, CHAT, "Чат", 1, 2, 3);
        TestSupport.signIn(1);
        storeDialogs("1", String.valueOf(CHAT), "Чат");
        start();

        AlertDialog picker = block(0);
        // Every chat member is listed, including the signed-in user 1 (Иван Иванов), and all start
        // checked.
        assertEquals(Arrays.asList("Анна Петрова", "Борис Смирнов", "Иван Иванов"), titles(picker));
        assertEquals(Arrays.asList(true, true, true), checks(picker));
        tick(picker, "Борис Смирнов");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // Unticking Борис is the only change, and what gets saved is the unchecked member, 2.
        assertEquals(Collections.singletonList("2"), ids("Blocked_GroupChat_ids_" + CHAT + "_1"));
    }

    @Test
    public void aFailingRequestShowsTheErrorHidesTheProgressAndLogsIt() throws Exception {
        TestSupport.signIn(1);
        start();
        // Armed after start, so only a call made from here on fails, with error code 6.
        VKWorld.failNext("messages.getConversations", 6);

        dialogs.getView().findViewById(R.id.button8).performClick();
        TestSupport.idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_loading_list)));
        assertEquals(View.GONE, dialogs.getView().findViewById(R.id.progressBar2).getVisibility());
        // The log file sits in the cache directory and is named after the fragment's formattedDate
        // with a .log suffix.
        String log = new String(Files.readAllBytes(new File(activity.getCacheDir(), dialogs.formattedDate + ".log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("Ошибка загрузки списка пользователей: "));
    }

    @Test
    public void eachMixOfConversationsGetsItsBatchAndListedPeersAreNotOfferedAgain() {
        VKWorld.addFriend(1, 2);
        VKWorld.addMessage(1, 3, 3, "привет");
        TestSupport.signIn(1);
        start();

        AlertDialog picker = refresh();
        assertEquals(Arrays.asList("Анна Петрова", "Борис Смирнов"), titles(picker));
        tick(picker, "Анна Петрова");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // A community conversation appears only after the first batch, so the second refresh sees
        // a different mix of sources.
        VKWorld.addMessage(1, -10, -10, "новости");
        picker = refresh();
        // Анна is already listed, so she is no longer offered.
        assertEquals(Arrays.asList("Борис Смирнов", "Клуб"), titles(picker));
        tick(picker, "Клуб");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // After two adds, only the friend who was never picked is still offered.
        assertEquals(Collections.singletonList("Борис Смирнов"), titles(refresh()));
        assertEquals(Arrays.asList("Анна Петрова", "Клуб"), rows());
    }

    @Test
    public void aTypedIdIsLookedUpAndAddedAndAListedOneOnlyGetsTheToast() {
        VKWorld.addUser(4, "Вера", "Орлова");
        TestSupport.signIn(1);
        storeDialogs("1", "3", "Анна Петрова");
        start();

        AlertDialog picker = refresh();
        ((TextView) picker.findViewById(R.id.editText3)).setText("4");
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The typed id 4 is looked up and appended after the saved 3, and its name comes from the
        // lookup.
        assertEquals(Arrays.asList("3", "4"), Arrays.asList(AppSettings.getDialogIds(activity, "1")));
        assertEquals(Arrays.asList("Анна Петрова", "Вера Орлова"), rows());

        picker = refresh();
        ((TextView) picker.findViewById(R.id.editText3)).setText("3");
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // An id that is already listed only gets the toast, and the list stays as it was.
        assertEquals(activity.getString(R.string.dialog_already_in_list), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Анна Петрова", "Вера Орлова"), rows());
    }

    @Test
    public void aFailingLookupInABatchShowsTheErrorInsteadOfAPicker() {
        TestSupport.signIn(1);
        storeDialogs("1", "0000", "Новые собеседники");
        start();
        // Two failures are queued, one for the refresh and one for the block below; both list
        // friends.
        VKWorld.failNext("friends.get", 6);
        VKWorld.failNext("friends.get", 6);

        dialogs.getView().findViewById(R.id.button8).performClick();
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_loading_list)));
        assertEquals(View.GONE, dialogs.getView().findViewById(R.id.progressBar2).getVisibility());

        row(0).findViewById(R.id.block_button).performClick();
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.user_list_loading_error)));
        assertEquals(View.GONE, dialogs.getView().findViewById(R.id.progressBar2).getVisibility());
        // This is null only because neither the failed refresh nor the failed block opened any
        // dialog in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void blockOnNewUsersOfACommunityOffersItsMembersWithTheBlockedChecked() {
        VKWorld.addMember(10, 2);
        VKWorld.addMember(10, 3);
        TestSupport.signIn(-10);
        storeDialogs("10", "0000", "Новые собеседники");
        TestSupport.saveIds("Blocked_Dialogs_ids_10", "3");
        start();

        AlertDialog picker = block(0);
        assertEquals(Arrays.asList("Анна Петрова", "Борис Смирнов"), titles(picker));
        // Анна (3) starts checked because she is already in Blocked_Dialogs_ids_10, and Борис does
        // not.
        assertEquals(Arrays.asList(true, false), checks(picker));
        tick(picker, "Анна Петрова");
        tick(picker, "Борис Смирнов");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // Ticking flips both boxes, so only Борис (2) stays checked and is saved. Here, unlike the
        // group chat, the checked rows are the ones kept.
        assertEquals(Collections.singletonList("2"), ids("Blocked_Dialogs_ids_10"));
    }

    @Test
    public void repliesThatComeAfterTheScreenIsClosedAreDropped() {
        VKWorld.addChat(1, CHAT, "Чат", 1, 2, 3);
        TestSupport.signIn(1);
        storeDialogs("1", String.valueOf(CHAT), "Чат");
        start();

        dialogs.getView().findViewById(R.id.button8).performClick();
        row(0).findViewById(R.id.block_button).performClick();
        // Both requests are in flight when the activity is destroyed; idling afterwards delivers
        // their replies to a closed screen.
        controller.pause().stop().destroy();
        TestSupport.idle();

        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Must run after the world, sign-in and stored preferences are set up, because the screen
     * reads them during setup.
     */
    private void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogsFragment) dialogs = (DialogsFragment) fragment;
        }
    }

    /**
     * Returns the newest dialog after idling, which is the picker when the request succeeded.
     */
    private AlertDialog refresh() {
        dialogs.getView().findViewById(R.id.button8).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog block(int position) {
        row(position).findViewById(R.id.block_button).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ListView list() {
        return dialogs.getView().findViewById(R.id.listView);
    }

    private View row(int position) {
        // Builds a fresh row from the adapter on every call, so the text read and the view clicked
        // always reflect the adapter's current data.
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) names.add(text(row(i), R.id.main_product_text_tv));
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<View> pickerRows(AlertDialog picker) {
        ListView chats = picker.findViewById(R.id.chatList);
        List<View> rows = new ArrayList<>();
        // Picker rows are built the same way, straight from the chatList adapter, one new view per
        // position.
        for (int i = 0; i < chats.getAdapter().getCount(); i++) rows.add(chats.getAdapter().getView(i, null, chats));
        return rows;
    }

    private static List<String> titles(AlertDialog picker) {
        List<String> titles = new ArrayList<>();
        for (View row : pickerRows(picker)) titles.add(text(row, R.id.main_product_text_tv));
        return titles;
    }

    private static List<Boolean> checks(AlertDialog picker) {
        List<Boolean> checks = new ArrayList<>();
        for (View row : pickerRows(picker)) checks.add(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
        return checks;
    }

    private static void tick(AlertDialog picker, String title) {
        ListView chats = picker.findViewById(R.id.chatList);
        // The position comes from the current titles, so a missing title gives -1.
        int position = titles(picker).indexOf(title);
        // An item click toggles that row's checkbox, as the pre-checked community case shows.
        chats.performItemClick(chats.getAdapter().getView(position, null, chats), position, position);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestSupport.idle();
    }

    private static SharedPreferences prefs(String name) {
        return TestSupport.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static List<String> ids(String file) {
        List<String> ids = new ArrayList<>();
        // A missing file has no ids_size, which gives 0 and an empty list; the removal checks rely
        // on this.
        for (int i = 0; i < prefs(file).getInt("ids_size", 0); i++) ids.add(prefs(file).getString("id_" + i, null));
        return ids;
    }

    /** Saved dialogs of an account as id, name pairs, each with the bundled picture. */
    private static void storeDialogs(String page, String... idsAndNames) {
        // Items are taken as id and name pairs; integer division drops an unpaired last item.
        String[] ids = new String[idsAndNames.length / 2];
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, String> images = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = idsAndNames[2 * i];
            names.put(ids[i], idsAndNames[2 * i + 1]);
            images.put(ids[i], PHOTO);
        }
        TestSupport.saveIds("Dialogs_ids_" + page, ids);
        // Names and images are kept as JSON objects under Names_map and Images_map. commit writes
        // them before start reads them.
        prefs("Dialogs_names_" + page).edit().putString("Names_map", new JSONObject(names).toString()).commit();
        prefs("Dialogs_images_" + page).edit().putString("Images_map", new JSONObject(images).toString()).commit();
    }
}
