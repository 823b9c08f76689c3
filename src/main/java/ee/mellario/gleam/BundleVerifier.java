/*
 * Checks and unpacks downloaded web content archives. verify first confirms that the archive's
 * SHA-256 hex digest equals the claimed hash. It then checks an RSA signature over a short text
 * statement that binds that hash to the web version and the minimum native version. extract is
 * meant for an archive that has already passed verify. It writes each allowed entry under the
 * target directory, rejects bad names, escaping paths, unexpected extensions and oversized totals,
 * and finally requires every file in REQUIRED to exist and be non-empty.
 */
package ee.mellario.gleam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BundleVerifier {
  /**
   * Limit on the compressed archive, 16 MiB = 16,777,216 bytes. WebUpdates also uses it as the
   * download limit, so a larger response fails before verification.
   */
  public static final int MAX_ARCHIVE = 16 * 1024 * 1024;
  /**
   * Files every extracted bundle must contain with non-zero length. They are checked only after
   * all entries are written, so a bundle lacking any of them fails even if every entry it does
   * have was valid.
   */
  private static final String[] REQUIRED = {"index.html", "app.js", "app.css", "expansion.css", "mobile-app.css", "booking/index.html", "admin/index.html", "garage/index.html", "visits/index.html", "install/index.html", "assets/plex.woff2", "assets/studio.webp", "assets/bmw.webp", "assets/tesla.webp", "assets/volvo.webp", "assets/audi.webp", "assets/wordmark-et.svg", "assets/wordmark-en.svg"};

  /**
   * The signed text is four newline-separated lines; for version 24, native 7 and hash h it is
   * "GLEAM-WEB\n24\n7\nh". The signer must build exactly these UTF-8 bytes, or every signature
   * fails.
   */
  public static byte[] statement(int version, int nativeVersion, String hash) {
    return ("GLEAM-WEB\n" + version + "\n" + nativeVersion + "\n" + hash).getBytes(StandardCharsets.UTF_8);
  }

  public static String hash(byte[] data) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    StringBuilder output = new StringBuilder();
    // Masking to 0..255 and printing two digits per byte gives 64 lowercase hex characters, the
    // same form that verify's regex accepts.
    for (byte value : digest.digest(data)) output.append(String.format("%02x", value & 0xff));
    return output.toString();
  }

  public static void verify(byte[] archive, int version, int nativeVersion, String hash, byte[] signature, PublicKey key) throws Exception {
    // The size and format checks run before hashing. The comparison is of lowercase hex strings,
    // so an uppercase claimed hash is rejected.
    if (archive.length > MAX_ARCHIVE || !hash.matches("[a-f0-9]{64}") || !hash(archive).equals(hash)) throw new IOException("Bundle checksum mismatch");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    // The signature covers the statement, not the archive bytes. The archive is tied in only
    // through the hash already compared above.
    verifier.update(statement(version, nativeVersion, hash));
    if (!verifier.verify(signature)) throw new IOException("Bundle signature mismatch");
  }

  public static void extract(byte[] archive, File target) throws IOException {
    Set<String> paths = new HashSet<>();
    // The trailing separator stops a sibling directory whose name merely starts with the target's
    // name from passing the prefix check below.
    String destination = target.getCanonicalPath() + File.separator;
    try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive))) {
      long total = 0;
      byte[] buffer = new byte[8192];
      ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        String path = entry.getName();
        // The count is checked before add, so the 513th entry fails. A duplicate name makes add
        // return false. Only the listed characters are allowed, with no ".." and no leading slash.
        if (paths.size() >= 512 || !paths.add(path) || !path.matches("[A-Za-z0-9_./-]+") || path.contains("..") || path.startsWith("/")) throw new IOException("Invalid bundle path");
        File file = new File(target, path);
        // The canonical path resolves symlinks and redundant parts, catching any escape the name
        // filter let through.
        if (!file.getCanonicalPath().startsWith(destination)) throw new IOException("Path outside bundle");
        if (entry.isDirectory()) continue;
        // Directory entries are skipped above. Every file must end in one of these web extensions
        // or the whole extraction stops.
        if (!path.matches(".*\\.(html|js|css|webmanifest|woff2|webp|png|svg)$")) throw new IOException("Unexpected bundle file");
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create bundle directory");
        try (FileOutputStream output = new FileOutputStream(file)) {
          // total counts uncompressed bytes across all entries and is capped at 32 MiB, so a small
          // archive cannot inflate without bound. A failure partway leaves the files already
          // written in place for the caller to delete.
          for (int count; (count = input.read(buffer)) != -1; ) {
            total += count;
            if (total > 32L * 1024 * 1024) throw new IOException("Bundle too large");
            output.write(buffer, 0, count);
          }
        }
      }
    }
    // Runs after the loop, so a missing file is detected only once everything else has been
    // written.
    for (String required : REQUIRED) {
      File file = new File(target, required);
      if (!file.isFile() || file.length() == 0) throw new IOException("Missing bundle file: " + required);
    }
  }
}
