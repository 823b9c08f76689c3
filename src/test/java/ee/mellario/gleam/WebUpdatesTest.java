/*
 * Runs the update path end to end against UpdateServer on the loopback interface. serve zips the
 * app's web folder, signs a release with the given version and minimum native version, and points
 * the gleam.updates system property at it. Each launch then fetches on a thread named
 * gleam-update, and the tests wait for that thread to finish before checking anything. The tests
 * check the downloaded folder, the "ready" preference, and how a trial release is kept or dropped
 * across launches. stop clears the property and stops the server, so later tests start from
 * scratch.
 */
package ee.mellario.gleam;

import static ee.mellario.gleam.MainActivityTest.APP;
import static ee.mellario.gleam.MainActivityTest.body;
import static ee.mellario.gleam.MainActivityTest.bridge;
import static ee.mellario.gleam.MainActivityTest.fetch;
import static ee.mellario.gleam.MainActivityTest.webView;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebUpdatesTest {
  /**
   * The path is relative to the working directory, so the tests must run from the project folder.
   */
  private static final File WEB = new File("src/main/assets/web");
  private HttpServer server;

  private void serve(int version, int minimumNative) throws Exception {
    // Port 0 lets the system pick a free port, and the real port is read back from the server
    // address.
    server = UpdateServer.start(0, version, minimumNative, WEB);
    System.setProperty("gleam.updates", "http://127.0.0.1:" + server.getAddress().getPort() + UpdateServer.BASE);
  }

  @After public void stop() {
    System.clearProperty("gleam.updates");
    // server is still null if serve was never called or failed before start returned.
    if (server != null) server.stop(0);
  }

  /** Launches the activity with no fetch of an earlier launch still running, and waits for its own. */
  private static MainActivity launch() throws InterruptedException {
    awaitFetch();
    MainActivity activity = MainActivityTest.launch();
    // The second wait covers the fetch that this launch itself started.
    awaitFetch();
    return activity;
  }

  private static void awaitFetch() throws InterruptedException {
    // Fetch threads are found by name. Each join gives up after 30 seconds, so a fetch that is
    // still stuck is not awaited further.
    for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("gleam-update")) thread.join(30_000);
  }

  @Test public void fetchesAVerifiedReleaseAndMarksItReady() throws Exception {
    serve(24, 7);
    MainActivity activity = launch();
    File release = new WebUpdates(activity).folder(24);
    // Release 24's folder holds the served content byte for byte.
    assertArrayEquals(Files.readAllBytes(new File(WEB, "booking/index.html").toPath()), Files.readAllBytes(new File(release, "booking/index.html").toPath()));
    // The "ready" preference, read with a default of 0, records the downloaded version.
    assertEquals(24, activity.getSharedPreferences("web-updates", 0).getInt("ready", 0));
  }

  @Test public void leavesNothingForAReleaseThatNeedsANewerNativeVersion() throws Exception {
    // A required native version of 8 is refused, while 7 is accepted elsewhere, so the update
    // folder is never even created.
    serve(24, 8);
    MainActivity activity = launch();
    assertFalse(new File(activity.getFilesDir(), "web-updates").exists());
    assertEquals(WebUpdates.BUNDLED_VERSION, bridge(launch()).getWebVersion());
  }

  @Test public void keepsATrialReleaseThatReportsReady() throws Exception {
    serve(24, 7);
    launch();
    // The first launch downloaded version 24, and this second launch runs it on trial.
    MainActivity trial = launch();
    assertEquals(24, bridge(trial).getWebVersion());
    // Overwriting the page in the release folder proves the route is served from that folder.
    Files.write(new File(new WebUpdates(trial).folder(24), "booking/index.html").toPath(), "release 24".getBytes(UTF_8));
    assertEquals("release 24", body(fetch(trial, APP + "booking/", true)));
    // The page reporting ready makes the trial version stable.
    bridge(trial).ready();
    assertEquals(24, new WebUpdates(trial).stableVersion());
    assertEquals(24, bridge(launch()).getWebVersion());
  }

  @Test public void rejectsATrialReleaseThatNeverReportsReady() throws Exception {
    serve(24, 7);
    launch();
    MainActivity trial = launch();
    // Leaving the app page means ready is never reported. Advancing the main looper by 15 seconds
    // lets the trial run out.
    webView(trial).loadUrl("about:blank");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(WebUpdates.BUNDLED_VERSION, bridge(trial).getWebVersion());
    assertEquals(APP, shadowOf(webView(trial)).getLastLoadedUrl());
    // A later launch also stays on the bundled version, even though the server still offers
    // version 24.
    assertEquals(WebUpdates.BUNDLED_VERSION, bridge(launch()).getWebVersion());
  }
}
