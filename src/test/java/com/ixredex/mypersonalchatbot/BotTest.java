/*
 * Robolectric tests of the bot service ChatBotService_v3 against the fake VKWorld API. Each test
 * seeds preferences, dialog id lists and per-dialog template databases for account 1, queues
 * incoming messages, then starts the service with TestSupport.startBot. Workers run on their own
 * threads, so assertions wait through TestSupport.waitFor on recorded API calls such as
 * messages.send. To show that nothing more was sent, tests wait for a second
 * messages.getConversations call, which gives the worker a full round after the first. Results
 * come from call parameters, notifications, the day's log file and the "Statistics" preferences.
 */
package com.ixredex.mypersonalchatbot;

import static com.ixredex.mypersonalchatbot.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.vk.sdk.VKWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BotTest {

    private ServiceController<ChatBotService_v3> bot;

    @Before
    public void setUp() {
        TestSupport.newWorld();
        VKWorld.addUser(1, "Анна", "Иванова");
        VKWorld.addUser(2, "Иван", "Петров");
        TestSupport.signIn(1);
        // commit() writes synchronously, so the value is stored before any test starts the
        // service.
        preferences().edit().putInt("SB", 0).commit();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Tests that stop the service themselves set bot to null so it is not stopped twice.
        if (bot != null) TestSupport.stopBot(bot);
    }

    private static SharedPreferences preferences() {
        return context().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /**
     * Writes one pattern into "<dialog>_1_yourself.db" for account 1 and closes the database.
     * checked 0 switches the template off, notify 1 raises a notification, forward 1 forwards the
     * incoming message, and type picks the matching rule.
     */
    private static void template(String dialog, int checked, String message, String answer, String content,
                                 String vkContent, int notify, int forward, int type, String sticker, int accuracy) {
        MessageCounterDb templates = new MessageCounterDb(context(), dialog + "_1_yourself.db");
        templates.insertPattern(checked, message, answer, 0, content, vkContent, notify, "NONE", forward, type, sticker, accuracy);
        templates.close();
    }

    /**
     * Short form: template on, no content, no notification, no forwarding and no sticker.
     */
    private static void template(String dialog, int type, String message, String answer, int accuracy) {
        template(dialog, 1, message, answer, "", "", 0, 0, type, "", accuracy);
    }

    private static List<Map<String, String>> sent() {
        return VKWorld.calls("messages.send");
    }

    /**
     * Returns the text of the first send to that peer, or null if it got none; peer ids are
     * compared as strings.
     */
    private static String replyTo(int peer) {
        for (Map<String, String> send : sent()) {
            if (send.get("peer_id").equals(String.valueOf(peer))) return send.get("message");
        }
        return null;
    }

    private static void waitForPolls(int polls) throws InterruptedException {
        TestSupport.waitFor(() -> VKWorld.calls("messages.getConversations").size() >= polls);
    }

    @Test
    public void aListedDialogsTemplateAnswersAMatchingMessageOnce() throws Exception {
        TestSupport.saveIds("Dialogs_ids_1", "2");
        template("2", 2, "цена", "100 рублей", 40);
        // With label "[Бот]" and the author name set, the answer becomes "[Бот] 100 рублей\nАнна":
        // label, space, answer, newline, name.
        preferences().edit().putString("Label", "[Бот]").putBoolean("TextTyping", true).commit();
        AppSettings.setName(context(), "Анна");
        VKWorld.addMessage(1, 2, 2, "Какая цена?");
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> sent().size() == 1);
        assertEquals("[Бот] 100 рублей\nАнна", replyTo(2));
        assertEquals("2", VKWorld.calls("messages.markAsRead").get(0).get("peer_id"));
        assertEquals("typing", VKWorld.calls("messages.setActivity").get(0).get("type"));
        // One send after two polls means the answered message is not answered again.
        waitForPolls(2);
        assertEquals(1, sent().size());
        assertEquals(1L, context().getSharedPreferences("Statistics", 0).getLong("MessagesSent_1", 0));
    }

    @Test
    public void theNewUsersTemplateAnswersANewUserButNotABlockedOne() throws Exception {
        // Templates stored under dialog id "0000" answer peer 2, which is not listed itself; peer
        // 3 is in "Blocked_Dialogs_ids_1" and gets nothing.
        TestSupport.saveIds("Dialogs_ids_1", "0000");
        TestSupport.saveIds("Blocked_Dialogs_ids_1", "3");
        template("0000", 4, "", "Здравствуйте!", 40);
        VKWorld.addMessage(1, 3, 3, "Привет");
        VKWorld.addMessage(1, 2, 2, "Привет");
        bot = TestSupport.startBot();

        waitForPolls(2);
        assertEquals("Здравствуйте!", replyTo(2));
        assertEquals(1, sent().size());
    }

    @Test
    public void theDefaultAnswerCoversAnUnmatchedMessageWhenItIsNotEmpty() throws Exception {
        TestSupport.saveIds("Dialogs_ids_1", "2", "3");
        template("2", 1, "цена", "100 рублей", 40);
        template("3", 1, "цена", "100 рублей", 40);
        Map<String, String> answers = new HashMap<>();
        answers.put("2", "Отвечу позже");
        answers.put("3", "");
        // Dialog 3's default answer is empty, so its unmatched message must go unanswered while
        // dialog 2 gets its default.
        AppSettings.saveDefaultAnswers(context(), answers, "1");
        VKWorld.addMessage(1, 2, 2, "Когда встреча?");
        VKWorld.addMessage(1, 3, 3, "Когда встреча?");
        bot = TestSupport.startBot();

        waitForPolls(2);
        assertEquals("Отвечу позже", replyTo(2));
        assertEquals(1, sent().size());
    }

    @Test
    public void aFailedSendIsRetriedUpToTheAttemptsAndThenGivenUp() throws Exception {
        // Attempts capped at 2 with three failures queued: the first send and two retries all
        // fail, which gives 3 sends, log lines up to "[2/2]" and no count in MessagesSent_1.
        AppSettings.setMaxAttemptsCount(context(), 2);
        TestSupport.saveIds("Dialogs_ids_1", "2");
        template("2", 4, "", "Привет!", 40);
        for (int i = 0; i < 3; i++) {
            VKWorld.failNext("messages.send", 6);
        }
        VKWorld.addMessage(1, 2, 2, "Привет");
        bot = TestSupport.startBot();
        TestSupport.waitFor(() -> sent().size() == 1);
        ChatBotService_v3.BotWorker worker = bot.get().workers.get(0);

        // Stopping the service ends the 10 s pauses between the attempts.
        TestSupport.stopBot(bot);
        // The stopped worker sets its "1_2" entry in typingFlags to true; the sends are counted
        // only after that.
        TestSupport.waitFor(() -> Boolean.TRUE.equals(worker.typingFlags.get("1_2")));
        assertEquals(3, sent().size());
        String log = new String(Files.readAllBytes(new File(context().getCacheDir(),
                bot.get().todayDate + ".log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Попытка: [2/2]"));
        assertFalse(log.contains("[3/2]"));
        assertEquals(0L, context().getSharedPreferences("Statistics", 0).getLong("MessagesSent_1", 0));
        bot = null;
    }

    @Test
    public void aNotifyTemplateRaisesANotificationWithTheTemplateAndTheRecipient() throws Exception {
        TestSupport.saveIds("Dialogs_ids_1", "2");
        // notify is 1 and the type is 2, a contains rule: the template's message is the
        // notification title and the text is the sender's full name, taken from users.get in the
        // "dat" case.
        template("2", 1, "цена", "100 рублей", "", "", 1, 0, 2, "", 40);
        VKWorld.addMessage(1, 2, 2, "Цена?");
        bot = TestSupport.startBot();
        NotificationManager manager = context().getSystemService(NotificationManager.class);

        // Two notifications are expected; the template one is read by id 2.
        TestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 2);
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("цена", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Иван Петров", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("dat", VKWorld.calls("users.get").get(0).get("name_case"));
    }

    @Test
    public void stoppingTheServiceEndsTheWorkersAtOnce() throws Exception {
        bot = TestSupport.startBot();
        waitForPolls(1);
        Thread worker = bot.get().workers.get(0);

        bot.destroy();
        // Waits at most 1.5 s; the worker must already have ended after destroy.
        worker.join(1500);
        assertFalse(worker.isAlive());
        bot = null;
    }

    @Test
    public void withAnsweringOffNoConversationIsRead() throws Exception {
        AppSettings.setResponseMessages(context(), false);
        TestSupport.saveIds("Dialogs_ids_1", "2");
        template("2", 4, "", "Привет!", 40);
        VKWorld.addMessage(1, 2, 2, "Привет");
        bot = TestSupport.startBot();

        // With answering off the service still calls account.setOnline, but conversations are
        // never fetched.
        TestSupport.waitFor(() -> VKWorld.calls("account.setOnline").size() == 1);
        assertEquals(0, VKWorld.calls("messages.getConversations").size());
    }

    @Test
    public void eachPatternTypeMatchesByItsRuleIgnoringCase() throws Exception {
        preferences().edit().putInt("RequesTimeBetweents", 0).commit();
        // Columns are type, pattern, accuracy, incoming text and whether a reply is expected. Type
        // 0 compares by similarity against the accuracy, so "как дела" fails at 80 and passes at
        // 50. Type 1 needs an exact match, 2 contains, 3 starts with, and 4 answers anything, all
        // ignoring case.
        Object[][] cases = {
                {0, "как у тебя дела", 80, "Как у тебя дела?", true},
                {0, "как у тебя дела", 80, "как дела", false},
                {0, "как у тебя дела", 50, "как дела", true},
                {1, "да", 40, "ДА", true},
                {1, "да", 40, "да нет", false},
                {2, "цена", 40, "А ЦЕНА какая", true},
                {2, "цена", 40, "стоимость", false},
                {3, "привет", 40, "Привет всем", true},
                {3, "привет", 40, "всем привет", false},
                {4, "", 40, "что угодно", true}};
        String[] ids = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Case i uses dialog and peer 2 + i, so ids run from "2" to "11".
            ids[i] = String.valueOf(2 + i);
            template(ids[i], (Integer) cases[i][0], (String) cases[i][1], "ответ " + ids[i], (Integer) cases[i][2]);
            VKWorld.addMessage(1, 2 + i, 2 + i, (String) cases[i][3]);
        }
        TestSupport.saveIds("Dialogs_ids_1", ids);
        bot = TestSupport.startBot();

        waitForPolls(2);
        for (int i = 0; i < cases.length; i++) {
            assertEquals("case " + i, (Boolean) cases[i][4] ? "ответ " + ids[i] : null, replyTo(2 + i));
        }
    }

    @Test
    public void theMostSimilarCheckedMatchWins() throws Exception {
        preferences().edit().putInt("RequesTimeBetweents", 0).commit();
        for (String dialog : new String[]{"2", "3", "4"}) {
            // Every dialog holds four templates: an exact "цена доставки" switched off (checked
            // 0), a contains "цена", a similarity "цена доставки" at 90 and a catch-all.
            template(dialog, 0, "цена доставки", "выключен", "", "", 0, 0, 1, "", 40);
            template(dialog, 2, "цена", "от 100", 40);
            template(dialog, 0, "цена доставки", "доставка 300", 90);
            template(dialog, 4, "", "не понял", 40);
        }
        TestSupport.saveIds("Dialogs_ids_1", "2", "3", "4");
        VKWorld.addMessage(1, 2, 2, "Цена доставки");
        VKWorld.addMessage(1, 3, 3, "цена?");
        VKWorld.addMessage(1, 4, 4, "здравствуйте");
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> sent().size() == 3);
        // Peer 2 matches both the contains and the 90 similarity templates, and the similarity one
        // wins; the switched-off exact one never answers even though it matches ignoring case.
        assertEquals("доставка 300", replyTo(2));
        // "цена?" only matches the contains rule, and "здравствуйте" only the catch-all.
        assertEquals("от 100", replyTo(3));
        assertEquals("не понял", replyTo(4));
    }

    @Test
    public void inChatsOnlyListedOnesAnswerAndBlockedMembersAreSkipped() throws Exception {
        preferences().edit().putInt("RequesTimeBetweents", 0).commit();
        TestSupport.saveIds("Dialogs_ids_1", "2000000001", "2000000002", "0000");
        // Member 3 is blocked in the first chat, so its message there gets no answer.
        TestSupport.saveIds("Blocked_GroupChat_ids_2000000001_1", "3");
        for (String dialog : new String[]{"2000000001", "2000000002", "0000"}) {
            template(dialog, 4, "", "ответ " + dialog, 40);
        }
        // All three chats have members 1, 2 and 3 and a message from 3; the third chat is not
        // listed, and the "0000" template does not answer it.
        for (int chat = 2000000001; chat <= 2000000003; chat++) {
            VKWorld.addChat(1, chat, "Чат", 1, 2, 3);
            VKWorld.addMessage(1, chat, 3, "Привет");
        }
        bot = TestSupport.startBot();

        waitForPolls(2);
        assertEquals("ответ 2000000002", replyTo(2000000002));
        assertEquals(1, sent().size());
    }

    @Test
    public void aReplyCarriesTheStickerTheAttachmentsAndTheForwardedMessage() throws Exception {
        File photo = new File(context().getCacheDir(), "cat.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        String uri = Uri.fromFile(photo).toString();
        preferences().edit().putBoolean("SaveIdsOfImages", true).commit();
        TestSupport.saveIds("Dialogs_ids_1", "2", "3");
        for (String dialog : new String[]{"2", "3"}) {
            // Both dialogs share one template: a local photo URI as content, "photo1_5" as ready
            // VK content, forwarding on and sticker "9".
            template(dialog, 1, "", "Смотри", uri, "photo1_5", 0, 1, 4, "9", 40);
        }
        int message = VKWorld.addMessage(1, 2, 2, "Покажи");
        VKWorld.addMessage(1, 3, 3, "Покажи");
        bot = TestSupport.startBot();

        TestSupport.waitFor(() -> sent().size() == 2);
        // The two sends may arrive in either order, so the reply to peer 2 is picked by its
        // peer_id.
        Map<String, String> reply = sent().get(sent().get(0).get("peer_id").equals("2") ? 0 : 1);
        assertEquals("9", reply.get("sticker_id"));
        assertEquals(String.valueOf(message), reply.get("forward_messages"));
        // With SaveIdsOfImages on, the uploaded id is stored under the file URI in
        // "SavedImages_1", so the second reply reuses it and only one upload call is made.
        String uploaded = context().getSharedPreferences("SavedImages_1", 0).getString(uri, null);
        assertTrue(uploaded.startsWith("photo1_"));
        // The ready content comes first, then the uploaded photo, joined by a comma.
        assertEquals("photo1_5," + uploaded, reply.get("attachment"));
        assertEquals("photo1_5," + uploaded, sent().get(1).get("attachment"));
        assertEquals(1, VKWorld.calls("photos.saveMessagesPhoto").size());
    }

    @Test
    public void withPrecacheDatabaseTheTemplatesAreReadOnceAtTheStart() throws Exception {
        preferences().edit().putBoolean("PrecacheDatabase", true).commit();
        TestSupport.saveIds("Dialogs_ids_1", "2");
        template("2", 4, "", "старый ответ", 40);
        bot = TestSupport.startBot();
        waitForPolls(1);

        // The templates are replaced on disk after the first poll; with PrecacheDatabase the
        // service still answers from the copy it read at start.
        MessageCounterDb templates = new MessageCounterDb(context(), "2_1_yourself.db");
        templates.clearPatterns();
        templates.close();
        template("2", 4, "", "новый ответ", 40);
        VKWorld.addMessage(1, 2, 2, "Привет");
        TestSupport.waitFor(() -> sent().size() == 1);
        assertEquals("старый ответ", replyTo(2));
    }
}
