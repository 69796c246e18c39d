package com.evnonex.driversed;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Activity that displays detailed information from an HTML file
public class FAQActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        String version = AboutActivity.getAppVersion( getPackageManager(), getPackageName() );
        setTitle( getResources().getString(R.string.app_name) + " v" + version + " - " + getString(R.string.title_activity_faq) );

        // Load the FAQ HTML file into the web view
        WebView webView = (WebView) findViewById(R.id.faq_web_view);
        webView.loadUrl("file:///android_asset/faq/faq.html");
    }
}
