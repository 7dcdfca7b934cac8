/*
 * Shows a web page in a WebView, with both the page address and the bar title taken from intent
 * extras.
 */
package com.welraria.papercloud.view.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welraria.papercloud.R;

/**
 * Shows the page of the extra "url" under the title of the extra "title".
 */
public class WebActivity extends AActivityBase {

    private TextView tv_bar_title;
    private WebView wv_web;

    public WebActivity() {
        // The base title is empty because onCreate sets the bar title from the "title" extra.
        super("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
        tv_bar_title.setText(getIntent().getStringExtra("title"));
        wv_web.loadUrl(getIntent().getStringExtra("url"));
    }

    private void initView() {
        tv_bar_title = findViewById(R.id.tv_bar_title);
        wv_web = findViewById(R.id.wv_web);
        // Links open inside this screen.
        wv_web.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down, so its resources go with the
        // screen.
        wv_web.destroy();
        super.onDestroy();
    }
}
