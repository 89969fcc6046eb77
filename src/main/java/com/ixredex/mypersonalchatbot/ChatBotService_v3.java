package com.ixredex.mypersonalchatbot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Чат-бот: служба переднего плана, в которой для каждого вошедшего аккаунта работает свой BotWorker.
 */
public class ChatBotService_v3 extends Service {

    private static final String CHANNEL_ID = "chat_bot";
    /** Peer ids above this are group chats. */
    static final int CHATS = 2000000000;
    /** The anti-captcha service; the "AnticaptchaUrl" setting (no screen shows it) points elsewhere. */
    static final String ANTICAPTCHA = "https://api.anti-captcha.com";

    /** Date label of the log file the workers write to. */
    String todayDate;
    volatile boolean running;
    final List<BotWorker> workers = new ArrayList<>();
    /** Counted down when the service stops, which ends every sleepFor at once. */
    final CountDownLatch stopped = new CountDownLatch(1);
    /** Runs the delayed sends of all workers. */
    final Timer timer = new Timer(true);
    private int notificationId = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        todayDate = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(new Date());
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(notificationId, buildNotification(getString(R.string.app_name),
                getString(R.string.status_running)));
        running = true;
        startWorkers();
    }

    /** Starts a worker for each signed-in account that has none. */
    synchronized void startWorkers() {
        if (!running) return;
        Map<String, String> tokens = VKAccessToken.tokensFromSharedPreferences(this, "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        for (BotWorker worker : workers) {
            tokens.remove(worker.groupKey);
        }
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            BotWorker worker = new BotWorker(this, token.getKey(), VKAccessToken.tokenFromUrlString(token.getValue()).accessToken);
            workers.add(worker);
            worker.start();
        }
    }

    /** Replaces a worker whose restart time has come, reading the accounts anew. */
    synchronized void restart(BotWorker worker) {
        workers.remove(worker);
        startWorkers();
    }

    /** Sends task after delay ms, unless the service has stopped. */
    synchronized void schedule(TimerTask task, long delay) {
        if (running) timer.schedule(task, delay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            running = false;
            timer.cancel();
        }
        stopped.countDown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String title, String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .build();
    }

    /** Shows a separate notification, e.g. that a template was answered. */
    void notifyUser(String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(++notificationId, buildNotification(title, text));
    }

    /** A message the bot handles. */
    static class Message {
    }

    /** An incoming message of a dialog. */
    static class IncomingMessage extends Message {
    }

    /** A message the bot sends by itself. */
    static class BasicMessage extends Message {
    }

    /** Works for one signed-in account. */
    static class BotWorker extends Thread {
        final ChatBotService_v3 service;
        final String groupKey;
        final String accessToken;
        final Map<String, String> nameById = new HashMap<>();
        final Map<String, Boolean> typingFlags = new ConcurrentHashMap<>();
        final int maxRetries;
        final boolean ignoreCaptcha;
        final SharedPreferences preferences;
        final boolean isGroup;
        /** Templates by dialog id, read once at the start with PrecacheDatabase. */
        final Map<String, List<PatternRecord>> templates = new HashMap<>();
        /** Wall comments already answered (or looked at). */
        final Set<Integer> comments = new HashSet<>();
        private final Random random = new Random();
        private boolean offline;

        BotWorker(ChatBotService_v3 service, String groupKey, String accessToken) {
            this.service = service;
            this.groupKey = groupKey;
            this.accessToken = accessToken;
            this.maxRetries = AppSettings.getMaxAttemptsCount(service);
            nameById.putAll(AppSettings.getLoggedInUsersNames(service));
            preferences = service.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            isGroup = preferences.getBoolean("isGroup_" + groupKey, false);
            ignoreCaptcha = preferences.getBoolean("IgnoreCaptcha", false);
        }

        @Override
        public void run() {
            long restartAt = System.currentTimeMillis() + AppSettings.getRestartFrequency(service) * 60000L;
            if (preferences.getBoolean("PrecacheDatabase", false)) {
                for (String dialog : AppSettings.getDialogIds(service, groupKey)) {
                    templates.put(dialog, readTemplates(dialog));
                }
            }
            while (service.running) {
                if (AppSettings.isResponseMessagesEnabled(service)) answerMessages();
                if (isGroup && AppSettings.isCommentsBotEnabled(service)) answerComments();
                if (AppSettings.isSendScheduledMessages(service)) sendScheduledMessages();
                if (!isGroup && AppSettings.isAddFriendsRequestsEnabled(service) && AppSettings.hasPlusPurchase(service)) {
                    addFriends();
                }
                if (!isGroup) setOnline();
                if (System.currentTimeMillis() >= restartAt) {
                    service.restart(this);
                    return;
                }
                sleepFor(3000);
            }
        }

        /** Answers the last message of each unread conversation from the templates. */
        void answerMessages() {
            JSONObject answer = (JSONObject) call("messages.getConversations", "filter", "unread", "count", 200);
            JSONArray items = answer != null ? answer.optJSONArray("items") : new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject message = items.optJSONObject(i).optJSONObject("last_message");
                int peer = message.optInt("peer_id");
                if (message.optInt("out") == 1 || Boolean.FALSE.equals(typingFlags.get(groupKey + "_" + peer))) continue;
                String dialog = dialogOf(peer, message.optInt("from_id"));
                PatternRecord record = dialog != null ? match(dialog, message.optString("text")) : null;
                if (record == null) continue;
                call("messages.markAsRead", "peer_id", peer);
                if (preferences.getBoolean("TextTyping", false)) call("messages.setActivity", "peer_id", peer, "type", "typing");
                VKParameters params = params("peer_id", peer, "message", text(record), "random_id", random.nextInt(Integer.MAX_VALUE));
                String attachment = attachment(record.getVkContent(), record.getContent(), false, peer);
                if (!attachment.isEmpty()) params.put("attachment", attachment);
                if (!record.getStickerId().isEmpty()) params.put("sticker_id", record.getStickerId());
                if (record.getForward() == 1) params.put("forward_messages", message.optInt("id"));
                send(new IncomingMessage(), "messages.send", params, peer, record);
            }
        }

        /** Answers, once each, the comments under the community's wall posts that are not its own. */
        void answerComments() {
            int owner = -Integer.parseInt(groupKey);
            JSONObject answer = (JSONObject) call("wall.get", "owner_id", owner);
            JSONArray posts = answer != null ? answer.optJSONArray("items") : new JSONArray();
            for (int i = 0; i < posts.length(); i++) {
                int post = posts.optJSONObject(i).optInt("id");
                if (posts.optJSONObject(i).optJSONObject("comments").optInt("count") == 0) continue;
                answer = (JSONObject) call("wall.getComments", "owner_id", owner, "post_id", post, "count", 100);
                JSONArray items = answer != null ? answer.optJSONArray("items") : new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    if (items.optJSONObject(j).optInt("from_id") == owner) comments.add(items.optJSONObject(j).optInt("reply_to_comment"));
                }
                for (int j = 0; j < items.length(); j++) {
                    JSONObject comment = items.optJSONObject(j);
                    int from = comment.optInt("from_id");
                    if (from == owner || !comments.add(comment.optInt("id"))) continue;
                    String dialog = dialogOf(from, from);
                    PatternRecord record = dialog != null ? match(dialog, comment.optString("text")) : null;
                    if (record == null) continue;
                    VKParameters params = params("owner_id", owner, "post_id", post, "reply_to_comment", comment.optInt("id"),
                            "message", text(record));
                    if (!record.getVkContent().isEmpty()) params.put("attachments", record.getVkContent());
                    if (!record.getStickerId().isEmpty()) params.put("sticker_id", record.getStickerId());
                    send(new Message(), "wall.createComment", params, from, record);
                }
            }
        }

        /**
         * Sends this account's scheduled messages whose time has come and whose end has not
         * passed; each counts one more send and moves on by its repeat period until its time is
         * in the future (a "once" one is done). A row whose peer id is no number is logged and
         * skipped, as a failed send is.
         */
        void sendScheduledMessages() {
            MessageDatabase database = new MessageDatabase(service, "scheduled_messages.db");
            Date now = new Date();
            for (ScheduledMessagesFragment.ScheduledMessage message : database.getAllMessages()) {
                if (!message.getAccountId().equals(groupKey) || message.getSendTime().after(now)
                        || message.getEndTime().before(now) || (message.getRepeatType() == 0 && message.getCount() > 0)) continue;
                Calendar next = Calendar.getInstance();
                next.setTime(message.getSendTime());
                do {
                    next.add(message.getRepeatType() == 5 ? Calendar.MONTH : Calendar.DAY_OF_MONTH,
                            new int[]{0, 1, 2, 3, 7, 1}[message.getRepeatType()]);
                } while (message.getRepeatType() != 0 && !next.getTime().after(now));
                message.setSendTime(next.getTime());
                message.setCount(message.getCount() + 1);
                database.updateMessage(message);
                int peer;
                try {
                    peer = Integer.parseInt(message.getPeerId());
                } catch (NumberFormatException e) {
                    log("Ошибка отправки отложенного сообщения: неверный id получателя " + message.getPeerId());
                    continue;
                }
                // A link message (type 1) sends its link instead of a text.
                String text = message.getTextMessage().isEmpty() ? message.getTitle() : message.getTextMessage();
                VKParameters params = params("peer_id", peer, "message", text, "random_id", random.nextInt(Integer.MAX_VALUE));
                String attachment = message.getPhotoUrl().isEmpty() ? attachment("", message.getPhotoUri(), false, peer)
                        : attachment("", message.getPhotoUrl(), true, peer);
                if (!attachment.isEmpty()) params.put("attachment", attachment);
                send(new BasicMessage(), "messages.send", params, peer,
                        new PatternRecord(1, text, "", text, "", "", message.getChecked(), "NONE", 0, 4, 0));
            }
            database.close();
        }

        /** Accepts every friend request, counted in "Statistics" as AccountsFragment shows it. */
        void addFriends() {
            JSONObject answer = (JSONObject) call("friends.getRequests");
            JSONArray requests = answer != null ? answer.optJSONArray("items") : new JSONArray();
            SharedPreferences statistics = service.getSharedPreferences("Statistics", Context.MODE_PRIVATE);
            for (int i = 0; i < requests.length(); i++) {
                if (call("friends.add", "user_id", requests.optInt(i)) != null) {
                    statistics.edit().putLong("FriendsAccepted_" + groupKey,
                            statistics.getLong("FriendsAccepted_" + groupKey, 0L) + 1).commit();
                }
            }
        }

        /** Online on each poll while ToBeOnline is set, else offline once. */
        void setOnline() {
            if (preferences.getBoolean("ToBeOnline", true)) {
                call("account.setOnline");
                offline = false;
            } else if (!offline) {
                call("account.setOffline");
                offline = true;
            }
        }

        /**
         * The dialog whose templates answer from in peer: the peer's own when listed (unless from
         * is blocked in that chat), else "0000" for a new user who is not blocked; null for none.
         */
        String dialogOf(int peer, int from) {
            List<String> dialogs = Arrays.asList(AppSettings.getDialogIds(service, groupKey));
            if (dialogs.contains(String.valueOf(peer))) {
                return Arrays.asList(AppSettings.getIds(service, "Blocked_GroupChat_ids_" + peer + "_" + groupKey)).contains(String.valueOf(from)) ? null : String.valueOf(peer);
            }
            return peer < CHATS && dialogs.contains("0000")
                    && !Arrays.asList(AppSettings.getIds(service, "Blocked_Dialogs_ids_" + groupKey)).contains(String.valueOf(from)) ? "0000" : null;
        }

        List<PatternRecord> readTemplates(String dialog) {
            return new MessageCounterDb(service, dialog + "_" + groupKey + "_yourself.db").getAllPatterns();
        }

        /**
         * The checked template of the dialog that matches text best (the most similar), else the
         * contact's default answer; null when there is neither.
         */
        PatternRecord match(String dialog, String text) {
            text = text.toLowerCase();
            PatternRecord best = null;
            int bestScore = -1;
            for (PatternRecord record : templates.containsKey(dialog) ? templates.get(dialog) : readTemplates(dialog)) {
                String message = record.getMessage().toLowerCase();
                int score = similarity(text, message);
                int type = record.getPatternType();
                boolean matches = type == 0 ? score >= record.getAccuracy() : type == 1 ? text.equals(message)
                        : type == 2 ? text.contains(message) : type == 3 ? text.startsWith(message) : type == 4;
                if (record.getChecked() == 1 && matches && score > bestScore) {
                    best = record;
                    bestScore = score;
                }
            }
            String answer = AppSettings.getDefaultAnswers(service, groupKey).get(dialog);
            if (best == null && answer != null && !answer.isEmpty()) {
                best = new PatternRecord(1, "", "", answer, "", "", 0, "NONE", 0, 4, 0);
            }
            return best;
        }

        /** How alike two texts are, in percent (by their edit distance). */
        static int similarity(String a, String b) {
            int[] previous = new int[b.length() + 1];
            int[] current = new int[b.length() + 1];
            for (int j = 0; j <= b.length(); j++) previous[j] = j;
            for (int i = 1; i <= a.length(); i++) {
                current[0] = i;
                for (int j = 1; j <= b.length(); j++) {
                    current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                            previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                }
                int[] swap = previous;
                previous = current;
                current = swap;
            }
            int length = Math.max(a.length(), b.length());
            return length == 0 ? 100 : 100 - previous[b.length()] * 100 / length;
        }

        /** The answer with the label before it and the author's name on a line after it. */
        String text(PatternRecord record) {
            String label = preferences.getString("Label", "");
            String name = AppSettings.getName(service);
            return (label.isEmpty() ? "" : label + " ") + record.getAnswer() + (name.isEmpty() ? "" : "\n" + name);
        }

        /** vkContent joined with the uploaded photo of source (a URL to download when remote). */
        String attachment(String vkContent, String source, boolean remote, int peer) {
            String photo = source.isEmpty() ? "" : photo(source, remote, peer);
            return vkContent.isEmpty() || photo.isEmpty() ? vkContent + photo : vkContent + "," + photo;
        }

        /** Uploads the photo, or with SaveIdsOfImages reuses the one kept in "SavedImages_<account>". */
        String photo(String source, boolean remote, int peer) {
            SharedPreferences saved = service.getSharedPreferences("SavedImages_" + groupKey, Context.MODE_PRIVATE);
            boolean save = preferences.getBoolean("SaveIdsOfImages", false);
            if (save && saved.contains(source)) return saved.getString(source, "");
            try {
                String photo = upload(remote ? new URL(source).openStream()
                        : service.getContentResolver().openInputStream(Uri.parse(source)), peer);
                if (save) saved.edit().putString(source, photo).commit();
                return photo;
            } catch (Exception e) {
                log("Ошибка загрузки фото " + source + ": " + e);
                return "";
            }
        }

        /** Uploads a photo the VK way; its attachment "photo<owner>_<id>". */
        String upload(InputStream in, int peer) throws Exception {
            JSONObject server = (JSONObject) call("photos.getMessagesUploadServer", "peer_id", peer);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--ChatBot\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            copy(in, body);
            body.write("\r\n--ChatBot--\r\n".getBytes("UTF-8"));
            JSONObject uploaded = new JSONObject(post(server.getString("upload_url"),
                    "multipart/form-data; boundary=ChatBot", body.toByteArray()));
            JSONObject photo = ((JSONArray) call("photos.saveMessagesPhoto", "server", uploaded.get("server"),
                    "photo", uploaded.get("photo"), "hash", uploaded.get("hash"))).getJSONObject(0);
            return "photo" + photo.getInt("owner_id") + "_" + photo.getInt("id");
        }

        /**
         * The answer of the captcha whose picture is at image, from the anti-captcha service with
         * the user's key, when UseAnticaptcha is on, the key is set and Plus is bought; else null.
         * A refused key or a failed task is logged.
         */
        String solveCaptcha(String image) {
            String key = preferences.getString("AnticaptchaToken", "");
            if (!preferences.getBoolean("UseAnticaptcha", false) || key.isEmpty() || !AppSettings.hasPlusPurchase(service)) {
                return null;
            }
            try {
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                copy(new URL(image).openStream(), picture);
                JSONObject task = new JSONObject().put("type", "ImageToTextTask")
                        .put("body", Base64.encodeToString(picture.toByteArray(), Base64.NO_WRAP));
                long id = anticaptcha("createTask", new JSONObject().put("clientKey", key).put("task", task)).getLong("taskId");
                for (int poll = 0; poll < 30 && service.running; poll++) {
                    sleepFor(2000);
                    JSONObject result = anticaptcha("getTaskResult", new JSONObject().put("clientKey", key).put("taskId", id));
                    if ("ready".equals(result.optString("status"))) return result.getJSONObject("solution").getString("text");
                }
                log("Антикапча: задача не решена");
            } catch (Exception e) {
                log("Ошибка антикапчи: " + e.getMessage());
            }
            return null;
        }

        /** One call of the anti-captcha JSON API; an answer with an errorId throws with its errorCode. */
        JSONObject anticaptcha(String method, JSONObject request) throws Exception {
            JSONObject answer = new JSONObject(post(preferences.getString("AnticaptchaUrl", ANTICAPTCHA) + "/" + method,
                    "application/json", request.toString().getBytes("UTF-8")));
            if (answer.optInt("errorId") != 0) {
                throw new IOException(answer.optString("errorCode") + " " + answer.optString("errorDescription"));
            }
            return answer;
        }

        /** POSTs body to url; the answer as text. */
        static String post(String url, String type, byte[] body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(connection.getInputStream(), answer);
            return answer.toString("UTF-8");
        }

        static void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        }

        /**
         * Sends the request in a DelayedSendTask "SB" seconds later; a reply to a message holds
         * the peer's typing flag until its callback sets it back.
         */
        void send(Message message, String method, VKParameters params, int peer, PatternRecord record) {
            VKRequest request = new VKRequest(method, params);
            // The callbacks come on the timer's thread, where SendRetryCallback may wait.
            request.setUseLooperForCallListener(false);
            if (message instanceof IncomingMessage || message instanceof BasicMessage) {
                typingFlags.put(groupKey + "_" + peer, false);
            }
            service.schedule(new DelayedSendTask(this, request, message, groupKey, peer, record),
                    preferences.getInt("SB", 3) * 1000L);
        }

        VKParameters params(Object... keysAndValues) {
            VKParameters params = VKParameters.from(keysAndValues);
            params.put("access_token", accessToken);
            params.put("v", service.getString(R.string.api_version));
            return params;
        }

        /** Runs one request on this thread; its "response", or null after an error (logged). */
        Object call(String method, Object... keysAndValues) {
            throttleRequests();
            final Object[] answer = {null};
            new VKRequest(method, params(keysAndValues)).executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    answer[0] = response.json.opt("response");
                }

                @Override
                public void onError(VKError error) {
                    log(method + ": " + error);
                }
            });
            return answer[0];
        }

        void log(String text) {
            ErrorLogger.error("(" + nameById.get(groupKey) + ") " + text)
                    .save(service.getApplicationContext(), service.todayDate);
        }

        /** Keeps the set interval between two requests of this worker. */
        void throttleRequests() {
            sleepFor(preferences.getInt("RequesTimeBetweents", 300));
        }

        /** Sleeps, or returns early when the service stops. */
        void sleepFor(long ms) {
            try {
                service.stopped.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
