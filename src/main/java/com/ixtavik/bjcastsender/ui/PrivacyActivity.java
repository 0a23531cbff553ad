/*
 * Shows the privacy policy in a WebView with JavaScript enabled. It loads the English page when
 * the default locale's language is "en" and the other page for any other language, and the title
 * bar's back button leaves the screen.
 */
package com.ixtavik.bjcastsender.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;

import java.util.Locale;

import com.ixtavik.bjcastsender.base.BaseActivity;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener{

    public ActivityTitle activityTitle;

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        //该页面的公用标题栏
        activityTitle = findViewById(R.id.play_activity_Title);
        activityTitle.setTitle(R.string.privacy);
        activityTitle.setOnclickBack(this);

        webView = findViewById(R.id.privacy_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Only the language code is compared, so every English region gets the English page.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
            webView.loadUrl("https://www.sender-en.example/privacy");
        } else {
            webView.loadUrl("https://www.sender-cn.example/privacy");
        }
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

}
