package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings shared by the screens and the service, kept in SharedPreferences. Most live in
 * "Preferences"; the per-account ones in files named after the account id.
 */
public class AppSettings {
    /**
     * Where a store purchase of Plus leaves its record, through EncryptedPreferences.
     */
    static final String PURCHASES_FILE = "Purchases";
    static final String PURCHASES_PASSWORD = "Purchases";
    static final String PLUS_PRODUCT_ID = "plus";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /**
     * The ids DialogsFragment.saveDialogIds stores for the account: ids_size plus id_0 .. id_(n-1).
     */
    public static String[] getDialogIds(Context context, String pageId) {
        return getIds(context, "Dialogs_ids_" + pageId);
    }

    /**
     * Ids kept in a file as DialogsFragment keeps them (dialogs, blocked users, blocked chat members).
     */
    static String[] getIds(Context context, String file) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        int size = sp.getInt("ids_size", 0);
        String[] ids = new String[size];
        for (int i = 0; i < size; i++) {
            ids[i] = sp.getString("id_" + i, null);
        }
        return ids;
    }

    /**
     * True while the account's dialogs hold the "0000" (new users) entry.
     */
    public static boolean isZeroIdBlocked(Context context, String pageId) {
        return Arrays.asList(getDialogIds(context, pageId)).contains("0000");
    }

    /**
     * Contact id to default answer, kept as one JSON object under "Answers_map".
     */
    public static Map<String, String> getDefaultAnswers(Context context, String pageId) {
        return readMap(context, "Default_answers_" + pageId, "Answers_map");
    }

    public static void saveDefaultAnswers(Context context, Map<String, String> answers, String pageId) {
        context.getSharedPreferences("Default_answers_" + pageId, Context.MODE_PRIVATE).edit()
                .putString("Answers_map", new JSONObject(answers).toString()).commit();
    }

    /**
     * Contact id to template accuracy, as a JSON object under "Accuracy_map". Nothing writes it,
     * so it is empty unless stored elsewhere.
     */
    public static Map<String, Integer> getAccuracyMap(Context context, String pageId) {
        Map<String, Integer> accuracy = new HashMap<>();
        JSONObject json = readJson(context, "Accuracy_" + pageId, "Accuracy_map");
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            accuracy.put(key, json.optInt(key));
        }
        return accuracy;
    }

    /**
     * Account id to name, as AccountsFragment.saveUserNames stores it.
     */
    public static Map<String, String> getLoggedInUsersNames(Context context) {
        return readMap(context, "LoggedInUsersNames", "Names_map");
    }

    private static Map<String, String> readMap(Context context, String file, String key) {
        Map<String, String> map = new HashMap<>();
        JSONObject json = readJson(context, file, key);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            map.put(name, json.optString(name));
        }
        return map;
    }

    private static JSONObject readJson(Context context, String file, String key) {
        String text = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "{}");
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Counts one sent answer in "Statistics", which AccountsFragment shows.
     */
    public static void registerAnswer(Context context, String pageId) {
        SharedPreferences sp = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE);
        sp.edit().putLong("MessagesSent_" + pageId, sp.getLong("MessagesSent_" + pageId, 0L) + 1).commit();
    }

    public static boolean isResponseMessagesEnabled(Context context) {
        return preferences(context).getBoolean("ResponseMessages", true);
    }

    public static void setResponseMessages(Context context, boolean value) {
        preferences(context).edit().putBoolean("ResponseMessages", value).commit();
    }

    public static boolean isCommentsBotEnabled(Context context) {
        return preferences(context).getBoolean("EnableCommentsBot", false);
    }

    public static void setEnableCommentsBot(Context context, boolean value) {
        preferences(context).edit().putBoolean("EnableCommentsBot", value).commit();
    }

    public static boolean isSendScheduledMessages(Context context) {
        return preferences(context).getBoolean("SendScheduledMessages", true);
    }

    public static void setSendScheduledMessages(Context context, boolean value) {
        preferences(context).edit().putBoolean("SendScheduledMessages", value).commit();
    }

    public static boolean isAddFriendsRequestsEnabled(Context context) {
        return preferences(context).getBoolean("AddFriendsRequests", false);
    }

    public static void setAddFriendsRequests(Context context, boolean value) {
        preferences(context).edit().putBoolean("AddFriendsRequests", value).commit();
    }

    /**
     * Minutes between restarts of the bot's workers.
     */
    public static int getRestartFrequency(Context context) {
        return preferences(context).getInt("RestartFrequency", 60);
    }

    public static void setRestartFrequency(Context context, int value) {
        preferences(context).edit().putInt("RestartFrequency", value).commit();
    }

    public static int getMaxAttemptsCount(Context context) {
        return preferences(context).getInt("MaxAttemptsCount", 3);
    }

    public static void setMaxAttemptsCount(Context context, int value) {
        preferences(context).edit().putInt("MaxAttemptsCount", value).commit();
    }

    /**
     * The author name put under each answer; empty by default.
     */
    public static String getName(Context context) {
        return preferences(context).getString("Name", "");
    }

    public static void setName(Context context, String name) {
        preferences(context).edit().putString("Name", name).commit();
    }

    /**
     * Starts the bot and records it as on, which OnBootReceiver reads after a reboot.
     */
    public static void startForegroundService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ChatBotService_v3.class));
        preferences(context).edit().putBoolean("ChatBotStatus", true).commit();
    }

    public static void resetForegroundService(Context context) {
        context.stopService(new Intent(context, ChatBotService_v3.class));
        preferences(context).edit().putBoolean("ChatBotStatus", false).commit();
    }

    /**
     * True only when the Plus purchase record is stored. The app has no purchase flow, so nothing
     * in it writes the record.
     */
    public static boolean hasPlusPurchase(Context context) {
        try {
            return new EncryptedPreferences(context, PURCHASES_FILE, PURCHASES_PASSWORD, true)
                    .getString(PLUS_PRODUCT_ID) != null;
        } catch (EncryptedPreferences.CryptoException e) {
            return false;
        }
    }
}
