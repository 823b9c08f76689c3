/*
 * The start, as the host does it: Robolectric creates MainActivity, and the URL that it loaded is
 * handed, as the WebView would, to its own WebViewClient. Prints that URL, the response's MIME type
 * and status, and the page. Run with: mvn -q test -Dtest=Launch
 */
package ee.mellario.gleam;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void launch() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String url = shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl();
    WebResourceResponse page = MainActivityTest.fetch(activity, url, true);
    System.out.println(url);
    System.out.println(page.getMimeType() + " " + page.getStatusCode());
    System.out.println(MainActivityTest.body(page));
  }
}
