/*
 * Restarts the chat-bot service after the device boots, but only when both the stored bot status
 * and the auto-start preference are on.
 */
package com.ixredex.mypersonalchatbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
    boolean isChatBotEnabled(Context context) {
        SharedPreferences isCBPrefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Defaults to false, so the bot is treated as off until a status is saved.
        return isCBPrefs.getBoolean("ChatBotStatus", false);
    }

    boolean isAutoStartEnabled(Context context) {
        SharedPreferences autostartPrefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Defaults to true, so auto-start is on unless it has been turned off.
        return autostartPrefs.getBoolean("CB", true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts reaching this receiver are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (isAutoStartEnabled(context) && isChatBotEnabled(context)) {
                AppSettings.startForegroundService(context);
                Log.v(OnBootReceiver.class.getName(), "Service loaded while device boot.");
            }
        }
    }
}
