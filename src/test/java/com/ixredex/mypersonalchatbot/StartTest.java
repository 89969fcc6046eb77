/*
 * Checks the first launch: the splash screen hands off to MainActivity, which shows the policy
 * dialog. Accepting keeps MainActivity open with both sign-in buttons visible and starts nothing.
 * Declining finishes it. setUp starts each test from a new world so that the policy dialog
 * appears.
 */
package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.newWorld();
    }

    private MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchAsksForThePolicyAndAcceptingKeepsTheSignInButtons() {
        MainActivity main = launch();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must already be showing right after setup, with no click needed.
        assertTrue(policy.isShowing());

        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.authButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.authByTextButton).getVisibility());
        // Accepting opens no other screen. The user still has to choose one of the sign-in
        // buttons.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void decliningThePolicyClosesTheApp() {
        MainActivity main = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // The negative button closes the app rather than just the dialog.
        assertTrue(main.isFinishing());
    }
}
