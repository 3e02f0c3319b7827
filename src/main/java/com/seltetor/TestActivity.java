package com.seltetor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class TestActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_custom_page);
        WebView webView = (WebView)findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        String data = "<html><head></head><body>" +
                "<a href=\"metropolitan://to?link=/home\" target=\"_blank\">link to app</a>" +
                "</body>" +
                "</html>";
        webView.loadData(data, "text/html", "utf-8");
    }
}
