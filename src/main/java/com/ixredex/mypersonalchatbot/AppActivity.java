package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Главный экран: диалоги, настройки бота, аккаунты и отложенные сообщения, по одному за раз.
 * Состояние бота показывается в подзаголовке.
 */
public class AppActivity extends AppCompatActivity implements DialogsFragment.Callback,
        ScheduledMessagesFragment.AccountCheckListener {

    private static final String RESULT_GDPR = "result_gdpr";

    // The settings fragment is added first, so its views exist before the others report to it.
    final BotSettingsFragment botSettingsFragment = new BotSettingsFragment();
    final Fragment[] fragments = {botSettingsFragment, new DialogsFragment(),
            new AccountsFragment(), new ScheduledMessagesFragment()};
    final int[] buttons = {R.id.nav_settings, R.id.nav_dialogs, R.id.nav_accounts, R.id.nav_scheduled};

    public static Intent createIntent(Context context, boolean consent) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(RESULT_GDPR, consent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.add(R.id.fragment_container, fragment);
        }
        transaction.commitNow();
        for (int i = 0; i < buttons.length; i++) {
            final Fragment fragment = fragments[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(fragment);
                    // The shown screen reads the selected account again, as onResume does.
                    ((Refreshable) fragment).refresh();
                    ((Refreshable) fragment).refreshAccess();
                }
            });
        }
        showFragment(fragments[1]);
    }

    void showFragment(Fragment shown) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment == shown) transaction.show(fragment);
            else transaction.hide(fragment);
        }
        transaction.commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Fragment fragment : fragments) {
            ((Refreshable) fragment).refresh();
            ((Refreshable) fragment).refreshAccess();
        }
    }

    @Override
    public void onAccountChecked(Boolean isWorking, String id) {
        botSettingsFragment.updateTokenState(isWorking, id);
    }

    static void setStatusRunning(Context context) {
        setStatus(context, R.string.status_running);
    }

    static void setStatusStopped(Context context) {
        setStatus(context, R.string.status_stopped);
    }

    static void setStatusStarting(Context context) {
        setStatus(context, R.string.status_starting);
    }

    static void setStatusStopping(Context context) {
        setStatus(context, R.string.status_stopping);
    }

    private static void setStatus(Context context, int status) {
        ((AppActivity) context).getSupportActionBar().setSubtitle(status);
    }
}
