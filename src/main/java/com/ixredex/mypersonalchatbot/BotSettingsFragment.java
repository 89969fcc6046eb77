/*
 * Builds the bot settings screen. onCreateView inflates the layout, fills each checkbox and button
 * from stored values, and attaches listeners that write changes back, mostly to the private
 * "Preferences" SharedPreferences file and partly through AppSettings. The bot switch starts or
 * stops ChatBotService_v3 through AppSettings. A one-second Timer created in onResume polls
 * whether that service is running and mirrors the result on the switch until onPause cancels it.
 * The turningOn and turningOff flags are set by the switch listener and read on the timer thread;
 * they hold back that mirroring while a start or stop is still pending. At the end of
 * onCreateView, checkAccessTokens inspects stored tokens and message counter databases to decide
 * whether the switch is usable and which warning is shown.
 */
package com.ixredex.mypersonalchatbot;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKUIHelper;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Refreshable so refreshAccess can show or hide features depending on whether
 * AppSettings reports a Plus purchase. Every view field below is null until onCreateView runs,
 * which is why refreshAccess and updateTokenState check them before use.
 */
public class BotSettingsFragment extends Fragment implements Refreshable {

    /**
     * The timer sets this switch's checked state through updateServiceSwitch. Its enabled state is
     * set by updateTokenState and by the five-second lock in its own listener.
     */
    Switch botSwitch;
    TextView warningText;
    TextView tokenText;
    Button scheduleButton;
    CheckBox permissionCheckBox;
    CheckBox autostartCheckBox;

    /**
     * Set to true on the UI thread when the user switches the bot on. The timer task clears it
     * once the service is found running, and while it is set the timer does not overwrite the
     * switch.
     */
    private boolean turningOn;
    /**
     * Counterpart of turningOn for switching off: set by the switch listener and cleared once the
     * service is no longer listed as running.
     */
    private boolean turningOff;

    /**
     * Decides whether the bot switch is usable. A non-empty scheduled_messages.db enables it at
     * once. Otherwise the first logged-in user with no stored dialog ids, or with a dialog whose
     * counter database holds zero rows, disables it with a warning naming that user. If every user
     * has dialogs and every counter is non-zero, nothing is called and the switch keeps its
     * current state.
     */
    private void checkAccessTokens() {

        // The keys of this map serve as user ids below, both for dialog lookups and for the name
        // shown in warnings.
        Map<String, String> tokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");

        MessageDatabase messageDb = new MessageDatabase(getActivity(), "scheduled_messages.db");
        // This check comes before the token loop, so pending scheduled messages skip every
        // per-user check.
        if (messageDb.countMessages() != 0) {
           updateTokenState(false, "");
           return;
        }

        // The loop stops at the first user that fails either check, so only one user is named in
        // the warning even when several fail.
        for (Map.Entry<String, String> token : tokens.entrySet()) {

            String userId = token.getKey();
            String[] dialogIds = AppSettings.getDialogIds(getActivity(), userId);

            // A user with no dialog ids counts as failing, the same as a dialog with an empty
            // counter.
            if (dialogIds.length == 0) {
                updateTokenState(true, userId);
                return;
            }

            for (String dialogId : dialogIds) {

                if (countMessages(dialogId, userId) == 0) {
                    updateTokenState(true, userId);
                    return;
                }
            }
        }
    }

    /**
     * Reads the "CB" flag. It defaults to true when nothing is stored, so the checkbox starts
     * checked on a fresh install.
     */
    boolean isCbEnabled() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("CB", true);
    }

    /**
     * Stored with apply, which writes to disk asynchronously; the in-memory preferences already
     * hold the new value when the method returns.
     */
    void setPrecacheDatabase(boolean value) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("PrecacheDatabase", value);
            editor.apply();
        }
    }

    /**
     * Returns an empty string when no label was saved, and the label button then shows two quotes
     * with nothing between them.
     */
    String getLabel() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getString("Label", "");
    }

    /**
     * Written by the forceOfflineBox listener, which passes the checkbox state through unchanged.
     */
    void setToBeOnline(boolean value) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("ToBeOnline", value);
            editor.apply();
        }
    }

    /**
     * Defaults to 3 when "SB" was never written; the SB dialog pre-fills its input with this
     * value.
     */
    int getSb() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getInt("SB", 3);
    }

    boolean isTextTyping() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("TextTyping", false);
    }

    /**
     * The key "RequesTimeBetweents" is the one setRequestInterval writes, so the two must change
     * together. The default is 300.
     */
    int getRequestInterval() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getInt("RequesTimeBetweents", 300);
    }

    /**
     * Defaults to true. Of the other boolean flags here, only "CB" also defaults to true.
     */
    boolean isToBeOnline() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("ToBeOnline", true);
    }

    boolean isUseAnticaptcha() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("UseAnticaptcha", false);
    }

    boolean isSaveIdsOfImages() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("SaveIdsOfImages", false);
    }

    /**
     * Called from the timer thread, so the view changes are posted to the UI thread. Setting the
     * switch from code still fires its change listener, but that listener acts only while the
     * switch is pressed, so this never starts or stops the service again.
     */
    void updateServiceSwitch() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The service check runs again on the UI thread, so the switch reflects the
                    // state at the moment the view is updated.
                    if (isServiceRunning(ChatBotService_v3.class)) {
                        botSwitch.setChecked(true);
                        AppActivity.setStatusRunning(getActivity());
                    } else {
                        botSwitch.setChecked(false);
                        AppActivity.setStatusStopped((Context) getActivity());
                    }
                } catch (Exception e) {
                    Log.e("RaBot", "fuck");
                }
            }
        });
    }

    /**
     * Created in onResume and cancelled in onPause.
     */
    private Timer statusTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and binds each control to its stored value before attaching its
     * listener. checkAccessTokens runs last because updateTokenState needs botSwitch, warningText,
     * tokenText and autostartCheckBox already assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.fragment_bot_settings, container, false);

        warningText = inflatedView.findViewById(R.id.accessWarning);
        tokenText = inflatedView.findViewById(R.id.outdatedAccessWarning);

        //Bot service switch
        botSwitch = inflatedView.findViewById(R.id.botSwitch);
        botSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {

                // isPressed is true only for a user touch, so changes made by updateServiceSwitch
                // or by setChecked calls elsewhere skip this block.
                if (buttonView.isPressed()) {

                    // Disabling the switch for five seconds keeps rapid repeated toggles from
                    // sending overlapping start and stop requests.
                    buttonView.setEnabled(false);

                    if (value) {

                        // Set before the start request, so the timer does not see a
                        // not-yet-running service and flip the switch back off.
                        turningOn = true;

                        AppSettings.startForegroundService(getActivity());

                        AppActivity inst = (AppActivity) getActivity();
                        AppActivity.setStatusStarting(getActivity());

                    } else {

                        // Set for the same reason when stopping: without it, the timer would
                        // re-check the switch while the service is still listed as running.
                        turningOff = true;

                        AppSettings.resetForegroundService(getActivity());

                        AppActivity inst = (AppActivity) getActivity();
                        AppActivity.setStatusStopping(getActivity());
                    }

                    // Re-enables the switch after 5000 ms whether or not the service has changed
                    // state by then. The turning flags stay set until the timer observes the
                    // change.
                    buttonView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            buttonView.setEnabled(true);
                        }
                    }, 5000);
                }
            }
        });

        //Battery optimization guide button
        Button batteryButton = inflatedView.findViewById(R.id.batteryButton);
        // Opens the guide page in whichever app handles ACTION_VIEW. startActivity throws
        // ActivityNotFoundException if no app can handle it.
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://guide.example/android-background-restrictions"));
                startActivity(browserIntent);
            }
        });

        //Configuration guide button
        scheduleButton = inflatedView.findViewById(R.id.scheduleButton);
        // Kept as a field because refreshAccess hides this button when there is no Plus purchase.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://group.example/conf-guide"));
                startActivity(browserIntent);
            }
        });

        final Button sbButton = inflatedView.findViewById(R.id.sbButton);
        // The text is the label resource, a space and the stored value, so with nothing saved it
        // ends in " 3".
        sbButton.setText(getString(R.string.label_sb) + " " + getSb());
        sbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each dialog below is built the same way: a themed builder, an EditText as its
                // view, OK and Cancel buttons, and a slide animation set on the window before
                // show.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

                // Set up the input
                builder.setMessage(getString(R.string.label_sb));
                final EditText input = new EditText(getActivity());

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK is enabled only after an edit that leaves text in the field, and the
                        // watcher trims the text to five characters. With digit-only input, the
                        // parsed value is therefore at most 99999.
                        int sb = Integer.valueOf(input.getText().toString());
                        setSb(sb);

                        sbButton.setText(getString(R.string.label_sb) + " " + sb);
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                dialog.show();

                // getButton is called after show, when the dialog's buttons exist. The watcher is
                // attached after the pre-fill, so the pre-filled value alone does not enable OK
                // until the text is edited.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                input.setText(String.valueOf(getSb()));
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTransformationMethod(null);

                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                        // Keeps OK disabled while the field is empty, so Integer.valueOf is not
                        // handed an empty string from this dialog.
                        if (TextUtils.isEmpty(s)) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        // Five digits at most, as in the restart dialog, so the value fits an int.
                        if (s.toString().length() > 5) {
                            // Deleting from the Editable fires afterTextChanged again, so the text
                            // shrinks one character per pass until it is five long. The removed
                            // character is always the last one, not necessarily the one just
                            // typed: typing 6 after "12345" gives "123456", which is trimmed back
                            // to "12345".
                            s.delete(s.length()-1, s.length());
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
            }
        });

        // The "CB" checkbox starts from isCbEnabled and saves each change with setCbEnabled.
        CheckBox cbBox = inflatedView.findViewById(R.id.checkboxCb);
        cbBox.setChecked(isCbEnabled());
        cbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                setCbEnabled(value);
            }
        });

        //Text typing
        CheckBox textTypingBox = inflatedView.findViewById(R.id.textTypingBox);
        textTypingBox.setChecked(isTextTyping());
        textTypingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                setTextTyping(value);
            }
        });

        //Save ids of images
        CheckBox saveIdsBox = inflatedView.findViewById(R.id.saveIdsOfImages);
        saveIdsBox.setChecked(isSaveIdsOfImages());
        saveIdsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                setSaveIdsOfImages(value);
            }
        });

        // Bound to AppSettings.isResponseMessagesEnabled. updateTokenState also reads its checked
        // state to decide whether updateTokenInfo runs.
        autostartCheckBox = inflatedView.findViewById(R.id.autostartCheckBox);
        autostartCheckBox.setChecked(AppSettings.isResponseMessagesEnabled(getActivity()));
        autostartCheckBox.setOnCheckedChangeListener((buttonView, value) -> {
            AppSettings.setResponseMessages(getActivity(), value);
        });

        // Unlike the checkboxes above, this one and the next two keep their state only through
        // AppSettings, not this fragment's preference helpers.
        CheckBox enableCommentsBotCheckBox = inflatedView.findViewById(R.id.enableCommentsBotCheckBox);
        enableCommentsBotCheckBox.setChecked(AppSettings.isCommentsBotEnabled(getActivity()));
        enableCommentsBotCheckBox.setOnCheckedChangeListener((buttonView, value) -> AppSettings.setEnableCommentsBot(getActivity(), value));

        //Send scheduled messages:
        CheckBox sendScheduledCheckBox = inflatedView.findViewById(R.id.sendScheduledCheckBox);
        sendScheduledCheckBox.setChecked(AppSettings.isSendScheduledMessages(getActivity()));
        sendScheduledCheckBox.setOnCheckedChangeListener((buttonView, value) -> AppSettings.setSendScheduledMessages(getActivity(), value));

        // Kept as a field because refreshAccess disables and unchecks it when there is no Plus
        // purchase.
        permissionCheckBox = inflatedView.findViewById(R.id.permissionCheckBox);
        permissionCheckBox.setChecked(AppSettings.isAddFriendsRequestsEnabled(getActivity()));
        permissionCheckBox.setOnCheckedChangeListener((buttonView, value) ->AppSettings.setAddFriendsRequests(getActivity(), value));

        CheckBox forceOfflineBox = inflatedView.findViewById(R.id.forceOfflineBox);
        // Checked means ToBeOnline is stored as true; the value is not inverted.
        forceOfflineBox.setChecked(isToBeOnline());
        forceOfflineBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                setToBeOnline(value);
            }
        });

        //precacheDatabase
        CheckBox precacheDatabase = inflatedView.findViewById(R.id.precacheDatabase);
        precacheDatabase.setChecked(isPrecacheDatabase());
        precacheDatabase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                setPrecacheDatabase(value);
            }
        });

        //Ignore captcha
        CheckBox ignoreCaptchaCheckBox = inflatedView.findViewById(R.id.ignoreCaptchaCheckBox);
        ignoreCaptchaCheckBox.setChecked(isIgnoreCaptcha());
        ignoreCaptchaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                setIgnoreCaptcha(value);
            }
        });

        //Requests interval
        final Button requestIntervalButton = inflatedView.findViewById(R.id.requestIntervalButton);
        // The text is the label, a space and the interval, ending in " 300" by default.
        requestIntervalButton.setText(getString(R.string.label_interval_between_requests) + " " + String.valueOf(getRequestInterval()));
        requestIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //HasPlusPurchase
                if (AppSettings.hasPlusPurchase(getActivity())) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

                    // Set up the input
                    builder.setMessage(getString(R.string.label_interval_between_requests));
                    final EditText input = new EditText(getActivity());

                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // As in the SB dialog, OK is enabled only after a non-empty edit and
                            // the text is capped at five characters, so with digit-only input this
                            // value is at most 99999.
                            int interval = Integer.valueOf(input.getText().toString());
                            setRequestInterval(interval);

                            requestIntervalButton.setText(getString(R.string.label_interval_between_requests) + " " + String.valueOf(interval));
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                    dialog.show();

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                    input.setText(String.valueOf(getRequestInterval()));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setTransformationMethod(null);

                    input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {

                            if (TextUtils.isEmpty(s)) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }

                            // A lone "0" is cleared. The clear fires the watcher again with empty
                            // text, and that pass disables OK. A zero after other digits, as in
                            // "10", stays.
                            if (s.toString().length() == 1 && s.toString().startsWith("0")) {
                                s.clear();
                            }

                            // Five digits at most, as in the restart dialog.
                            if (s.toString().length() > 5) {
                                s.delete(s.length()-1, s.length());
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getString(R.string.text_required_plus), Toast.LENGTH_LONG).show();
                }
            }
        });

        //Restart frequency
        Button frequencyButton = inflatedView.findViewById(R.id.frequencyButton);
        // Unlike the SB and interval buttons, the value is appended with no space between label
        // and number.
        frequencyButton.setText(getString(R.string.label_frequency) + AppSettings.getRestartFrequency(getActivity()));
        frequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

                // Set up the input
                builder.setMessage(getString(R.string.label_frequency));
                final EditText input = new EditText(getActivity());

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Bounded like the other numeric dialogs: non-empty, at most five
                        // characters, and a lone "0" is cleared by the watcher.
                        int frequency = Integer.valueOf(input.getText().toString());

                        AppSettings.setRestartFrequency(getActivity(), frequency);

                        frequencyButton.setText(getString(R.string.label_frequency) + frequency);
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                input.setText(String.valueOf(AppSettings.getRestartFrequency(getActivity())));
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTransformationMethod(null);

                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                        if (TextUtils.isEmpty(s)) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        if (s.toString().length() == 1 && s.toString().startsWith("0")) {
                            s.clear();
                        }

                        // The same five-character trim as the other numeric dialogs; each deletion
                        // fires this callback again until the length is five.
                        if (s.toString().length() > 5) {
                            s.delete(s.length()-1, s.length());
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
            }
        });

        //Messages counter frequency
        Button messageCounterFrequencyButton = inflatedView.findViewById(R.id.messageCounterFrequencyButton);
        // Shows and edits AppSettings' max attempts count, appended to the label without a space.
        messageCounterFrequencyButton.setText(getString(R.string.label_message_counter_frequency) + AppSettings.getMaxAttemptsCount(getActivity()));
        messageCounterFrequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

                // Set up the input
                builder.setMessage(getString(R.string.label_message_counter_frequency));
                final EditText input = new EditText(getActivity());

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int frequency = Integer.valueOf(input.getText().toString());

                        AppSettings.setMaxAttemptsCount(getActivity(), frequency);

                        messageCounterFrequencyButton.setText(getString(R.string.label_message_counter_frequency) + frequency);
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                input.setText(String.valueOf(AppSettings.getMaxAttemptsCount(getActivity())));
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTransformationMethod(null);

                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                        if (TextUtils.isEmpty(s)) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        if (s.toString().length() == 1 && s.toString().startsWith("0")) {
                            s.clear();
                        }

                        // Five digits at most, as in the restart dialog.
                        if (s.toString().length() > 5) {
                            s.delete(s.length()-1, s.length());
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        });

        //Anticaptcha configuration
        Button anticaptchaButton = inflatedView.findViewById(R.id.anticaptchaButton);
        // Requires a Plus purchase, like the interval button. This dialog inflates its own layout
        // holding the token field and a checkbox.
        anticaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //HasPlusPurchase
                if (AppSettings.hasPlusPurchase(getActivity())) {

                    //Create dialog
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    View promptsView = li.inflate(R.layout.dialog_anticaptcha, null);

                    //Edittext
                    final EditText input = promptsView.findViewById(R.id.anticaptchaToken);

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                    builder.setView(promptsView);

                    builder.setTitle(R.string.dialog_anticaptcha);

                    builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Saved as typed, which can be an empty string, because OK stays
                            // enabled while the checkbox is unchecked.
                            String anticaptchaToken = input.getText().toString();
                            setAnticaptchaToken(anticaptchaToken);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                    dialog.show();

                    //CheckBox
                    final CheckBox checkBox = promptsView.findViewById(R.id.useAntiCaptcha);

                    // This checkbox belongs to the dialog layout, not the fragment. Its state is
                    // saved on every change, independent of OK or Cancel.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Written immediately, so pressing Cancel afterwards does not undo a
                            // toggle.
                            setUseAnticaptcha(isChecked);

                            // With the box checked, OK requires a non-empty token; unchecked, OK
                            // is enabled and the field is locked.
                            if (isChecked) {
                                input.setEnabled(true);

                                if (input.getText().toString().isEmpty()) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                }
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                input.setEnabled(false);
                            }
                        }
                    });

                    // The listener is attached first, so this call runs it whenever the stored
                    // value differs from the box's initial state. The next line sets the field's
                    // enabled state either way.
                    checkBox.setChecked(isUseAnticaptcha());
                    input.setEnabled(isUseAnticaptcha());

                    //On change input text
                    input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {

                            // OK is disabled only when the token is empty while the box is
                            // checked.
                            if (TextUtils.isEmpty(s) && checkBox.isChecked()) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                    });

                    //Set existing text from settings
                    input.setText(getAnticaptchaToken());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.text_required_plus), Toast.LENGTH_LONG).show();
                }
            }
        });

        //Label
        final Button labelButton = inflatedView.findViewById(R.id.labelButton);
        // The label appears in quotes after the label resource; for example, a saved label of Max
        // ends the text with "Max" in quotes.
        labelButton.setText(getString(R.string.label_bot) + "\"" + getLabel() + "\"");
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

                // Set up the message
                builder.setMessage(getString(R.string.label_bot));
                final EditText input = new EditText(getActivity());

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String label = input.getText().toString();
                        // setLabel uses commit, so the getLabel call just after reads the new
                        // value.
                        setLabel(label);

                        labelButton.setText(getString(R.string.label_bot) + "\"" + getLabel() + "\"");
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                dialog.show();

                // Unlike the numeric dialogs, this one has no watcher and OK stays enabled, so an
                // empty label can be saved.
                input.setText(String.valueOf(getLabel()));
            }
        });

        //Message author
        final Button nameButton = inflatedView.findViewById(R.id.nameButton);
        // The author name is read and written through AppSettings, not through this fragment's
        // preference helpers.
        nameButton.setText(getString(R.string.label_message_author) + "\"" + AppSettings.getName(getActivity()) + "\"");
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

                // Set up the message
                builder.setMessage(getString(R.string.label_message_author_short));
                final EditText input = new EditText(getActivity());

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String label = input.getText().toString();
                        AppSettings.setName(getActivity(), label);

                        nameButton.setText(getString(R.string.label_message_author) + "\"" + AppSettings.getName(getActivity()) + "\"");
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnim;
                dialog.show();

                input.setText(String.valueOf(AppSettings.getName(getActivity())));
            }
        });

        // Runs each time the view is created, so switch availability and the warnings are
        // recomputed whenever the view is rebuilt.
        checkAccessTokens();

        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps one poll timer per fragment; a second resume does not stack another while one is
        // still running.
        if (statusTimer == null) {
            // A Timer runs its task on its own background thread, which is why updateServiceSwitch
            // posts to the UI thread. The first run comes after 1000 ms, then every 1000 ms.
            final Timer timer = new Timer();
            statusTimer = timer;
            statusTimer.schedule(new TimerTask() {
                public void run() {
                    // While a start is pending and the service is not listed yet, the tick is
                    // skipped. For example, after switching on: the first tick finds no service
                    // and skips; a later tick finds it running, refreshes the switch and clears
                    // the flag.
                    if (!turningOn || isServiceRunning(ChatBotService_v3.class)) {
                        // Pending stops work the same way: the update waits until the service is
                        // no longer listed.
                        if (!turningOff || !isServiceRunning(ChatBotService_v3.class)) {

                            updateServiceSwitch();

                            // Both flags are cleared once an update has been posted, including a
                            // flag that was not set.
                            turningOn = false;
                            turningOff = false;
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
        // onResume creates a new one.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        super.onPause();
    }

    /**
     * Shows tokenText naming the first user that has no dialog ids or has a dialog whose counter
     * is zero, and hides it when every user passes. The checks match checkAccessTokens, but here
     * they change only the text.
     */
    void updateTokenInfo() {

        //Get user names
        Map<String, String> users = AppSettings.getLoggedInUsersNames(getActivity());
        Map<String, String> tokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");

        for (Map.Entry<String, String> token : tokens.entrySet()) {
            String userId = token.getKey();
            String[] dialogIds = AppSettings.getDialogIds(getActivity(), userId);

            if (dialogIds.length == 0) {
                tokenText.setVisibility(View.VISIBLE);
                // users.get returns null for an id with no stored name, and String formatting
                // renders that as "null" in the message.
                tokenText.setText(getString(R.string.label_outdated_token, users.get(userId)));

                return;
            }

            for (String dialogId : dialogIds) {

                if (countMessages(dialogId, userId) == 0) {
                    tokenText.setVisibility(View.VISIBLE);
                    tokenText.setText(getString(R.string.label_outdated_token, users.get(userId)));

                    return;
                }

            }
        }

        tokenText.setVisibility(View.GONE);
    }

    /**
     * Uses commit, which writes synchronously on the calling thread; here that is the UI thread,
     * from the checkbox listener.
     */
    void setCbEnabled(boolean value) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("CB", value);
            editor.commit();
        }
    }

    /**
     * Stored with apply, so the disk write happens asynchronously after the method returns.
     */
    void setIgnoreCaptcha(boolean value) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("IgnoreCaptcha", value);
            editor.apply();
        }
    }

    /**
     * commit writes synchronously, like setCbEnabled.
     */
    void setTextTyping(boolean value) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("TextTyping", value);
            editor.commit();
        }
    }

    @Override
    public void refreshAccess() {
        if (scheduleButton != null && permissionCheckBox != null) {

            if (AppSettings.hasPlusPurchase(getActivity())) {
                scheduleButton.setVisibility(View.VISIBLE);
                permissionCheckBox.setEnabled(true);
            } else {
                scheduleButton.setVisibility(View.GONE);
                permissionCheckBox.setEnabled(false);
                // Unchecking here fires the checkbox listener, which stores false through
                // AppSettings.setAddFriendsRequests.
                permissionCheckBox.setChecked(false);
            }
        }
    }

    /**
     * An enabled value of true means a token problem was found: the service is stopped if running,
     * the switch is disabled and warningText names the user. A value of false re-enables the
     * switch and hides that warning. Nothing happens until the views exist.
     */
    protected void updateTokenState(Boolean enabled, String userId) {
        if (botSwitch != null && warningText != null && tokenText != null) {

            if (!enabled) {
                botSwitch.setEnabled(true);
                warningText.setVisibility(View.GONE);

                //Update outdated access tokens
                if (autostartCheckBox != null && autostartCheckBox.isChecked()) {
                    updateTokenInfo();
                }
            } else {
                // resetForegroundService is called only when the service is listed as running.
                if (isServiceRunning(ChatBotService_v3.class)) {
                    AppSettings.resetForegroundService(getActivity());
                }

                botSwitch.setEnabled(false);
                warningText.setVisibility(View.VISIBLE);

                //Get user names
                Map<String, String> users = AppSettings.getLoggedInUsersNames(getActivity());
                // When userId has no stored name, the format argument is null and the message
                // shows "null".
                warningText.setText(getString(R.string.label_wrong_token, users.get(userId)));
            }
        }
    }

    /**
     * Defaults to false; the ignore-captcha checkbox starts from this value.
     */
    boolean isIgnoreCaptcha() {

        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("IgnoreCaptcha", false);
    }

    boolean isPrecacheDatabase() {

        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("PrecacheDatabase", false);
    }

    /**
     * Returns an empty string when no token was saved. The anticaptcha dialog pre-fills with this
     * value, and the empty case leaves OK disabled while the use-anticaptcha box is checked.
     */
    String getAnticaptchaToken() {

        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return preferences.getString("AnticaptchaToken", "");
    }

    /**
     * Stores the value parsed in the SB dialog; commit returns only after the write.
     */
    void setSb(int sb) {
        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("SB", sb);
            editor.commit();
        }
    }

    /**
     * Written with commit from the checkbox listener on the UI thread.
     */
    void setSaveIdsOfImages(boolean value) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("SaveIdsOfImages", value);
            editor.commit();
        }
    }

    /**
     * Writes under "RequesTimeBetweents", the key getRequestInterval reads.
     */
    void setRequestInterval(int interval) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("RequesTimeBetweents", interval);
            editor.commit();
        }
    }

    void setLabel(String label) {
        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putString("Label", label);
            editor.commit();
        }
    }

    /**
     * Stored with apply, so the write to disk completes after the method returns.
     */
    void setAnticaptchaToken(String token) {

        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putString("AnticaptchaToken", token);
            editor.apply();
        }
    }

    /**
     * Called from the anticaptcha dialog's checkbox listener on every change, including the change
     * made while the dialog is being set up.
     */
    void setUseAnticaptcha(boolean value) {
        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("UseAnticaptcha", value);
            editor.apply();
        }
    }

    /**
     * Opens a new MessageCounterDb on each call, named from the dialog and user ids; for dialog
     * "42" and user "7", the file is "42_7_yourself.db". A zero count is what checkAccessTokens
     * and updateTokenInfo treat as a failed check.
     */
    int countMessages(String dialogId, String userId) {

        MessageCounterDb messageCounterDb = new MessageCounterDb(getActivity(), dialogId + "_" + userId + "_yourself.db");
        return messageCounterDb.count();
    }

    /**
     * Compares fully qualified class names against each service the ActivityManager reports and
     * returns on the first match. It is called from both the UI thread and the timer thread.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE requests the whole list rather than a capped number of
        // entries.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
