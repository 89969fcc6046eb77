/*
 * Entry screen that gets the user signed in to VK and then hands off to the main app. On launch it
 * shows a privacy-policy dialog until the terms are accepted, then, if a VK session exists and a
 * network is up, opens AppActivity straight away. Otherwise the user signs in through the SDK
 * button or by pasting an access token, which is checked with a users.get call and, with a paid
 * purchase, retried as a community token. A successful sign-in stores the token under the SDK's
 * own preference key and runs a consent check that picks GDPRActivity or AppActivity next.
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.util.VKStringJoiner;
import net.khirr.android.privacypolicy.PrivacyPolicyDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set per pasted-token attempt: false for a user token, true once the community lookup is
     * used; the shared request listener reads it to choose how to parse the response.
     */
    boolean isGroup;
    ProgressBar progressBar;
    PrivacyPolicyDialog privacyPolicy;

    /**
     * Reads and clears the flag in one step: the first call ever returns true and writes false
     * synchronously, and every later call returns false.
     */
    private boolean isFirstLaunch() {
        SharedPreferences settings = getSharedPreferences("Start_settings", Context.MODE_PRIVATE);
        boolean isFirstLaunch = settings.getBoolean("isFirstLaunch_v0_5", true);
        if (isFirstLaunch) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFirstLaunch_v0_5", false);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Defaults to false, so the policy dialog is shown until acceptTerms has run once.
     */
    private boolean isTermsAccepted() {
        SharedPreferences settings = getSharedPreferences("Start_settings", Context.MODE_PRIVATE);
        return settings.getBoolean("isTermsAccepted", false);
    }

    private void acceptTerms() {
        SharedPreferences settings = getSharedPreferences("Start_settings", Context.MODE_PRIVATE);
        settings.edit().putBoolean("isTermsAccepted", true).apply();
    }

    /**
     * The consent outcome picks the next screen: GDPRActivity when
     * isRequestLocationInEeaOrUnknown() holds, otherwise AppActivity. A failed update does not
     * block the user and falls through to AppActivity.
     */
    ConsentInfoUpdateListener consentListener = new ConsentInfoUpdateListener() {
        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
            if (consentInformation.isRequestLocationInEeaOrUnknown())
                startActivity(new Intent(MainActivity.this, GDPRActivity.class));
            else
                startAppActivity();
        }

        @Override
        public void onFailedToUpdateConsentInfo(String s) {
            startAppActivity();
        }
    };

    /**
     * Passed to every consent-info update request made by this screen.
     */
    String[] publisherIds = {"pub-6380190906831726"};

    private void startAppActivity() {
        startActivity(AppActivity.createIntent(MainActivity.this, true));
    }

    /**
     * Only checks that an active network is reported; it does not test whether a server can be
     * reached.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * VKSdk.onActivityResult gets the first chance at every result, and super only sees results
     * it returns false for. A non-null result starts the consent check, which opens the next
     * screen. An error leaves the user on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // A null token starts nothing, leaving the user on this screen.
                if (res != null) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
                    consentInformation.requestConsentInfoUpdate(publisherIds, consentListener);
                }
            }

            @Override
            public void onError(VKError error) {
            }
        })) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A permit-all thread policy lifts StrictMode's checks, so blocking work such as network
        // I/O on the main thread is not reported or thrown.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        progressBar = findViewById(R.id.main_progress);

        // Configured here but only shown below when the terms have not yet been accepted.
        privacyPolicy = new PrivacyPolicyDialog(this, "https://terms.example/terms-of-use", "https://www.appodeal.col/privacy-policy");
        privacyPolicy.setIntro(getString(R.string.PrivacyPolicy_GDPR_Explanation));
        privacyPolicy.setExplanation(getString(R.string.PrivacyPolicy_GDPR_Explanation2));
        privacyPolicy.setTermsLabel(getString(R.string.terms_of_use));
        privacyPolicy.setCancelText(getString(R.string.cancel));
        privacyPolicy.addPolicyLine(getString(R.string.PrivacyPolicy_GDPR_Description));
        privacyPolicy.addPolicyLine(getString(R.string.PrivacyPolicy_GDPR_Description2));
        privacyPolicy.addPolicyLine(getString(R.string.PrivacyPolicy_GDPR_Description3));

        privacyPolicy.setOnClickListener(new PrivacyPolicyDialog.OnClickListener() {
            @Override
            public void onAccept(boolean isAccepted) {
                // Acceptance is stored before the rest runs, so the next launch goes straight to
                // the accepted branch of onCreate.
                acceptTerms();
                // On the very first launch any leftover VK session is dropped, so the user has to
                // sign in afresh.
                if (isFirstLaunch()) VKSdk.logout();
                if (VKSdk.isLoggedIn()) {
                    // With a session but no network, a dialog that cannot be cancelled is shown;
                    // its only button closes this screen.
                    if (isNetworkAvailable()) {
                        Intent intent = new Intent(MainActivity.this, AppActivity.class);
                        MainActivity.this.startActivity(intent);
                    } else {
                        try {
                            AlertDialog.Builder alert =
                                    new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle(MainActivity.this.getString(R.string.enable_network_title));
                            alert.setMessage(MainActivity.this.getString(R.string.enable_network_description));
                            alert.setIcon(android.R.drawable.ic_dialog_alert);
                            alert.setPositiveButton(MainActivity.this.getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MainActivity.this.finish();
                                }
                            });
                            alert.setCancelable(false);
                            alert.create().show();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
                // Declining the terms closes this screen.
                MainActivity.this.finish();
            }
        });

        final Button authButton = findViewById(R.id.authButton);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts SDK sign-in through AuthLauncher with an empty bundle and VKSdk.SIGN_IN
                // as the request code.
                new AuthLauncher().launch(MainActivity.this, new Bundle(), VKSdk.SIGN_IN, null);
            }
        });

        // Runs on every creation: the dialog when terms are pending, otherwise the same session
        // and network checks as onAccept.
        if (!isTermsAccepted()) {
            privacyPolicy.show();
        }
        else {
            if (isFirstLaunch()) VKSdk.logout();
            if (VKSdk.isLoggedIn()) {
                if (isNetworkAvailable()) {
                    Intent intent = new Intent(this, AppActivity.class);
                    this.startActivity(intent);
                } else {
                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(this.getString(R.string.enable_network_title));
                        alert.setMessage(this.getString(R.string.enable_network_description));
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.setPositiveButton(this.getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.this.finish();
                            }
                        });
                        alert.setCancelable(false);
                        alert.create().show();
                    } catch (Exception e) {
                    }
                }
            }

        }

        // Manual sign-in: the user pastes an access token into a dialog instead of using the SDK
        // login screen.
        Button authByTextButton = findViewById(R.id.authByTextButton);

        authByTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(MainActivity.this.getString(R.string.auth_by_text_title));

// Set up the input
                final EditText input = new EditText(MainActivity.this);
                builder.setView(input);

                builder.setPositiveButton(MainActivity.this.getString(R.string.get_access_token), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner stays visible until the purchase-needed branch, the success
                        // path or onError hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        final String accessToken = input.getText().toString();
                        // Reset before each attempt because the same listener object may be reused
                        // for a second request that sets it to true.
                        isGroup = false;
                        // users.get is called with the pasted token; in the community path this
                        // same listener is passed to groups.getById, so onComplete runs a second
                        // time for that response.
                        VKApi.users().get(VKParameters.from("access_token", accessToken, "v", getString(R.string.API_VK_ver))).executeWithListener(new VKRequest.VKRequestListener() {


                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);

                                try {
                                    // No user for this token: retry it as a community token
                                    if (response.json.getJSONArray("response").length() == 0) {
                                        // Retrying as a community token needs the plus purchase;
                                        // without it a toast is shown and the attempt ends.
                                        if (AppSettings.hasPlusPurchase(MainActivity.this)) {
                                            isGroup = true;
                                            VKApi.groups().getById(VKParameters.from("access_token", accessToken, "v", getString(R.string.API_VK_ver))).executeWithListener(this);
                                        } else {
                                            Toast.makeText(MainActivity.this, getString(R.string.purchase_needed), Toast.LENGTH_LONG).show();
                                            progressBar.setVisibility(View.GONE);

                                        }
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                String userId = "";
                                // For a community the id is read from the first element of the raw
                                // response array; if that read fails, userId stays empty and the
                                // flag is saved under "isGroup_".
                                if (isGroup) {
                                    try {
                                        userId = String.valueOf(response.json.getJSONArray("response").getJSONObject(0).getInt("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    saveGroupFlag(true, userId);

                                } else {
                                    // For a user the id comes from the SDK's parsed model, taken
                                    // as a list of full user objects.
                                    userId = String.valueOf(((VKApiUserFull) ((VKList) response.parsedModel).get(0)).getId());


                                }


                                // The token is stored with expiry 0 and creation time 0, keyed by
                                // the extracted id, under the key the SDK reads its tokens from.
                                saveToken(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", accessToken, 0, userId, 0);

                                if (isGroup) {

                                    // For a community, long-poll events are switched on for new
                                    // messages and new wall replies; on failure a toast asks the
                                    // user to grant community management rights, but the sign-in
                                    // still continues.
                                    new VKRequest("groups.setLongPollSettings", VKParameters.from("group_id", userId, "message_new", "1", "wall_reply_new", "1", "access_token", accessToken, "v", getString(R.string.API_VK_ver))).executeWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onError(VKError error) {
                                            super.onError(error);
                                            Toast.makeText(MainActivity.this, "Предоставьте права на управление сообществом", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                progressBar.setVisibility(View.GONE);
                                // As in onActivityResult, the consent listener opens the next
                                // screen.
                                ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
                                consentInformation.requestConsentInfoUpdate(publisherIds, consentListener);

                            }

                            @Override
                            public void onError(VKError error) {
                                // A failed request hides the spinner and shows the error text,
                                // leaving the token dialog closed and the user on this screen.
                                super.onError(error);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                            }
                        });


                    }
                });
                builder.setNegativeButton(MainActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                // getButton returns null until the dialog is shown, so the positive button is
                // disabled after show and then enabled only while the field holds text.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(s)) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        });
    }

    /**
     * Every value is stored as a string: expiresIn 0 and createdMs 0 become "0" and "0".
     */
    protected Map<String, String> buildTokenMap(final String token, int expiresIn, String userId,
                                                long createdMs) {
        Map<String, String> tokenData = new HashMap<String, String>();
        tokenData.put("access_token", token);
        tokenData.put("expires_in", "" + expiresIn);
        tokenData.put("user_id", userId);
        tokenData.put("created", "" + createdMs);
        return tokenData;
    }

    /**
     * Forwards to onActivityResult, so the VK SDK handles the result first.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        MainActivity.this.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stored per id, so user 123 gets the key "isGroup_123" in the "Preferences" file.
     */
    private void saveGroupFlag(boolean isGroup, String userId) {
        SharedPreferences isGroupPrefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        isGroupPrefs.edit().putBoolean("isGroup_" + userId, isGroup).commit();
    }

    /**
     * Does nothing when context is null. The existing token map under tokenKey is read, the entry
     * for userId is added or replaced, and the whole map is written back as one JSON string. The
     * clear is committed before the put, so every other key in the default preferences file is
     * erased while the new entry survives.
     */
    public void saveToken(Context context, String tokenKey, String token, int expiresInSec,
                          String userId, long createdMs) {
        if (context == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Map<String, String> tokens = VKAccessToken.tokensFromSharedPreferences(context, tokenKey);
        tokens.put(userId, buildTokenJson(token, expiresInSec, userId, createdMs));

        String tokensJson = new JSONObject(tokens).toString();
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.clear().commit();
        preferencesEditor.putString(tokenKey, tokensJson);
        preferencesEditor.apply();
    }

    /**
     * Joins the map from buildTokenMap into a single string with VKStringJoiner.joinParams; that
     * string becomes one value in the map saveToken writes.
     */
    protected String buildTokenJson(String token, int expiresIn, String userId, long createdMs) {
        return VKStringJoiner.joinParams(buildTokenMap(token, expiresIn, userId, createdMs));
    }
}
