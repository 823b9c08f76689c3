/*
 * Drives MainActivity under Robolectric by reaching its WebView and calling that view's
 * WebViewClient and JavaScript bridge directly. launch builds a fresh activity, and webView finds
 * the view in the content hierarchy. request and fetch hand the client requests the same way the
 * WebView would. The tests cover the start URL, which routes are served and which are refused, how
 * links are routed, back handling through evaluated JavaScript, and the "GleamNative" bridge for
 * export, copying and versions. Launch and WebUpdatesTest reuse these package-visible helpers.
 */
package ee.mellario.gleam;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every served page and asset URL in these tests is built by appending a path to this https
   * prefix.
   */
  static final String APP = "https://appassets.androidplatform.net/demod/gleam/";

  /**
   * setup() moves the activity through create, start and resume, so its start URL has already been
   * loaded when this returns.
   */
  static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  static WebView webView(Activity activity) {
    // Assumes the WebView is the first child of the first child of the content frame. Any other
    // layout makes every test fail with a ClassCastException.
    return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  static MainActivity.ExportBridge bridge(Activity activity) {
    // Fetches the object the activity registered under the name "GleamNative".
    return (MainActivity.ExportBridge) shadowOf(webView(activity)).getJavascriptInterface("GleamNative");
  }

  /** A request as the WebView hands it to the activity's WebViewClient. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary between requests. Every request is a plain GET
    // with no headers, no redirect and no gesture.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static WebResourceResponse fetch(Activity activity, String url, boolean mainFrame) {
    WebView view = webView(activity);
    // Calls the client directly with no network involved. A null result means the client leaves
    // the load to the WebView.
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, mainFrame));
  }

  static String body(WebResourceResponse response) throws IOException {
    // Reads the whole response stream and decodes it as UTF-8.
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  @Test public void firstLaunchAddsTheLanguageAndLaterLaunchesDoNot() {
    // The first launch appends the test locale's default language. The second launch, in the same
    // test and so with the same app state, loads the bare URL, so the first-launch mark survives
    // between activities.
    assertEquals(APP + "?lang=en", shadowOf(webView(launch())).getLastLoadedUrl());
    assertEquals(APP, shadowOf(webView(launch())).getLastLoadedUrl());
  }

  /**
   * The qualifier switches the device locale to Estonian, so the lang parameter follows the
   * locale.
   */
  @Config(qualifiers = "et")
  @Test public void firstLaunchUnderEstonianAsksForEstonian() {
    assertEquals(APP + "?lang=et", shadowOf(webView(launch())).getLastLoadedUrl());
  }

  @Test public void servesBundledRoutesAndRefusesEverythingElse() throws IOException {
    MainActivity activity = launch();
    // A route with a query string is still served as the route's HTML page, with a
    // Content-Security-Policy header.
    WebResourceResponse page = fetch(activity, APP + "booking/?lang=en", true);
    assertEquals("text/html", page.getMimeType());
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
    assertTrue(body(page).contains("<h1>Booking</h1>"));
    // The bare root serves the index page, which links to routes by relative paths.
    assertTrue(body(fetch(activity, APP, true)).contains("href=\"booking/\""));
    // Sub-resources get their MIME type from the file extension.
    assertEquals("text/css", fetch(activity, APP + "app.css", false).getMimeType());
    // Each URL is refused: a missing file, another host, plain http, a path containing "..",
    // another app path on the same host, and an outside API address.
    for (String url : new String[] {APP + "missing.html", "https://other.example/demod/gleam/", "http://appassets.androidplatform.net/demod/gleam/", APP + "booking/../index.html", "https://appassets.androidplatform.net/demod/other/", "https://webstudio.example/demod/platvorm/api/public/laige/slots"}) {
      WebResourceResponse refused = fetch(activity, url, true);
      assertEquals(url, 403, refused.getStatusCode());
      assertEquals(url, "", body(refused));
    }
    // The same outside address requested by the page as a sub-resource gets null instead of 403,
    // so the WebView loads it itself.
    assertNull(fetch(activity, "https://webstudio.example/demod/platvorm/api/public/laige/slots", false));
  }

  @Test public void keepsAppLinksInsideAndOpensOthersInTheBrowser() {
    MainActivity activity = launch();
    WebView view = webView(activity);
    WebViewClient client = shadowOf(view).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(view, request(APP + "garage/", true)));
    // Another path on the asset host is not loaded inside. It opens in the browser as the public
    // site's address with the same path.
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://appassets.androidplatform.net/demod/platvorm/", true)));
    Intent site = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    assertEquals("https://webstudio.example/demod/platvorm/", site.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(view, request("http://news.example/story", true)));
    assertEquals("http://news.example/story", shadowOf(activity).getNextStartedActivity().getDataString());
    // An intent: link is consumed, since the client returns true, but it starts no activity.
    assertTrue(client.shouldOverrideUrlLoading(view, request("intent://news.example/story", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // From here on, startActivity fails when nothing handles the intent, as on a device with no
    // browser. The activity then shows a toast instead of crashing.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://news.example/story", true)));
    assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
  }

  @Test public void backClosesADialogThenGoesBackThenFinishes() {
    MainActivity activity = launch();
    ShadowWebView view = shadowOf(webView(activity));
    activity.onBackPressed();
    // Each back press first asks the page through evaluated JavaScript. The answer "true" makes
    // the activity run the close call checked next.
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals("document.querySelector('dialog[open]').close()", view.getLastEvaluatedJavascript());
    view.setCanGoBack(true);
    activity.onBackPressed();
    // "false" with history left means exactly one goBack, and the activity stays open.
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, view.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    view.setCanGoBack(false);
    activity.onBackPressed();
    // "false" with no history left finishes the activity.
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test public void exportsOneFileAtATimeThroughTheSavePicker() {
    MainActivity activity = launch();
    ShadowActivity shadow = shadowOf(activity);
    // The path in the name is refused, and so is the .txt export, so neither starts a picker.
    bridge(activity).exportFile("../plan.csv", "a,b", "text/csv");
    bridge(activity).exportFile("plan.txt", "a,b", "text/plain");
    assertNull(shadow.peekNextStartedActivityForResult());
    // The picker's type follows the .ics extension, not the type argument passed in.
    bridge(activity).exportFile("visits.ics", "BEGIN:VCALENDAR", "text/plain");
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("text/calendar", picker.getType());
    assertEquals("visits.ics", picker.getStringExtra(Intent.EXTRA_TITLE));
    // While a picker is open, a second export is ignored.
    bridge(activity).exportFile("plan.csv", "a,b", "text/csv");
    assertNull(shadow.peekNextStartedActivityForResult());
    // Cancelling the picker frees the slot for the next export.
    shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
    bridge(activity).exportFile("plan.csv", "a,b", "text/csv");
    picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals("text/csv", picker.getType());
    Uri document = Uri.parse("content://documents/plan.csv");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Makes writes to this content URI land in the saved buffer.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
    // An OK result with a document URI writes the pending content and shows the saved toast.
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    assertEquals("a,b", saved.toString());
    assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
  }

  @Test public void copiesOnlyTheSiteOwnLinks() {
    MainActivity activity = launch();
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    // A link on another host never reaches the clipboard.
    bridge(activity).copyLink("https://other.example/demod/gleam/booking/");
    assertFalse(clipboard.hasPrimaryClip());
    bridge(activity).copyLink("https://webstudio.example/demod/gleam/booking/");
    assertEquals("https://webstudio.example/demod/gleam/booking/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void answersTheVersionsToThePage() {
    MainActivity.ExportBridge bridge = bridge(launch());
    assertEquals("1.2.1", bridge.getAppVersion());
    // No downloaded release is in use, so the page gets the bundled web version.
    assertEquals(WebUpdates.BUNDLED_VERSION, bridge.getWebVersion());
  }
}
