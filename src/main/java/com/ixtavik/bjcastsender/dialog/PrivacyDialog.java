/*
 * Consent dialog that switches between three panes in one layout: a start pane with agree and
 * disagree buttons, a WebView showing the privacy policy, and a scrollable user-agreement text.
 * Tapping the privacy or agreement text hides the start pane and its buttons, then shows the
 * chosen pane along with an already-read button. That button brings the start pane back. Agree and
 * disagree only call the listeners the caller has set, and nothing here dismisses the dialog.
 */
package com.ixtavik.bjcastsender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavik.bjcastsender.R;

import java.util.Locale;

public class PrivacyDialog extends Dialog {

    private LinearLayout user_agree,privacy_web_0,privacy_web_view,privacy_btn;
    private Context context;

    private PrivacyDialog dialog;
    private WebView webView;
    private TextView user_agreement , bijie_user_agree , privacy_text ;
    private Button agree , disagree ,already_read ;

    public PrivacyDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_user);
        dialog = this;
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_choose_dialog_bg);
        // The back key and outside touches cannot close it, so closing is left to the code behind
        // the agree and disagree listeners.
        setCancelable(false);
        privacy_web_0 = findViewById(R.id.privacy_web_0);
        privacy_text = findViewById(R.id.privacy_web_2);
        user_agree = findViewById(R.id.user_agree);
        user_agreement = findViewById(R.id.user_agreement);
        bijie_user_agree = findViewById(R.id.bijie_user_agree);
        agree = findViewById(R.id.dialog_agree);
        disagree = findViewById(R.id.dialog_disagree);
        already_read = findViewById(R.id.already_read);
        webView=findViewById(R.id.web_view_1);
        privacy_btn=findViewById(R.id.privacy_btn);
        privacy_web_view=findViewById(R.id.privacy_web_view);
        // Lets the agreement TextView scroll by itself, without a ScrollView around it.
        bijie_user_agree.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Must run after the findViewById calls, because it sets listeners on those views.
        initEvent();
    }

    public interface onDisagreeOnclickListener {
        void onDisagreeClick();
    }

    private onDisagreeOnclickListener DisagreeOnclickListener;

    public void setDisagreeOnclickListener(onDisagreeOnclickListener listener) {
        DisagreeOnclickListener = listener;
    }

    public interface onAgreeOnclickListener {
        void onAgreeClick();
    }

    private onAgreeOnclickListener AgreeOnclickListener;

    public void setAgreeOnclickListener(onAgreeOnclickListener listener) {
        AgreeOnclickListener = listener;
    }

    private void initEvent() {

        privacy_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacy_web_0.setVisibility(View.GONE);
                privacy_btn.setVisibility(View.GONE);
                privacy_web_view.setVisibility(View.VISIBLE);
                already_read.setVisibility(View.VISIBLE);
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webView.setWebViewClient(new WebViewClient());
                // Only an English default locale loads the first page; every other language loads
                // the second.
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                    webView.loadUrl("https://www.castvendor.example/privacy/");
                } else {
                    webView.loadUrl("https://www.castvendor-cn.example/privacy/");
                }
            }
        });
        user_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacy_web_0.setVisibility(View.GONE);
                privacy_btn.setVisibility(View.GONE);
                // Leaves privacy_web_view untouched, so only the agreement pane shows next to the
                // already-read button.
                user_agree.setVisibility(View.VISIBLE);
                already_read.setVisibility(View.VISIBLE);
            }
        });

        already_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both content panes whichever link opened them, so one handler serves both.
                privacy_web_view.setVisibility(View.GONE);
                already_read.setVisibility(View.GONE);
                user_agree.setVisibility(View.GONE);
                privacy_web_0.setVisibility(View.VISIBLE);
                privacy_btn.setVisibility(View.VISIBLE);
            }
        });

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing, not even the colour change; with one
                // set, the text turns black before the callback runs.
                if (AgreeOnclickListener != null) {
                    agree.setTextColor(Color.BLACK);
                    AgreeOnclickListener.onAgreeClick();
                }
            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until setDisagreeOnclickListener has been called.
                if (DisagreeOnclickListener != null) {
                    DisagreeOnclickListener.onDisagreeClick();
                }
            }
        });
    }

}
