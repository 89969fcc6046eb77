// Stand-in for the VK Android SDK's sign-in screen: a plain screen that signs in a user of VKWorld.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One button per active user of the VK world: it returns RESULT_OK with a new token of that user
 * (extras access_token, user_id, expires_in) for VKSdk.onActivityResult to take; "Отмена" returns
 * RESULT_CANCELED.
 */
public class VKSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Вход ВКонтакте");
        layout.addView(title);
        List<VKWorld.User> users = new ArrayList<>();
        synchronized (VKWorld.class) {
            for (VKWorld.User user : VKWorld.users.values()) if (user.deactivated == null) users.add(user);
        }
        for (final VKWorld.User user : users) {
            Button button = new Button(this);
            button.setText(user.first + " " + user.last);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent().putExtra("access_token", VKWorld.issueToken(user.id))
                            .putExtra("user_id", String.valueOf(user.id)).putExtra("expires_in", "0"));
                    finish();
                }
            });
            layout.addView(button);
        }
        Button cancel = new Button(this);
        cancel.setText("Отмена");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
