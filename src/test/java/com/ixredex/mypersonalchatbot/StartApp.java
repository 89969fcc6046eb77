/*
 * Nothing is asserted. The test only follows one started intent per activity and dumps text, so it
 * fails only when an activity cannot be found, built or set up.
 */
package com.ixredex.mypersonalchatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here: launches SplashActivity as the launcher does,
 * follows the activities it opens until a screen waits for the user, and prints each activity's
 * name and the texts on screen, an open dialog's included. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // PicassoProvider is set up before any activity, so screens that load images through
        // Picasso find it already created.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (true) {
            // Idling runs work posted to the main looper, such as a delayed hand-off from the
            // splash screen, before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            // A finishing activity is still named, but its screen is not printed.
            if (!activity.isFinishing()) printTexts(activity.getWindow().getDecorView(), "   ");
            // Only the next started intent is followed, and the loop ends at the first activity
            // that starts nothing.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) classOf(next), next).setup().get();
        }
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView(), "   ");
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the run with its cause kept.
            throw new IllegalStateException(e);
        }
    }

    static void printTexts(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree. Buttons print too, because they are
        // TextViews, and every line gets the same indent at any depth.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
