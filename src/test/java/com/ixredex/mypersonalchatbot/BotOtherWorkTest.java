package com.ixredex.mypersonalchatbot;

import static com.ixredex.mypersonalchatbot.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.anticaptcha.AntiCaptchaServer;
import com.vk.sdk.VKWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BotOtherWorkTest {

    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.ENGLISH);

    private ServiceController<ChatBotService_v3> bot;
    private AntiCaptchaServer anticaptcha;

    @Before
    public void setUp() {
        TestSupport.newWorld();
        VKWorld.addUser(1, "Анна", "Иванова");
        VKWorld.addUser(2, "Иван", "Петров");
        VKWorld.addUser(3, "Олег", "Сидоров");
        preferences().edit().putInt("SB", 0).commit();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (bot != null) TestSupport.stopBot(bot);
        if (anticaptcha != null) anticaptcha.stop();
    }

    private static SharedPreferences preferences() {
        return context().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** The dialogs as DialogsFragment lists them, each with a template answering "цена". */
    private static void listDialogs(String account, String answer, String... dialogs) {
        TestSupport.saveIds("Dialogs_ids_" + account, dialogs);
        for (int i = 0; i < dialogs.length; i++) {
            MessageCounterDb templates = new MessageCounterDb(context(), dialogs[i] + "_" + account + "_yourself.db");
            templates.insertPattern(1, "цена", answer, 0, "", "", 0, "NONE", 0, 2, "", 40);
            templates.close();
        }
    }

    private static List<Map<String, String>> sent() {
        return VKWorld.calls("messages.send");
    }

    private static Map<String, String> sentTo(int peer) {
        for (Map<String, String> send : sent()) {
            if (send.get("peer_id").equals(String.valueOf(peer))) return send;
        }
        return null;
    }

    private static int polls(int owner) {
        int polls = 0;
        for (Map<String, String> call : VKWorld.calls("messages.getConversations")) {
            if (call.get("_owner").equals(String.valueOf(owner))) polls++;
        }
        return polls;
    }

    /** The bot's log of today; empty before its first line. */
    private String log() {
        try {
            return new String(Files.readAllBytes(new File(context().getCacheDir(), bot.get().todayDate + ".log").toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The anti-captcha stand-in, which knows "key-1", turned on with key as the settings screen stores it. */
    private void useAnticaptcha(String key) throws IOException {
        anticaptcha = new AntiCaptchaServer("key-1");
        preferences().edit().putBoolean("UseAnticaptcha", true).putString("AnticaptchaToken", key)
                .putString("AnticaptchaUrl", anticaptcha.url()).commit();
    }

    /** Account 1 gets "цена?" from 2, whose template answers; the reply first meets captchas. */
    private void replyMeetsCaptchas(int captchas) {
        TestSupport.signIn(1);
        listDialogs("1", "100 рублей", "2");
        for (int i = 0; i < captchas; i++) VKWorld.failNext("messages.send", 14);
        VKWorld.addMessage(1, 2, 2, "цена?");
        bot = TestSupport.startBot();
    }

    private static Date minutesFromNow(int minutes) {
        return new Date(System.currentTimeMillis() + minutes * 60000L);
    }

    /** A scheduled message of account 1 as ScheduledMessagesFragment saves it; its id. */
    private static long schedule(MessageDatabase database, String text, String photoUri, String photoUrl, int notify,
                                 String account, int peer, Date starts, Date ends, int repeat, String link) {
        return database.insertMessage(text, photoUri.isEmpty() && photoUrl.isEmpty() ? 0 : 1, photoUri, photoUrl,
                notify, account, "Анна", String.valueOf(peer), "Иван", DATE.format(starts), DATE.format(ends), repeat, link);
    }

    @Test
    public void newCommentsOfACommunityAreAnsweredOnceAndItsOwnAreNot() throws Exception {
        VKWorld.addGroup(10, "Клуб");
        String token = TestSupport.signIn(-10);
        AppSettings.setEnableCommentsBot(context(), true);
        listDialogs("10", "100 рублей", "2", "0000");
        int post = VKWorld.addWallPost(-10, -10, "Новости");
        int answered = VKWorld.addComment(-10, post, 3, "цена?");
        Map<String, Object> reply = new HashMap<>();
        reply.put("access_token", token);
        reply.put("post_id", post);
        reply.put("message", "Уже ответили");
        reply.put("reply_to_comment", answered);
        VKWorld.call("wall.createComment", reply);
        int comment = VKWorld.addComment(-10, post, 2, "Какая цена?");
        VKWorld.addComment(-10, post, -10, "цена снижена");
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> VKWorld.calls("wall.getComments").size() >= 2);
        List<Map<String, String>> created = VKWorld.calls("wall.createComment");
        assertEquals(2, created.size());
        assertEquals("100 рублей", created.get(1).get("message"));
        assertEquals(String.valueOf(comment), created.get(1).get("reply_to_comment"));
        assertEquals("-10", created.get(1).get("owner_id"));
        assertEquals(String.valueOf(post), created.get(1).get("post_id"));
    }

    @Test
    public void aDueScheduledMessageIsSentWithItsPhotoAndMovesOnByItsRepeat() throws Exception {
        TestSupport.signIn(1);
        File photo = new File(context().getCacheDir(), "cat.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        MessageDatabase database = new MessageDatabase(context(), "scheduled_messages.db");
        Date starts = minutesFromNow(-1);
        long id = schedule(database, "С днём рождения!", Uri.fromFile(photo).toString(), "", 1, "1", 2,
                starts, minutesFromNow(60 * 24 * 30), 1, "");
        bot = TestSupport.startBot();
        NotificationManager manager = context().getSystemService(NotificationManager.class);

        TestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2);
        assertEquals("С днём рождения!", sentTo(2).get("message"));
        assertTrue(sentTo(2).get("attachment").startsWith("photo1_"));
        ScheduledMessagesFragment.ScheduledMessage message = database.getMessage(id);
        assertEquals(1, message.getCount());
        Calendar next = Calendar.getInstance();
        next.setTime(DATE.parse(DATE.format(starts)));
        next.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(next.getTime(), message.getSendTime());
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("С днём рождения!", notification.extras.getString(Notification.EXTRA_TITLE));
        database.close();
    }

    @Test
    public void scheduledMessagesGoOnlyInTheirTimeAndFromTheirAccountAndOnceOnlyOnce() throws Exception {
        TestSupport.signIn(1);
        MessageDatabase database = new MessageDatabase(context(), "scheduled_messages.db");
        Date due = minutesFromNow(-1);
        Date end = minutesFromNow(60 * 24 * 90);
        schedule(database, "Один раз", "", "", 0, "1", 2, due, end, 0, "");
        long weekly = schedule(database, "", "", "", 0, "1", 3, due, end, 4, "https://vk.com/wall-10_1");
        long monthly = schedule(database, "Счёт", "", "", 0, "1", 4, due, end, 5, "");
        schedule(database, "Рано", "", "", 0, "1", 5, minutesFromNow(60), end, 1, "");
        schedule(database, "Поздно", "", "", 0, "1", 6, minutesFromNow(-120), minutesFromNow(-60), 1, "");
        schedule(database, "Чужое", "", "", 0, "9", 7, due, end, 1, "");
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> polls(1) >= 2);
        assertEquals(3, sent().size());
        assertEquals("Один раз", sentTo(2).get("message"));
        assertEquals("https://vk.com/wall-10_1", sentTo(3).get("message"));
        Calendar week = Calendar.getInstance();
        week.setTime(DATE.parse(DATE.format(due)));
        week.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(week.getTime(), database.getMessage(weekly).getSendTime());
        Calendar month = Calendar.getInstance();
        month.setTime(DATE.parse(DATE.format(due)));
        month.add(Calendar.MONTH, 1);
        assertEquals(month.getTime(), database.getMessage(monthly).getSendTime());
        database.close();
    }

    @Test
    public void aScheduledPhotoUrlIsDownloadedAndAFailedDownloadLeavesTheTextAlone() throws Exception {
        TestSupport.signIn(1);
        File photo = new File(context().getCacheDir(), "cat.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        MessageDatabase database = new MessageDatabase(context(), "scheduled_messages.db");
        Date due = minutesFromNow(-1);
        Date end = minutesFromNow(60);
        schedule(database, "Фото", "", photo.toURI().toURL().toString(), 0, "1", 2, due, end, 0, "");
        schedule(database, "Без фото", "", "file:///nowhere/cat.jpg", 0, "1", 3, due, end, 0, "");
        database.close();
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> sent().size() == 2);
        assertTrue(sentTo(2).get("attachment").startsWith("photo1_"));
        assertNull(sentTo(3).get("attachment"));
        assertEquals("Без фото", sentTo(3).get("message"));
        assertTrue(log().contains("file:///nowhere/cat.jpg"));
    }

    @Test
    public void aLateRepeatingMessageIsSentOnceAndMovesOnPastNow() throws Exception {
        TestSupport.signIn(1);
        MessageDatabase database = new MessageDatabase(context(), "scheduled_messages.db");
        Date starts = minutesFromNow(-3 * 24 * 60);
        long id = schedule(database, "Доброе утро", "", "", 0, "1", 2, starts, minutesFromNow(60 * 24 * 30), 1, "");
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> polls(1) >= 3);
        assertEquals(1, sent().size());
        Calendar next = Calendar.getInstance();
        next.setTime(DATE.parse(DATE.format(starts)));
        next.add(Calendar.DAY_OF_MONTH, 4);
        assertEquals(next.getTime(), database.getMessage(id).getSendTime());
        database.close();
    }

    @Test
    public void aScheduledRowWithABadPeerIdIsLoggedAndSkippedAndTheBotGoesOn() throws Exception {
        TestSupport.signIn(1);
        MessageDatabase database = new MessageDatabase(context(), "scheduled_messages.db");
        database.insertMessage("Плохой", 0, "", "", 0, "1", "Анна", "99999999999", "Иван", DATE.format(minutesFromNow(-1)),
                DATE.format(minutesFromNow(60)), 0, "");
        schedule(database, "Хороший", "", "", 0, "1", 2, minutesFromNow(-1), minutesFromNow(60), 0, "");
        database.close();
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> polls(1) >= 2);
        assertEquals("Хороший", sentTo(2).get("message"));
        assertTrue(log().contains("99999999999"));
    }

    @Test
    public void withAnticaptchaAKeyAndPlusACaptchaIsSolvedAndTheReplyDelivered() throws Exception {
        TestSupport.buyPlus();
        useAnticaptcha("key-1");
        replyMeetsCaptchas(1);

        TestSupport.waitFor(() -> context().getSharedPreferences("Statistics", 0).getLong("MessagesSent_1", 0) == 1);
        assertEquals(2, sent().size());
        assertTrue(sent().get(1).get("captcha_key") != null);
        assertEquals(Arrays.asList("createTask", "getTaskResult"), anticaptcha.requests);
    }

    @Test
    public void aKeyTheServiceRefusesIsLoggedAndTheSendGivenUpAfterTheAttempts() throws Exception {
        TestSupport.buyPlus();
        AppSettings.setMaxAttemptsCount(context(), 1);
        useAnticaptcha("key-2");
        replyMeetsCaptchas(2);
        ChatBotService_v3.BotWorker worker = bot.get().workers.get(0);

        TestSupport.waitFor(() -> Boolean.TRUE.equals(worker.typingFlags.get("1_2")));
        assertTrue(log().contains("ERROR_KEY_DOES_NOT_EXIST"));
        assertEquals(2, sent().size());
        assertEquals(Collections.singletonList("createTask"), anticaptcha.requests);
    }

    @Test
    public void withoutThePlusRecordTheAnticaptchaServiceIsNotAsked() throws Exception {
        useAnticaptcha("key-1");
        replyMeetsCaptchas(1);

        TestSupport.waitFor(() -> log().contains("Повтор запроса"));
        assertEquals(Collections.emptyList(), anticaptcha.requests);
    }

    @Test
    public void friendRequestsAreAcceptedAndCountedWithThePlusRecord() throws Exception {
        TestSupport.signIn(1);
        TestSupport.buyPlus();
        AppSettings.setAddFriendsRequests(context(), true);
        VKWorld.addFriendRequest(1, 2);
        VKWorld.addFriendRequest(1, 3);
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> VKWorld.calls("friends.add").size() == 2);
        assertEquals("2", VKWorld.calls("friends.add").get(0).get("user_id"));
        assertEquals("3", VKWorld.calls("friends.add").get(1).get("user_id"));
        TestSupport.waitFor(() -> context().getSharedPreferences("Statistics", 0).getLong("FriendsAccepted_1", 0) == 2);
    }

    @Test
    public void withoutThePlusRecordFriendRequestsAreLeft() throws Exception {
        TestSupport.signIn(1);
        AppSettings.setAddFriendsRequests(context(), true);
        VKWorld.addFriendRequest(1, 2);
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> VKWorld.calls("account.setOnline").size() == 1);
        assertEquals(0, VKWorld.calls("friends.getRequests").size());
    }

    @Test
    public void toBeOnlineSetsOnlineOnEachPollAndOfflineOnceWhenCleared() throws Exception {
        TestSupport.signIn(1);
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> VKWorld.calls("account.setOnline").size() == 2);
        preferences().edit().putBoolean("ToBeOnline", false).commit();
        int polls = polls(1);
        TestSupport.waitFor(() -> polls(1) >= polls + 2);
        assertEquals(1, VKWorld.calls("account.setOffline").size());
    }

    @Test
    public void withIgnoreCaptchaACaptchaIsNotRetried() throws Exception {
        TestSupport.signIn(1);
        preferences().edit().putBoolean("IgnoreCaptcha", true).commit();
        listDialogs("1", "100 рублей", "2");
        VKWorld.failNext("messages.send", 14);
        VKWorld.addMessage(1, 2, 2, "цена?");
        bot = TestSupport.startBot();
        ChatBotService_v3.BotWorker worker = bot.get().workers.get(0);

        TestSupport.waitFor(() -> Boolean.TRUE.equals(worker.typingFlags.get("1_2")));
        assertEquals(1, sent().size());
    }

    @Test
    public void workersRestartAfterTheFrequencyReadingAccountsAndTemplatesAnew() throws Exception {
        TestSupport.signIn(1);
        AppSettings.setRestartFrequency(context(), 0);
        preferences().edit().putBoolean("PrecacheDatabase", true).commit();
        TestSupport.saveIds("Dialogs_ids_1", "2");
        bot = TestSupport.startBot();
        TestSupport.waitFor(() -> polls(1) >= 1);

        listDialogs("1", "100 рублей", "2");
        VKWorld.addMessage(1, 2, 2, "цена?");
        TestSupport.signIn(3);
        TestSupport.waitFor(() -> polls(3) >= 1 && sent().size() == 1);
        assertEquals("100 рублей", sentTo(2).get("message"));
    }

    @Test
    public void onBootTheServiceStartsOnlyWithAutostartAndTheBotOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        preferences().edit().putBoolean("ChatBotStatus", true).putBoolean("CB", false).commit();
        context().sendBroadcast(boot);
        TestSupport.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        preferences().edit().putBoolean("ChatBotStatus", false).putBoolean("CB", true).commit();
        context().sendBroadcast(boot);
        TestSupport.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        preferences().edit().putBoolean("ChatBotStatus", true).commit();
        context().sendBroadcast(boot);
        TestSupport.idle();
        assertEquals(ChatBotService_v3.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
