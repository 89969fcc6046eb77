package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {

    private static final int GREY = Color.parseColor("#808080");

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        TestSupport.newWorld();
        VKWorld.addUser(1, "Иван", "Петров");
        VKWorld.addGroup(20, "Клуб");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause();
    }

    private void open() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        TestSupport.idle();
        activity.findViewById(R.id.nav_accounts).performClick();
        TestSupport.idle();
    }

    private void resume() {
        controller.pause().resume();
        TestSupport.idle();
    }

    private View screen() {
        return activity.fragments[2].getView();
    }

    private RecyclerView list() {
        RecyclerView list = screen().findViewById(R.id.content_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private View row(int index) {
        return list().getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    private static SharedPreferences prefs(String name) {
        return TestSupport.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Map<String, String> tokens() {
        return VKAccessToken.tokensFromSharedPreferences(TestSupport.context(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
    }

    private static void storeDialog(String accountId, String dialogId, String name) {
        TestSupport.saveIds("Dialogs_ids_" + accountId, dialogId);
        prefs("Dialogs_names_" + accountId).edit().putString("Names_map", "{\"" + dialogId + "\":\"" + name + "\"}").commit();
    }

    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RaBot")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void listsAPersonalAccountAndACommunityWithTheirCountersAndSavesTheNames() {
        VKWorld.addFollower(1, 5);
        VKWorld.addFollower(1, 6);
        VKWorld.addMember(20, 5);
        TestSupport.signIn(1);
        TestSupport.signIn(-20);
        prefs("Statistics").edit().putLong("MessagesSent_1", 7).putLong("FriendsAccepted_1", 3).commit();
        TestSupport.saveIds("Dialogs_ids_1", "5", "6");
        open();

        assertEquals(2, list().getChildCount());
        View person = row(0);
        assertEquals("Иван Петров", text(person, R.id.tvName));
        assertEquals("1", text(person, R.id.tvScreenName));
        assertEquals("2", text(person, R.id.tvFriends));
        assertEquals("7", text(person, R.id.tvMessages));
        assertEquals("3", text(person, R.id.tvRoleFollowers));
        assertEquals("2", text(person, R.id.tvDialogs));
        View community = row(1);
        assertEquals("0", text(community, R.id.tvDialogs));
        assertEquals("Клуб ", text(community, R.id.tvName));
        assertEquals("Участники", text(community, R.id.tv_followers));
        assertEquals("1", text(community, R.id.tvFriends));
        for (int id : new int[] {R.id.tvMessages, R.id.tvFollowers, R.id.tvRoleFollowers, R.id.tvFollowerCount}) {
            assertEquals(View.GONE, community.findViewById(id).getVisibility());
        }
        Map<String, String> names = AppSettings.getLoggedInUsersNames(activity);
        assertEquals("Иван Петров", names.get("1"));
        assertEquals("Клуб", names.get("20"));
    }

    @Test
    public void tappingAnAccountSelectsItAndTheDialogsFollowOnTheNavButtonAndOnResume() {
        TestSupport.signIn(1);
        TestSupport.signIn(-20);
        storeDialog("1", "5", "Маша");
        storeDialog("20", "7", "Петя");
        open();

        row(1).performClick();
        assertEquals("20", prefs("Preferences").getString("selectedId", null));
        assertFalse(row(0).isSelected());
        assertTrue(row(1).isSelected());

        activity.findViewById(R.id.nav_dialogs).performClick();
        ListView dialogs = activity.findViewById(R.id.listView);
        assertEquals(1, dialogs.getAdapter().getCount());
        assertEquals("Петя", ((DialogItem) dialogs.getAdapter().getItem(0)).getName());

        activity.findViewById(R.id.nav_accounts).performClick();
        row(0).performClick();
        resume();
        assertEquals("Маша", ((DialogItem) dialogs.getAdapter().getItem(0)).getName());
    }

    @Test
    public void deletingAnAccountRemovesItsDataSelectsTheNextAndTheLastClosesTheScreen() {
        TestSupport.signIn(1);
        TestSupport.signIn(-20);
        storeDialog("1", "5", "Маша");
        new MessageCounterDb(TestSupport.context(), "5_1_yourself.db").count();
        prefs("SavedImages_1").edit().putString("photo.jpg", "photo1_2").commit();
        open();

        row(0).findViewById(R.id.btnDelete).performClick();

        assertEquals(Arrays.asList("20"), new ArrayList<>(tokens().keySet()));
        assertFalse(TestSupport.context().getDatabasePath("5_1_yourself.db").exists());
        assertEquals(0, AppSettings.getDialogIds(activity, "1").length);
        assertTrue(prefs("SavedImages_1").getAll().isEmpty());
        assertEquals("20", prefs("Preferences").getString("selectedId", null));
        assertEquals(1, list().getChildCount());
        assertTrue(row(0).isSelected());
        assertFalse(activity.isFinishing());

        row(0).findViewById(R.id.btnDelete).performClick();

        assertTrue(tokens().isEmpty());
        assertFalse(prefs("Preferences").contains("selectedId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withPlusTheAddButtonOpensTheSignIn() {
        TestSupport.buyPlus();
        TestSupport.signIn(1);
        open();

        View add = screen().findViewById(R.id.btnAddAccount);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertNotEquals(GREY, color(row(0), R.id.tvRoleFollowers));
        add.performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPlusTheAddButtonIsHiddenAndThePlusCountersGreyed() {
        TestSupport.signIn(1);
        open();

        assertEquals(View.INVISIBLE, screen().findViewById(R.id.btnAddAccount).getVisibility());
        assertEquals(GREY, color(row(0), R.id.tvRoleFollowers));
        assertEquals(GREY, color(row(0), R.id.tvFollowerCount));
    }

    @Test
    public void resumingRefreshesTheCountersOfTheListedAccounts() {
        TestSupport.signIn(1);
        TestSupport.signIn(-20);
        open();
        assertEquals("0", text(row(0), R.id.tvFriends));

        VKWorld.addFollower(1, 5);
        VKWorld.addMember(20, 5);
        VKWorld.addMember(20, 6);
        prefs("Statistics").edit().putLong("MessagesSent_1", 4).putLong("FriendsAccepted_1", 2).commit();
        storeDialog("20", "7", "Петя");
        resume();

        assertEquals("1", text(row(0), R.id.tvFriends));
        assertEquals("4", text(row(0), R.id.tvMessages));
        assertEquals("2", text(row(0), R.id.tvRoleFollowers));
        assertEquals("2", text(row(1), R.id.tvFriends));
        assertEquals("1", text(row(1), R.id.tvDialogs));
    }

    @Test
    public void aRefreshAnsweredAfterTheListIsLoadedAgainIsDropped() {
        TestSupport.signIn(1);
        open();
        activity.findViewById(R.id.nav_accounts).performClick();
        controller.pause().stop().restart().start().resume();
        TestSupport.idle();

        assertEquals(1, list().getChildCount());
    }

    @Test
    public void theSpacingAroundTheRowsStaysTheSameWhenTheScreenComesBack() {
        TestSupport.signIn(1);
        TestSupport.signIn(-20);
        open();
        controller.pause().stop().restart().start().resume();
        TestSupport.idle();

        int spacing = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        assertEquals(spacing, row(0).getTop());
        assertEquals(spacing, row(1).getTop() - row(0).getBottom());
    }

    @Test
    public void aFailingRequestHidesTheProgressAndLogsAndACommunityTakenForAUserIsRemoved() {
        TestSupport.signIn(1);
        TestSupport.signIn(-20);
        prefs("Preferences").edit().remove("isGroup_20").commit();
        VKWorld.failNext("users.get", 6);
        open();

        assertEquals(0, list().getChildCount());
        assertEquals(View.GONE, screen().findViewById(R.id.progressBar).getVisibility());
        assertEquals(Arrays.asList("1"), new ArrayList<>(tokens().keySet()));
        List<String> log = logged();
        assertTrue(log.contains("Ошибка получения информации о пользователе/группе: VKError (6: Too many requests per second.)"));
        assertTrue(log.contains("Пользователь/группа удалена из списка. Добавьте заново"));
    }
}
