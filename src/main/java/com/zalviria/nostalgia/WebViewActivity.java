package com.zalviria.nostalgia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalviria.nostalgia.browser.NostalgiaActivity;

/**
 * Shows the help page that ships with the app.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/help.html");
    }

    /** The shelf closed itself when help opened, so back opens it again, as the other screens do. */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, NostalgiaActivity.class));
        finish();
    }
}
