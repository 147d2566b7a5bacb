package net.valbenor.sounds.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import net.valbenor.sounds.R;

/**
 * The messenger's web client (WhatsApp Web) in a WebView. The page needs JavaScript and DOM
 * storage, and serves its client only to a desktop browser, so a desktop user agent is sent.
 */
public class WWebActivity extends AppCompatActivity {
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wweb);
        WebView webView = findViewById(R.id.wweb_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.wweb_url));
    }
}
