/*
 * Sets up and drives the Robolectric tests of the bot against the in-process VK world. newWorld
 * clears VK state, signIn hands a world token to VKSdk the way a sign-in result would, and buyPlus
 * and saveIds write the records the app reads. startBot takes the intent that AppSettings starts
 * and builds ChatBotService_v3 from it. waitFor idles the main looper until the bot's threads make
 * a condition true, and stopBot destroys the service and joins those threads.
 */
package com.ixredex.mypersonalchatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKWorld;
import com.vk.sdk.api.VKError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a new VK world, accounts signed in as the SDK does it, the Plus record. */
final class TestSupport {

    /** An empty VK world, and Picasso's provider, which Android would create for the app. */
    static void newWorld() {
        VKWorld.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a token of the world's owner (a user id, or minus a community id) as a sign-in does. */
    static String signIn(int ownerId) {
        String token = VKWorld.issueToken(ownerId);
        // The SDK gets the id without its sign, so community -5 is saved as user_id 5. The
        // isGroup_ flag written below is what marks it as a community.
        String id = String.valueOf(Math.abs(ownerId));
        // Both callbacks are empty, so an error reported by the SDK here does not fail the test.
        VKSdk.onActivityResult(VKSdk.SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("access_token", token)
                .putExtra("user_id", id).putExtra("expires_in", "0"), new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
            }

            @Override
            public void onError(VKError error) {
            }
        });
        if (ownerId < 0) {
            context().getSharedPreferences("Preferences", 0).edit().putBoolean("isGroup_" + id, true).commit();
        }
        return token;
    }

    /** The record a store purchase of Plus would leave. */
    static void buyPlus() {
        new EncryptedPreferences(context(), "Purchases", "Purchases", true).putString2("plus", "1");
    }

    /** Ids as DialogsFragment keeps them: ids_size plus id_0 .. id_(n-1). */
    static void saveIds(String file, String... ids) {
        android.content.SharedPreferences.Editor editor = context().getSharedPreferences(file, 0).edit()
                .putInt("ids_size", ids.length);
        for (int i = 0; i < ids.length; i++) editor.putString("id_" + i, ids[i]);
        editor.commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the bot as AppSettings does, then does the host's part: creates and starts the service. */
    static ServiceController<ChatBotService_v3> startBot() {
        AppSettings.startForegroundService(context());
        // Robolectric only records the intent passed to startForegroundService. Building the
        // service from that intent gives startCommand the same extras the app sent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ChatBotService_v3.class, intent).create().startCommand(0, 1);
    }

    /** Stops the bot and waits for its workers to end. */
    static void stopBot(ServiceController<ChatBotService_v3> bot) throws InterruptedException {
        bot.destroy();
        List<Thread> workers;
        // The list is copied while holding the service's monitor. The joins then run on a snapshot
        // rather than the live list, and without holding that monitor.
        synchronized (bot.get()) {
            workers = new ArrayList<Thread>(bot.get().workers);
        }
        for (Thread worker : workers) {
            worker.join(10000);
        }
    }

    /** Runs the main looper until the bot's threads have made condition true; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms from now. A condition that never becomes true fails the test
        // with an AssertionError instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            idle();
            Thread.sleep(10);
        }
    }
}
