/*
 * Shows a web page in a WebView with JavaScript enabled. It loads the English-language site when
 * the default locale's language is en, and the other site otherwise. It reuses the privacy layout
 * and serves as its own back-button listener, so the title bar's back button returns to the
 * previous screen.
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

public class Official_website extends BaseActivity implements View.OnClickListener {

    public WebView webView;
    public ActivityTitle titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        titleBar = findViewById(R.id.play_activity_Title);
        titleBar.setTitle(R.string.official_website);
        titleBar.setOnclickBack(this);
        webView = findViewById(R.id.privacy_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("en"))
            webView.loadUrl("https://www.castvendor.example/");
        else
            webView.loadUrl("https://www.castvendor-cn.example/");
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }
}
