/*
 * Drives the sign-in flows under Robolectric, from the splash screen to the first screen that uses
 * the saved account. Each test launches the splash screen, follows it to MainActivity and accepts
 * the first dialog. It then signs in in one of two ways: by typing a key into a dialog, or by
 * opening VKSignInActivity, picking a user there and handing its result back to the caller.
 * Outcomes are read from three places: the token map the SDK keeps in shared preferences, the next
 * activity started, and toasts or the VKWorld record of API calls. TestSupport.idle follows every
 * click so that work posted to the main looper finishes before anything is asserted.
 */
package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSignInActivity;
import com.vk.sdk.VKWorld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        // Every test starts from a new world and seeds users 1 and 2 and group 50, because tokens
        // are issued for these owners. A negative owner such as -50 issues a key for the
        // community.
        TestSupport.newWorld();
        VKWorld.addUser(1, "Иван", "Петров");
        VKWorld.addUser(2, "Анна", "Смирнова");
        VKWorld.addGroup(50, "Клуб");
    }

    /**
     * Saved tokens are keyed by owner id as a string, "1" for a user and "50" for the community.
     * An empty map means nothing was saved.
     */
    private static Map<String, String> tokens() {
        return VKAccessToken.tokensFromSharedPreferences(TestSupport.context(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
    }

    private static MainActivity launch() {
        // The splash screen must hand off to MainActivity first. MainActivity is then built anew
        // rather than from the captured intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(splash));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity acceptedMain() {
        MainActivity main = launch();
        // On a new world the latest alert dialog here is the policy dialog, and its positive
        // button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return main;
    }

    private static AlertDialog keyDialog(Activity activity, int button) {
        // The idle lets the click's dialog come up before the latest dialog is fetched and cast to
        // the AppCompat type.
        activity.findViewById(button).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enterKey(AlertDialog dialog, String key) {
        // The key goes into the first EditText found in the dialog's view tree. The idle after the
        // positive click lets the key check, the save and any next activity finish.
        editText(dialog.getWindow().getDecorView()).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Searches depth first and returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity. Null here means nothing further was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Starts the sign-in screen as the button does, picks the user there and hands the result back. */
    private static void signInThroughScreen(Activity activity, int button, String userName) {
        activity.findViewById(button).performClick();
        // A start for result is queued both as a request and as a plain started activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This drains the plain copy of the request, so later started() checks see only activities
        // opened after the result comes back.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(VKSignInActivity.class.getName(), request.getComponent().getClassName());
        // The screen is built from the captured request so it receives whatever extras the caller
        // put there.
        VKSignInActivity screen = Robolectric.buildActivity(VKSignInActivity.class, request).setup().get();
        // Any label on the screen can be passed. The cancel test passes "Отмена" instead of a user
        // name.
        click(screen.getWindow().getDecorView(), userName);
        // Passes the screen's result code and intent to the caller as its onActivityResult input.
        // The idle lets the token be saved and the next screen start.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idle();
    }

    private static boolean click(View view, String text) {
        // contentEquals compares the label's CharSequence as text, so spans are ignored.
        // performClick returns false for a matching view that has no click listener, and the
        // search then moves on.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void userTokenIsSavedAndOpensTheApp() {
        MainActivity main = acceptedMain();
        String token = VKWorld.issueToken(1);
        enterKey(keyDialog(main, R.id.authByTextButton), token);

        // The stored value for owner "1" holds the token as an access_token field, so a plain
        // substring check is enough.
        assertTrue(tokens().get("1").contains("access_token=" + token));
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        // Outside the EEA the app starts at once, yet the GDPR extra is still present.
        assertTrue(app.hasExtra("result_gdpr"));
    }

    @Test
    public void communityTokenWithPlusIsSavedAsCommunity() {
        TestSupport.buyPlus();
        MainActivity main = acceptedMain();
        enterKey(keyDialog(main, R.id.authByTextButton), VKWorld.issueToken(-50));

        assertTrue(tokens().containsKey("50"));
        assertTrue(main.getSharedPreferences("Preferences", 0).getBoolean("isGroup_50", false));
        // The long-poll call names the positive group id, while the recorded owner of -50 shows
        // that it was sent with the community's key.
        assertEquals("50", VKWorld.calls("groups.setLongPollSettings").get(0).get("group_id"));
        assertEquals("-50", VKWorld.calls("groups.setLongPollSettings").get(0).get("_owner"));
        // No toast means neither the purchase message nor an error was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(AppActivity.class.getName(), started(main));
    }

    @Test
    public void communityTokenWithoutPlusAsksForThePurchase() {
        MainActivity main = acceptedMain();
        enterKey(keyDialog(main, R.id.authByTextButton), VKWorld.issueToken(-50));

        assertEquals(main.getString(R.string.purchase_needed), ShadowToast.getTextOfLatestToast());
        // Without Plus a community key is refused before anything is saved, and no screen opens.
        assertTrue(tokens().isEmpty());
        assertNull(started(main));
    }

    @Test
    public void emptyKeyCannotBeSentAndUnknownKeySavesNothing() {
        MainActivity main = acceptedMain();
        AlertDialog dialog = keyDialog(main, R.id.authByTextButton);
        // The send button starts disabled while the field is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        enterKey(dialog, "vk1.a.unknown");

        assertTrue(ShadowToast.getTextOfLatestToast().contains("authorization failed"));
        assertTrue(tokens().isEmpty());
        assertNull(started(main));
    }

    @Test
    public void signInScreenResultIsSavedAndOpensTheApp() {
        MainActivity main = acceptedMain();
        signInThroughScreen(main, R.id.authButton, "Иван Петров");

        assertTrue(tokens().containsKey("1"));
        assertEquals(AppActivity.class.getName(), started(main));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void insideTheEeaTheConsentFormComesFirst() {
        MainActivity main = acceptedMain();
        signInThroughScreen(main, R.id.authButton, "Иван Петров");
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(GDPRActivity.class.getName(), form.getComponent().getClassName());

        GDPRActivity gdpr = Robolectric.buildActivity(GDPRActivity.class, form).setup().get();
        gdpr.findViewById(R.id.gdpr_agree).performClick();
        Intent result = shadowOf(gdpr).getNextStartedActivity();
        GDPRResultActivity resultScreen = Robolectric.buildActivity(GDPRResultActivity.class, result).setup().get();
        // Agreeing leads to a result screen, and its action button opens the app with result_gdpr
        // set to true.
        resultScreen.findViewById(R.id.action_button).performClick();

        Intent app = shadowOf(resultScreen).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(app.getBooleanExtra("result_gdpr", false));
    }

    @Test
    public void cancelledSignInLeavesTheScreenAsItWas() {
        MainActivity main = acceptedMain();
        // Clicking the cancel label returns a result without a token, so nothing is saved and
        // MainActivity stays open.
        signInThroughScreen(main, R.id.authButton, "Отмена");

        assertTrue(tokens().isEmpty());
        assertNull(started(main));
        assertFalse(main.isFinishing());
    }

    /**
     * Adding an account needs Plus and an existing account 1. The accounts tab's add button opens
     * AuthActivity, built here from the captured intent.
     */
    private static AuthActivity addAccountScreen() {
        TestSupport.buyPlus();
        TestSupport.signIn(1);
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        app.findViewById(R.id.nav_accounts).performClick();
        app.findViewById(R.id.btnAddAccount).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }

    @Test
    public void addAccountSignsInASecondAccount() {
        AuthActivity auth = addAccountScreen();
        signInThroughScreen(auth, R.id.log_in, "Анна Смирнова");

        // The second sign-in adds to the saved map: after it both "1" and "2" are present.
        assertEquals(2, tokens().size());
        assertTrue(tokens().containsKey("1") && tokens().containsKey("2"));
        assertEquals(AppActivity.class.getName(), started(auth));
    }

    @Test
    public void addAccountByKeyKeepsTheFirst() {
        AuthActivity auth = addAccountScreen();
        enterKey(keyDialog(auth, R.id.log_in_with_key), VKWorld.issueToken(2));

        assertEquals(2, tokens().size());
        assertTrue(tokens().containsKey("1") && tokens().containsKey("2"));
        assertEquals(AppActivity.class.getName(), started(auth));
    }

    @Test
    public void addCommunityByKeyTurnsOnItsEventsWithItsOwnKey() {
        AuthActivity auth = addAccountScreen();
        // Plus was already bought by addAccountScreen, so the community key is accepted here
        // without a purchase toast.
        enterKey(keyDialog(auth, R.id.log_in_with_key), VKWorld.issueToken(-50));

        assertEquals("-50", VKWorld.calls("groups.setLongPollSettings").get(0).get("_owner"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterLaunchWithAnAccountOpensTheApp() {
        // The first launch accepts the policy. The second launch, made after signing in, must skip
        // the sign-in screen.
        acceptedMain();
        TestSupport.signIn(1);
        assertEquals(AppActivity.class.getName(), started(launch()));
    }

    @Test
    public void laterLaunchWithoutNetworkOffersOnlyToClose() {
        acceptedMain();
        TestSupport.signIn(1);
        ConnectivityManager connectivity = (ConnectivityManager)
                TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity main = launch();
        // With no connection nothing starts. Pressing the dialog's positive button then finishes
        // MainActivity.
        assertNull(started(main));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(main.isFinishing());
    }
}
