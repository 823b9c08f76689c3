/*
 * Decides which web content version to show and fetches newer ones. Versions above BUNDLED_VERSION
 * live in release-N folders under the app's files directory. Preferences hold "stable", "ready"
 * (downloaded but untried), "trial" (being tried this launch) and "rejected". checkInBackground
 * downloads, verifies and unpacks a release, then records it as ready. selectVersion turns ready
 * into trial at launch. healthy promotes the trial to stable, while reject, or a launch that finds
 * trial still set, marks it rejected. Methods that touch these keys are synchronized on the
 * instance.
 */
package ee.mellario.gleam;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class WebUpdates {
  public static final int NATIVE_VERSION = 7;
  public static final int BUNDLED_VERSION = 23;
  private static final String SERVER = "https://webstudio.example/demod/gleam/updates/";
  /**
   * Static, so at most one fetch runs per process whatever the number of instances; it is cleared
   * in the finally block.
   */
  private static final AtomicBoolean FETCHING = new AtomicBoolean(false);
  private final Context context;
  private final SharedPreferences preferences;
  private final File root;

  public WebUpdates(Context context) {
    this.context = context.getApplicationContext();
    preferences = this.context.getSharedPreferences("web-updates", Context.MODE_PRIVATE);
    root = new File(this.context.getFilesDir(), "web-updates");
  }

  public synchronized int selectVersion() {
    int trial = preferences.getInt("trial", 0);
    // A trial still set means the last launch never reported ready, so that version is rejected
    // and ready is cleared. commit writes synchronously before the choice below.
    if (trial > 0) preferences.edit().putInt("rejected", trial).remove("trial").remove("ready").commit();
    int stable = stableVersion();
    int ready = preferences.getInt("ready", 0);
    // Example: stable 24, ready 25, rejected 0 and release-25 present, so 25 is stored as trial
    // and returned. The next launch keeps it only if healthy ran in between.
    if (ready > stable && ready != preferences.getInt("rejected", 0) && folder(ready).isDirectory()) {
      preferences.edit().putInt("trial", ready).commit();
      return ready;
    }
    return stable;
  }

  public synchronized int stableVersion() {
    int stable = preferences.getInt("stable", BUNDLED_VERSION);
    // A stored stable version whose folder is gone falls back to the bundled one.
    return stable > BUNDLED_VERSION && folder(stable).isDirectory() ? stable : BUNDLED_VERSION;
  }

  public File folder(int version) { return new File(root, "release-" + version); }

  public synchronized void healthy(int version) {
    // The bundled version is never stored as stable.
    if (version > BUNDLED_VERSION) preferences.edit().putInt("stable", version).remove("trial").commit();
  }

  public synchronized void reject(int version) {
    // Only the most recently rejected version is remembered.
    preferences.edit().putInt("rejected", version).remove("trial").remove("ready").commit();
  }

  public void checkInBackground() {
    if (!FETCHING.compareAndSet(false, true)) return;
    new Thread(() -> {
      File staging = null;
      try {
        JSONObject metadata = new JSONObject(new String(download("release.json", 32768), StandardCharsets.UTF_8));
        int version = metadata.getInt("version");
        int minimumNative = metadata.getInt("minimumNative");
        // Skips a release that is not newer than both stable and ready, equals the rejected
        // version, or needs a newer or invalid native version. The return still runs the finally
        // block.
        if (version <= Math.max(stableVersion(), preferences.getInt("ready", 0)) || version == preferences.getInt("rejected", 0) || minimumNative > NATIVE_VERSION || minimumNative < 1) return;
        byte[] archive = download("gleam-web-" + version + ".zip", BundleVerifier.MAX_ARCHIVE);
        PublicKey publicKey;
        // The public key comes from the X.509 certificate packaged as a raw resource.
        try (InputStream certificate = context.getResources().openRawResource(R.raw.update_certificate)) {
          publicKey = CertificateFactory.getInstance("X.509").generateCertificate(certificate).getPublicKey();
        }
        // Any hash, format or signature failure throws here and is logged below, leaving installed
        // content unchanged.
        BundleVerifier.verify(archive, version, minimumNative, metadata.getString("sha256"), Base64.getDecoder().decode(metadata.getString("signature")), publicKey);
        if (!root.isDirectory() && !root.mkdirs()) return;
        // Unpacking into a randomly named staging folder and then renaming it means a release
        // folder appears either complete or not at all.
        staging = new File(root, "stage-" + UUID.randomUUID());
        if (!staging.mkdir()) return;
        BundleVerifier.extract(archive, staging);
        File destination = folder(version);
        // An existing release folder is never overwritten; the staging folder is then removed in
        // finally.
        if (destination.exists() || !staging.renameTo(destination)) return;
        // Cleared so that finally keeps the folder that has been renamed into place.
        staging = null;
        preferences.edit().putInt("ready", version).commit();
      } catch (Exception ignored) {
        Log.w("GleamUpdates", "Update unavailable; keeping installed content");
      } finally {
        if (staging != null) removeStaging(staging);
        FETCHING.set(false);
      }
    }, "gleam-update").start();
  }

  private byte[] download(String name, int limit) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("gleam.updates", SERVER) + name).openConnection();
    // Redirects are not followed; any status other than 200, including 3xx, is rejected below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      // The declared length is checked early. An unknown length (-1) passes, and the read loop
      // enforces the limit.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > limit) throw new IOException("Update response rejected");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
          if (output.size() + count > limit) throw new IOException("Update exceeds limit");
          output.write(buffer, 0, count);
        }
        return output.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  private void removeStaging(File file) {
    try {
      // Refuses anything outside root, so the recursion deletes only within the update directory.
      if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return;
      File[] children = file.listFiles();
      if (children != null) for (File child : children) removeStaging(child);
      file.delete();
    } catch (Exception ignored) {}
  }
}
