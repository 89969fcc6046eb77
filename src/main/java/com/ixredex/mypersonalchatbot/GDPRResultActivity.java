package com.ixredex.mypersonalchatbot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Экран результата заполнения формы "защита личной информации".
 * <p>
 * Бизнес-требования:
 * <ul>
 *   <li>при нажатии на кнопку {@code action button} — осуществляется переход на {@link AppActivity}.</li>
 * </ul>
 */
public class GDPRResultActivity extends Activity {

    // --- Constants ---

    private static final String RESULT_GDPR = "result_gdpr";

    // --- Fields ---

    private boolean result;

    // --- Views ---

    private TextView resultText;
    private LinearLayout actionButton;
    private TextView linkText;


    // --- Activity Lifecycle ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_result);

        // A missing extra counts as failure, so the error text is shown.
        result = getIntent().getBooleanExtra(RESULT_GDPR, false);

        bindViews();
        setupUi();
    }


    // --- Public Methods ---

    public static Intent createIntent(Context context, boolean res) {
        Intent intent = new Intent(context, GDPRResultActivity.class);
        intent.putExtra(RESULT_GDPR, res);
        return intent;
    }


    // --- Private Methods ---

    private void bindViews() {
        resultText = findViewById(R.id.result);
        actionButton = findViewById(R.id.action_button);
        linkText = findViewById(R.id.link);
    }

    private void setupUi() {
        // Lets any link spans in the result string respond to taps.
        resultText.setMovementMethod(LinkMovementMethod.getInstance());

        if (result) {
            resultText.setText(getString(R.string.gdpr_success));
        } else {
            resultText.setText(getString(R.string.gdpr_error));
        }

        // The whole uppercased link text is underlined. Exclusive bounds keep the span from
        // growing if text is inserted at either end.
        String linkStr = getString(R.string.gdpr_link).toUpperCase();
        SpannableString spanString = new SpannableString(linkStr);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setText(spanString);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form result is passed on to AppActivity. finish() keeps back navigation from
                // returning to this screen.
                Intent intent = AppActivity.createIntent(GDPRResultActivity.this, result);
                startActivity(intent);
                finish();
            }
        });
    }
}
