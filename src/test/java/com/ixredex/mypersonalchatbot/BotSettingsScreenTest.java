/*
 * Robolectric tests of the bot settings screen. Each test builds a fresh fake world with user 1
 * signed in, opens AppActivity, moves to the settings fragment through the nav_settings item, and
 * then drives its views. Results are read from the action-bar subtitle, the shadow application's
 * started and stopped services, shown dialogs, toasts and stored preferences. serviceRunning
 * decides what ActivityManager reports, and the screen's status poll reads that, so tests switch
 * it to simulate the service coming up or going away. Every controller built is kept in opened so
 * tearDown can pause it.
 */
package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.vk.sdk.VKWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BotSettingsScreenTest {

    /**
     * Every checkbox the persistence test flips and reads back; before[] is indexed in this same
     * order. permissionCheckBox is only enabled with Plus, which is why that test buys it.
     */
    private static final int[] BOXES = {R.id.checkboxCb, R.id.textTypingBox, R.id.saveIdsOfImages,
            R.id.autostartCheckBox, R.id.enableCommentsBotCheckBox, R.id.sendScheduledCheckBox,
            R.id.permissionCheckBox, R.id.forceOfflineBox, R.id.precacheDatabase, R.id.ignoreCaptchaCheckBox};

    /**
     * Collects every controller open() builds, including a second one in the same test, so
     * tearDown pauses all of them and not only the one held in controller.
     */
    private final List<ActivityController<AppActivity>> opened = new ArrayList<>();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        // Account "1" signed in here is the account id that withTemplate and the stored id lists
        // are keyed on.
        TestSupport.newWorld();
        VKWorld.addUser(1, "Иван", "Петров");
        TestSupport.signIn(1);
    }

    @After
    public void tearDown() {
        for (ActivityController<AppActivity> each : opened) each.pause();
    }

    /**
     * setup() runs create, start and resume; the first idle lets posted start-up work finish
     * before the nav click, and the second lets the fragment attach so view() can find its
     * children. A second call replaces activity, so later view() lookups read the new screen.
     */
    private void open() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        opened.add(controller);
        activity = controller.get();
        TestSupport.idle();
        activity.findViewById(R.id.nav_settings).performClick();
        TestSupport.idle();
    }

    private void resume() {
        // Pauses and resumes the same activity, for checks the screen repeats on resume, such as
        // the dialog and template check and the status poll.
        controller.pause().resume();
        TestSupport.idle();
    }

    private <T extends View> T view(int id) {
        // Reads from the settings fragment's view, so it only works after open() has navigated
        // there.
        return activity.botSettingsFragment.getView().findViewById(id);
    }

    /**
     * Lists dialogId for the account under "Dialogs_ids_<account>" and writes one pattern into
     * "<dialog>_<account>_yourself.db"; for ("1", "5") the file is "5_1_yourself.db". A listed
     * dialog with a template is what lets the bot switch stay enabled.
     */
    private static void withTemplate(String accountId, String dialogId) {
        TestSupport.saveIds("Dialogs_ids_" + accountId, dialogId);
        new MessageCounterDb(TestSupport.context(), dialogId + "_" + accountId + "_yourself.db")
                .insertPattern(1, "привет", "здравствуй", 0, "", "", 0, "NONE", 0, 0, "", 40);
    }

    /** What the system would list: the bot's service running, or nothing. */
    private static void serviceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(TestSupport.context(), ChatBotService_v3.class);
        ActivityManager manager = (ActivityManager) TestSupport.context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info)
                : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns null rather than throwing when no subtitle is set, so an assertEquals against a
     * status string fails with a readable message.
     */
    private String status() {
        CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
        return subtitle != null ? subtitle.toString() : null;
    }

    /** The status poll runs on its own timer thread once a second. */
    private void awaitStatus(int status) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; each round idles the main looper so updates the
        // timer thread posts reach the action bar. The final assert reports the last status seen.
        String expected = activity.getString(status);
        for (int i = 0; i < 200 && !expected.equals(status()); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertEquals(expected, status());
    }

    /**
     * Keeps the view pressed during the click, so a listener that checks isPressed sees true,
     * which plain performClick does not give.
     */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /**
     * Returns the latest shown AlertDialog, or null when the click showed none, as in the
     * toast-only case without Plus.
     */
    private AlertDialog dialogOf(int buttonId) {
        view(buttonId).performClick();
        TestSupport.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog's custom view must be the EditText itself; any other view makes the cast throw.
     */
    private static EditText input(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    /**
     * Idles after OK so the button label reflects the stored value before the test reads it.
     */
    private void enter(int buttonId, String text) {
        AlertDialog dialog = dialogOf(buttonId);
        input(dialog).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Takes the next started activity off the shadow's queue, so back-to-back calls each see their
     * own intent.
     */
    private String linkOf(int buttonId) {
        view(buttonId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    @Test
    public void theSwitchStartsAndStopsTheBotAndTheStatusFollowsTheService() throws Exception {
        withTemplate("1", "5");
        open();
        Switch bot = view(R.id.botSwitch);
        assertTrue(bot.isEnabled());

        tap(bot);
        // The starting status must show at once, before any poll reports the service running.
        assertEquals(activity.getString(R.string.status_starting), status());
        assertEquals(ChatBotService_v3.class.getName(), app().getNextStartedService().getComponent().getClassName());
        serviceRunning(true);
        awaitStatus(R.string.status_running);
        assertTrue(bot.isChecked());

        // Moves the main looper 5 s ahead in virtual time; the switch must be enabled again by
        // then before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(bot.isEnabled());
        tap(bot);
        assertEquals(activity.getString(R.string.status_stopping), status());
        assertEquals(ChatBotService_v3.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        serviceRunning(false);
        awaitStatus(R.string.status_stopped);
        assertFalse(bot.isChecked());
    }

    @Test
    public void thePollFollowsAServiceThatStopsByItselfWithoutSendingAStartOrStop() throws Exception {
        withTemplate("1", "5");
        // Reported running before the screen opens, so the very first poll finds the service
        // already up.
        serviceRunning(true);
        open();
        Switch bot = view(R.id.botSwitch);

        awaitStatus(R.string.status_running);
        assertTrue(bot.isChecked());
        serviceRunning(false);
        awaitStatus(R.string.status_stopped);
        assertFalse(bot.isChecked());
        // No start or stop intent was sent: both status changes came from the poll alone.
        assertNull(app().getNextStartedService());
        assertNull(app().getNextStoppedService());
    }

    @Test
    public void thePollStillRunsWhenTheScreenComesBack() throws Exception {
        withTemplate("1", "5");
        open();
        // The poll must still be alive after a pause and resume cycle.
        resume();

        tap(view(R.id.botSwitch));
        serviceRunning(true);
        awaitStatus(R.string.status_running);
    }

    @Test
    public void everySettingIsStoredAndShownAgainOnTheNextOpening() {
        // Plus is bought because permissionCheckBox is disabled and forced off without it.
        TestSupport.buyPlus();
        open();
        boolean[] before = new boolean[BOXES.length];
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = view(BOXES[i]);
            before[i] = box.isChecked();
            box.performClick();
        }
        enter(R.id.sbButton, "5");
        enter(R.id.frequencyButton, "30");
        enter(R.id.messageCounterFrequencyButton, "4");
        enter(R.id.labelButton, "Бот");
        enter(R.id.nameButton, "Иван");

        // A new activity, so every value shown below is read back from storage, not left over in
        // the old views.
        open();
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(!before[i], ((CheckBox) view(BOXES[i])).isChecked());
        }
        // Label formats differ: the sb and interval labels add a space before the number,
        // frequency and message-counter add none, and the label and name values are quoted.
        assertEquals(activity.getString(R.string.label_sb) + " 5", ((Button) view(R.id.sbButton)).getText().toString());
        assertEquals(activity.getString(R.string.label_frequency) + "30", ((Button) view(R.id.frequencyButton)).getText().toString());
        assertEquals(activity.getString(R.string.label_message_counter_frequency) + "4",
                ((Button) view(R.id.messageCounterFrequencyButton)).getText().toString());
        assertEquals(activity.getString(R.string.label_bot) + "\"Бот\"", ((Button) view(R.id.labelButton)).getText().toString());
        assertEquals(activity.getString(R.string.label_message_author) + "\"Иван\"", ((Button) view(R.id.nameButton)).getText().toString());
    }

    @Test
    public void aNumberDialogKeepsOkDisabledWhileEmptyAndClearsALoneZero() {
        open();
        AlertDialog sb = dialogOf(R.id.sbButton);
        Button ok = sb.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        input(sb).setText("7");
        assertTrue(ok.isEnabled());
        input(sb).setText("");
        assertFalse(ok.isEnabled());
        sb.dismiss();

        AlertDialog frequency = dialogOf(R.id.frequencyButton);
        // A lone "0" is cleared to an empty field as it is typed, which leaves OK disabled like
        // any empty input.
        input(frequency).setText("0");
        assertEquals("", input(frequency).getText().toString());
        assertFalse(frequency.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aNumberTooLongForAnIntIsCutToFiveDigits() {
        TestSupport.buyPlus();
        open();
        // "12345678901" does not fit in an int; each field keeps its first five digits, 12345.
        enter(R.id.sbButton, "12345678901");
        enter(R.id.requestIntervalButton, "12345678901");
        enter(R.id.messageCounterFrequencyButton, "12345678901");

        assertEquals(activity.getString(R.string.label_sb) + " 12345", ((Button) view(R.id.sbButton)).getText().toString());
        assertEquals(activity.getString(R.string.label_interval_between_requests) + " 12345",
                ((Button) view(R.id.requestIntervalButton)).getText().toString());
        // The message-counter frequency dialog stores the maximum attempts count, so 12345 shows
        // up through getMaxAttemptsCount.
        assertEquals(12345, AppSettings.getMaxAttemptsCount(activity));
    }

    @Test
    public void withPlusTheIntervalAndAnticaptchaDialogsOpenAndTheAccessIsGiven() {
        TestSupport.buyPlus();
        open();

        AlertDialog interval = dialogOf(R.id.requestIntervalButton);
        assertTrue(interval.isShowing());
        input(interval).setText("500");
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.label_interval_between_requests) + " 500",
                ((Button) view(R.id.requestIntervalButton)).getText().toString());
        AlertDialog anticaptcha = dialogOf(R.id.anticaptchaButton);
        assertTrue(anticaptcha.isShowing());
        // Proves the anticaptcha click showed a dialog of its own and not just the interval dialog
        // still being the latest.
        assertNotSame(interval, anticaptcha);
        assertEquals(View.VISIBLE, view(R.id.scheduleButton).getVisibility());
        assertTrue(view(R.id.permissionCheckBox).isEnabled());
    }

    @Test
    public void withoutPlusThoseDialogsOnlyToastAndAddFriendsIsUntickedAndStoredOff() {
        // Stored on before opening; without Plus the screen must untick it and store it off.
        AppSettings.setAddFriendsRequests(TestSupport.context(), true);
        open();

        view(R.id.requestIntervalButton).performClick();
        assertEquals(activity.getString(R.string.text_required_plus), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clears the first toast so the next assertion checks the toast from the anticaptcha
        // click.
        ShadowToast.reset();
        view(R.id.anticaptchaButton).performClick();
        assertEquals(activity.getString(R.string.text_required_plus), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, view(R.id.scheduleButton).getVisibility());
        CheckBox addFriends = view(R.id.permissionCheckBox);
        assertFalse(addFriends.isEnabled());
        assertFalse(addFriends.isChecked());
        assertFalse(AppSettings.isAddFriendsRequestsEnabled(activity));
    }

    @Test
    public void anAccountWithoutDialogsDisablesTheSwitchNamesItAndStopsARunningBot() {
        // Account 1 has no listed dialogs while the service is reported running; after resume the
        // screen must disable the switch, show the warning with the user's full name and send a
        // stop.
        serviceRunning(true);
        open();
        resume();

        assertFalse(view(R.id.botSwitch).isEnabled());
        TextView warning = view(R.id.accessWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(activity.getString(R.string.label_wrong_token, "Иван Петров"), warning.getText().toString());
        assertEquals(ChatBotService_v3.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        // Default true, so the assertion only passes if "ChatBotStatus" was actually written as
        // false.
        assertFalse(activity.getSharedPreferences("Preferences", 0).getBoolean("ChatBotStatus", true));
    }

    @Test
    public void aDialogWithoutTemplatesBlocksTooAndAScheduledMessageLetsTheBotStart() {
        // The dialog is listed but has no template database, which still blocks the switch.
        TestSupport.saveIds("Dialogs_ids_1", "5");
        open();
        assertFalse(view(R.id.botSwitch).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.accessWarning).getVisibility());

        // A scheduled message for dialog 5 in scheduled_messages.db is enough; the resume below
        // reruns the check and enables the switch.
        new MessageDatabase(activity, "scheduled_messages.db").insertMessage("привет", 0, "", "", 0, "1", "",
                "5", "Маша", "01.01.2030 10:00", "", 0, "");
        resume();
        assertTrue(view(R.id.botSwitch).isEnabled());
        assertEquals(View.GONE, view(R.id.accessWarning).getVisibility());
    }

    @Test
    public void theGuideButtonsOpenTheirLinks() {
        TestSupport.buyPlus();
        open();

        assertEquals("https://guide.example/android-background-restrictions", linkOf(R.id.batteryButton));
        assertEquals("http://group.example/conf-guide", linkOf(R.id.scheduleButton));
    }
}
