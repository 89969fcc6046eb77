package com.ixredex.mypersonalchatbot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Чат-бот: служба переднего плана, в которой для каждого вошедшего аккаунта работает свой BotWorker.
 */
public class ChatBotService_v3 extends Service {

    private static final String CHANNEL_ID = "chat_bot";

    /** Date label of the log file the workers write to. */
    String todayDate;
    volatile boolean running;
    final List<BotWorker> workers = new ArrayList<>();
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
        Map<String, String> tokens = com.vk.sdk.a_2.b(this, "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            BotWorker worker = new BotWorker(this, token.getKey(), com.vk.sdk.a_2.b(token.getValue()).a);
            workers.add(worker);
            worker.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        for (BotWorker worker : workers) {
            worker.interrupt();
        }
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

        BotWorker(ChatBotService_v3 service, String groupKey, String accessToken) {
            this.service = service;
            this.groupKey = groupKey;
            this.accessToken = accessToken;
            this.maxRetries = AppSettings.getMaxAttemptsCount(service);
            nameById.putAll(AppSettings.getLoggedInUsersNames(service));
        }

        @Override
        public void run() {
            while (service.running) {
                sleepFor(3000);
            }
        }

        /** Keeps the set interval between two requests of this worker. */
        void throttleRequests() {
            sleepFor(service.getSharedPreferences("Preferences", 0).getInt("RequesTimeBetweents", 300));
        }

        /** Sleeps, or returns early when the service stops. */
        void sleepFor(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
