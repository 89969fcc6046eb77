package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen with two paths: the launcher started from the log-in button, and a manually
 * entered key. Both paths open AppActivity on success.
 */
public class AuthActivity extends AppCompatActivity{

    /**
     * Tracks whether the current key attempt went through the community retry. It decides how the
     * id is read, whether the group flag is saved and whether long poll settings are requested.
     */
    boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        Button logIn = findViewById(R.id.log_in);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onActivityResult.
                new AuthLauncher().launch(AuthActivity.this, new Bundle(), VKSdk.SIGN_IN, null);
            }
        });

        Button log_in_with_key  = findViewById(R.id.log_in_with_key);
        log_in_with_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(AuthActivity.this);
                builder.setMessage(getString(R.string.message_enter_key));

                // Set up the input
                final EditText input = new EditText(AuthActivity.this);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(getString(R.string.button_log_in), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String token = input.getText().toString();

                        // Reset before every attempt so a previous community login does not carry
                        // over to this one.
                        isGroup = false;

                        VKApi.users().get(VKParameters.from("access_token", token, "v", getString(R.string.vkDisplayVersion)))
                        .executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);

                                try {
                                    // An empty "response" array means the key matched no user.
                                    // With the Plus purchase the same callback is reused for the
                                    // second request. Because isGroup is now true, its result is
                                    // read as a community.
                                    if (response.json.getJSONArray("response").length() == 0){
                                        if (AppSettings.hasPlusPurchase(AuthActivity.this) && !isGroup){
                                            isGroup = true;
                                            // Пустой ответ на запрос пользователя: повторяем запрос как для сообщества
                                            VKApi.groups().getById(VKParameters.from("access_token", token, "v",
                                                    getString(R.string.vkDisplayVersion))).executeWithListener(this);
                                            return;
                                        } else {
                                            // Without the Plus purchase, or when the community
                                            // request is empty too, the attempt ends with an error
                                            // toast and no navigation.
                                            Toast.makeText(AuthActivity.this,
                                                    getString(R.string.notify_auth_error),
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                } catch (JSONException exc){
                                    exc.printStackTrace();
                                    Toast.makeText(AuthActivity.this, exc.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                String userId;
                                if (isGroup){
                                    try {
                                        // The community id comes from "id" of the first array
                                        // entry. If parsing fails, the id becomes an empty string,
                                        // so the flag is stored under "isGroup_".
                                        userId = String.valueOf(response.json.getJSONArray("response").getJSONObject(0).getInt("id"));
                                    } catch (JSONException exc){
                                        exc.printStackTrace();
                                        userId = "";
                                    }
                                    saveGroupFlag(true, userId);
                                } else {
                                    // For a user, the first entry of the parsed list is taken as
                                    // the signed-in account.
                                    VKApiUserFull userFull = ((VKList<VKApiUserFull>) response.parsedModel).get(0);
                                    userId = String.valueOf(userFull.getId());
                                }
                                // The token is stored with expiresIn 0 and created 0, keyed by the
                                // resolved id.
                                saveToken(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", token, 0, userId, 0);
                                if (isGroup) {
                                    // Asks for message_new and wall_reply_new events on the
                                    // community. A failure only shows a toast, and AppActivity is
                                    // started below without waiting for this call.
                                    new VKRequest("groups.setLongPollSettings", VKParameters.from("group_id", userId,
                                            "message_new", "1", "wall_reply_new", "1",
                                            "access_token", token,
                                            "v", getString(R.string.vkDisplayVersion)))
                                            .executeWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onError(VKError error) {
                                            super.onError(error);
                                            Toast.makeText(AuthActivity.this,
                                                    "Предоставьте права на управление сообществом",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                Intent intent = new Intent(AuthActivity.this, AppActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(VKError error) {
                                super.onError(error);
                                Toast.makeText(AuthActivity.this, error.toString(), Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                // The positive button is available only after show(). It starts disabled so an
                // empty key cannot be submitted.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Any non-empty text enables login, including whitespace only.
                        if (!TextUtils.isEmpty(s)) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
            }
        });
    }

    /**
     * Lets other classes push a result into the protected handler below.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handler runs only when this check returns false.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) { // проверка авторизации пользователя
                // Only a non-null result opens AppActivity. The error branch shows nothing.
                if (res != null) {
                    Intent intent = new Intent(AuthActivity.this, AppActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveGroupFlag(boolean isGroup, String userId) {
        SharedPreferences sharedPref = getSharedPreferences("Preferences", MODE_PRIVATE);
        // Written with commit(), so the flag is on disk before the token is saved.
        sharedPref.edit().putBoolean("isGroup_" + userId, isGroup).commit();
    }

    // Сохранение токена в хранилище токенов VK SDK

    public void saveToken(Context context, String keyPrefix, String accessToken, int expiresIn,
                          String userId, long created) {
        // Without a context nothing is written.
        if (context == null)
            return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> oldTokens = VKAccessToken.tokensFromSharedPreferences(context, keyPrefix);
        // One entry per user id; saving again for the same id replaces the older token.
        oldTokens.put(userId, serializeToken(accessToken, expiresIn, userId, created));

        JSONObject json = new JSONObject(oldTokens);
        String newTokens = json.toString();
        SharedPreferences.Editor editor = preferences.edit();
        // The whole default preference file is emptied first, so afterwards it holds only the
        // token map under keyPrefix.
        editor.clear().commit();
        editor.putString(keyPrefix, newTokens);
        editor.apply();
    }

    protected String serializeToken(String accessToken, int expiresIn, String userId, long created) {
        return VKStringJoiner.joinParams(buildTokenParams(accessToken, expiresIn, userId, created));
    }

    /**
     * Numbers are stored as decimal strings, e.g. expiresIn 0 becomes "0".
     */
    protected Map<String, String> buildTokenParams(String accessToken, int expiresIn, String userId, long created) {
        Map<String, String> map = new HashMap<>();
        map.put("access_token", accessToken);
        map.put("expires_in", expiresIn + "");
        map.put("user_id", userId);
        map.put("created", created + "");
        return map;
    }
}
