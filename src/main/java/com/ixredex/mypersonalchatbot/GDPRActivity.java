/*
 * Shows the consent layout and stores the answer through the consent SDK: agree means personalised
 * ads, disagree means non-personalised. It then replaces itself with the result screen.
 */
package com.ixredex.mypersonalchatbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Форма согласия на персонализированную рекламу для пользователей из ЕЭЗ. Выбор сохраняется, затем
 * открывается {@link GDPRResultActivity}.
 */
public class GDPRActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        findViewById(R.id.gdpr_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice(true);
            }
        });
        findViewById(R.id.gdpr_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice(false);
            }
        });
    }

    private void saveChoice(boolean agreed) {
        ConsentInformation.getInstance(this).setConsentStatus(
                agreed ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
        // The result screen is told that the choice was saved, whichever it was.
        startActivity(GDPRResultActivity.createIntent(this, true));
        // finish removes this screen from the back stack, so pressing Back on the result screen
        // does not return to the form.
        finish();
    }
}
