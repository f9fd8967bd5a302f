package ru.albeno.mtrade;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The AI chat: its web pages in a WebView kept to the chat by EviAiWebClient. */
public class EviAiActivity extends Activity {
    static final String START = "https://chat-service.example/ai/";

    @Override protected void onCreate(Bundle saved) {
        MainActivity.theme(this);
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new EviAiWebClient(this));
        setContentView(web);
        web.loadUrl(START);
    }
}
