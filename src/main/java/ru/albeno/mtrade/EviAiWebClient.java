/*
 * Decides which URLs the chat WebView loads itself: only https pages on the chat host under /ai/.
 * Other http and https links go to an external activity. Any load error replaces the page with an
 * inline message that links back to the chat.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps only the AI chat pages in the app while handing other http(s) links to Android. */
public final class EviAiWebClient extends WebViewClient {

  private Activity activity;

  public EviAiWebClient(Activity owner) { activity = owner; }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // Stops the failed load before the offline page replaces it.
    view.stopLoading();
    // The offline page uses the chat base URL, so tapping its retry link passes the check below
    // and loads inside the WebView.
    view.loadDataWithBaseURL("https://chat-service.example/ai/",
        "<html><meta name='viewport' content='width=device-width,initial-scale=1'>"
        + "<body style='background:#0e1420;color:#d4deee;font:16px sans-serif;padding:32px'>"
        + "<h2>Чат недоступен</h2><p>Проверьте соединение и работу сервиса.</p>"
        + "<a href='https://chat-service.example/ai/' style='color:#83dfda'>Повторить подключение</a></body></html>",
        "text/html", "UTF-8", null);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
    Uri uri = Uri.parse(rawUrl);
    String scheme = uri.getScheme();
    // Returning false lets the WebView load the URL itself. A path of exactly "/ai", with no
    // trailing slash, fails this check.
    if ("https".equals(scheme) && "chat-service.example".equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/ai/")) {
      return false;
    }
    if ("https".equals(scheme) || "http".equals(scheme)) {
      // If no app can open the link, the tap does nothing.
      try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
    }
    // Returning true stops the WebView from loading the URL, including non-http schemes such as
    // mailto, which open nowhere.
    return true;
  }
}
