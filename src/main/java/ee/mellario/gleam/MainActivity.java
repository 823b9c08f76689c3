/*
 * Hosts the web app in one WebView and serves its pages from either the packaged assets or a
 * downloaded update folder, with the choice made through WebUpdates. onCreate picks the version,
 * locks down the WebView, and intercepts requests. Only the app prefix on HOST and subresource
 * calls to the public API path are allowed; everything else is refused. A trial update must call
 * ready through the GleamNative bridge within 15 seconds, or it is rejected and the stable version
 * is reloaded. The bridge also exports files, passing content via pendingExport to
 * onActivityResult, and copies links.
 */
package ee.mellario.gleam;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

public final class MainActivity extends Activity {
  /**
   * A virtual HTTPS origin whose requests never reach the network; shouldInterceptRequest answers
   * every request to it.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String PREFIX = "/demod/gleam/";
  private static final int SAVE_FILE = 42;
  private WebView webView;
  private WebUpdates updates;
  /**
   * Volatile because the bridge's getWebVersion and the interception callback read it off the UI
   * thread, while the fallback timer replaces it on the UI thread.
   */
  private volatile int webVersion;
  /**
   * Set only when the page calls ready; the 15-second fallback reads it.
   */
  private boolean pageHealthy;
  private String startUrl;
  /**
   * Holds the export bytes between launching the save picker and onActivityResult. While it is
   * non-null, further exports are dropped.
   */
  private byte[] pendingExport;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updates = new WebUpdates(this);
    // Must be set before the first load, because shouldInterceptRequest reads webVersion to choose
    // between assets and an update folder. selectVersion also marks a chosen update as the trial.
    webVersion = updates.selectVersion();
    getWindow().setStatusBarColor(Color.rgb(252, 251, 253));
    getWindow().setNavigationBarColor(Color.rgb(252, 251, 253));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(252, 251, 253));
    // Pads the root by the system bars, keyboard and cutout so the WebView is never drawn under
    // them. API 30 and later use typed insets; older releases use the system-window insets.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return WindowInsets.CONSUMED;
      }
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(252, 251, 253));
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // All content arrives through intercepted HTTPS responses, so file and content URLs stay
    // disabled.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    // Every page the WebView loads sees this object as GleamNative. The interception below is what
    // restricts pages to the app prefix.
    webView.addJavascriptInterface(new ExportBridge(), "GleamNative");
    webView.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // A subresource fetch (not the main frame) over HTTPS on the default port to the public
        // API path goes to the network, because returning null lets WebView load it itself. All
        // other requests must match the local origin or are blocked.
        if (!request.isForMainFrame() && "https".equals(uri.getScheme()) && "webstudio.example".equals(uri.getHost()) && uri.getPort() == -1 && path != null && path.startsWith("/demod/platvorm/api/public/laige/") && !path.contains("..")) return null;
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || path == null || !path.startsWith(PREFIX) || path.contains("..")) return blocked();
        String route = path.substring(PREFIX.length());
        // A directory route maps to its index: the bare prefix becomes "index.html", and the
        // prefix plus "booking/" becomes "booking/index.html". getPath excludes the query, so the
        // lang parameter does not affect routing.
        if (route.isEmpty() || route.endsWith("/")) route += "index.html";
        try {
          // Chosen from the extension; anything unlisted is served as application/octet-stream.
          String contentType = route.endsWith(".html") ? "text/html" : route.endsWith(".js") ? "application/javascript" : route.endsWith(".css") ? "text/css" : route.endsWith(".svg") ? "image/svg+xml" : route.endsWith(".png") ? "image/png" : route.endsWith(".webp") ? "image/webp" : route.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
          File root = updates.folder(webVersion);
          File file = new File(root, route);
          // Only update folders get the canonical-path check. At BUNDLED_VERSION the route is read
          // from the APK assets under "web/" instead.
          if (webVersion > WebUpdates.BUNDLED_VERSION && !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return blocked();
          // WebView reads the stream for the response. A missing file or asset throws IOException,
          // which becomes a 403.
          InputStream input = webVersion > WebUpdates.BUNDLED_VERSION ? new FileInputStream(file) : getAssets().open("web/" + route);
          WebResourceResponse response = new WebResourceResponse(contentType, "UTF-8", input);
          // The policy limits scripts, styles and images to the local origin and network calls to
          // the public API path, so page script cannot contact other hosts.
          response.setResponseHeaders(Collections.singletonMap("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; connect-src https://webstudio.example/demod/platvorm/api/public/laige/; frame-src 'none'; object-src 'none'"));
          return response;
        } catch (IOException ignored) {
          return blocked();
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false lets the WebView itself navigate within the app prefix.
        if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith(PREFIX) && !uri.getPath().contains("..")) return false;
        // Other links on the local host are rewritten to the same path on the remote site. Only
        // http and https links are then sent to an external browser; other schemes are dropped.
        // Returning true keeps the WebView on the current page.
        if (HOST.equals(uri.getHost())) uri = uri.buildUpon().authority("webstudio.example").build();
        if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (ActivityNotFoundException error) { Toast.makeText(MainActivity.this, R.string.no_browser, Toast.LENGTH_LONG).show(); }
        }
        return true;
      }
    });
    root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Only the very first launch adds a lang query taken from the system locale, Estonian or else
    // English, because the flag is written at the end of onCreate.
    boolean returningUser = getPreferences(MODE_PRIVATE).getBoolean("launched", false);
    String language = Locale.getDefault().getLanguage().equals("et") ? "et" : "en";
    startUrl = "https://" + HOST + PREFIX + (returningUser ? "" : "?lang=" + language);
    webView.loadUrl(startUrl);
    // Fall back to the stable content if a trial version never reports ready.
    webView.postDelayed(() -> {
      // Runs on the UI thread after 15 s. It is skipped for bundled content, which has nothing to
      // fall back to, and when the activity is closing. reject clears trial and ready, so
      // selectVersion will not choose that version again.
      if (!pageHealthy && webVersion > WebUpdates.BUNDLED_VERSION && !isFinishing() && !isDestroyed()) {
        updates.reject(webVersion);
        webVersion = updates.stableVersion();
        webView.loadUrl(startUrl);
      }
    }, 15000);
    // A release fetched here is only marked ready; it is shown at a later selectVersion, never in
    // this session.
    updates.checkInBackground();
    getPreferences(MODE_PRIVATE).edit().putBoolean("launched", true).apply();
  }

  private WebResourceResponse blocked() {
    // An empty 403 response used for every refused request and every missing file.
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  public final class ExportBridge {
    /**
     * A fixed string, separate from WebUpdates.NATIVE_VERSION.
     */
    @JavascriptInterface public String getAppVersion() { return "1.2.1"; }
    @JavascriptInterface public int getWebVersion() { return webVersion; }

    /**
     * Bridge calls arrive on a background thread. Posting to the UI thread keeps pageHealthy on
     * the same thread as the fallback check, and healthy promotes an update version to stable.
     */
    @JavascriptInterface public void ready() {
      runOnUiThread(() -> {
        pageHealthy = true;
        updates.healthy(webVersion);
      });
    }

    @JavascriptInterface public void exportFile(String fileName, String content, String mime) {
      // Invalid calls return silently. The name may use only letters, digits, underscore and
      // hyphen and must end in .ics or .csv. Content is limited to 1,000,000 characters. The mime
      // argument is ignored; the type comes from the extension.
      if (fileName == null || content == null || content.length() > 1_000_000 || !fileName.matches("[A-Za-z0-9_-]+\\.(ics|csv)")) return;
      String type = fileName.endsWith(".ics") ? "text/calendar" : "text/csv";
      runOnUiThread(() -> {
        // Only one export at a time; a request made while the picker is still open is dropped.
        if (pendingExport != null) return;
        pendingExport = content.getBytes(StandardCharsets.UTF_8);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, fileName);
        try { startActivityForResult(intent, SAVE_FILE); }
        catch (ActivityNotFoundException error) { pendingExport = null; Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_LONG).show(); }
      });
    }

    @JavascriptInterface public void copyLink(String link) {
      // Only links under the site's own prefix on the remote host, at most 2048 characters long,
      // reach the clipboard.
      if (link == null || !link.startsWith("https://webstudio.example/demod/gleam/") || link.length() > 2048) return;
      runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("GLEAM", link)));
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == SAVE_FILE) {
      // Cleared before writing, so a cancelled or failed save still frees the next export.
      byte[] bytes = pendingExport;
      pendingExport = null;
      if (result == RESULT_OK && data != null && data.getData() != null && bytes != null) {
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
          if (output == null) throw new IOException("No output");
          output.write(bytes);
          Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        } catch (IOException failure) { Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show(); }
      }
    }
  }

  @Override public void onBackPressed() {
    // evaluateJavascript delivers a JSON result, so true arrives as the string "true". Back first
    // closes an open dialog, then goes back in history, and otherwise finishes.
    webView.evaluateJavascript("Boolean(document.querySelector('dialog[open]'))", result -> {
      if ("true".equals(result)) webView.evaluateJavascript("document.querySelector('dialog[open]').close()", null);
      else if (webView.canGoBack()) webView.goBack();
      else finish();
    });
  }

  @Override protected void onDestroy() {
    // The bridge is removed before destroy, so no later page call reaches this finishing activity.
    webView.removeJavascriptInterface("GleamNative");
    webView.destroy();
    super.onDestroy();
  }
}
