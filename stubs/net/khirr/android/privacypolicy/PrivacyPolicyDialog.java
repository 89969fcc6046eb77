// Stand-in for the privacy-policy dialog library: a plain dialog with the texts it is given,
// links to the terms of use and the privacy policy, and accept and cancel buttons.
package net.khirr.android.privacypolicy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class PrivacyPolicyDialog {

    /** The user's answer. */
    public interface OnClickListener {
        void onAccept(boolean isAccepted);

        void onCancel();
    }

    private final Context context;
    private final String termsUrl;
    private final String policyUrl;
    private String intro = "";
    private String explanation = "";
    private String termsLabel = "";
    private String cancelText = "";
    private final StringBuilder lines = new StringBuilder();
    private OnClickListener callback;

    public PrivacyPolicyDialog(Context context, String termsUrl, String policyUrl) {
        this.context = context;
        this.termsUrl = termsUrl;
        this.policyUrl = policyUrl;
    }

    /** The first sentence, shown in full above the explanation. */
    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setTermsLabel(String termsLabel) {
        this.termsLabel = termsLabel;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /** Adds one line of the policy's description. */
    public void addPolicyLine(String line) {
        lines.append("• ").append(line).append("<br>");
    }

    public void setOnClickListener(OnClickListener callback) {
        this.callback = callback;
    }

    /** Shows the dialog. */
    public void show() {
        // This stub always builds and shows the dialog and always passes true to onAccept, whereas
        // the library remembers an earlier acceptance and then calls onAccept(false) without
        // showing anything.
        TextView text = new TextView(context);
        text.setPadding(48, 24, 48, 0);
        text.setText(Html.fromHtml(intro + "<br><br>" + explanation + "<br><br>" + lines + "<br><a href=\"" + termsUrl + "\">"
                + termsLabel + "</a><br><a href=\"" + policyUrl + "\">Политика конфиденциальности</a>"));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(context)
                .setView(text)
                .setCancelable(false)
                .setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAccept(true);
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }
}
