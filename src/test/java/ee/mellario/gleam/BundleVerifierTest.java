/*
 * Tests how BundleVerifier checks a downloaded archive. verify hashes the archive and compares the
 * result with the expected checksum. It then checks an RSA signature over the statement that
 * BundleVerifier.statement builds from the version, the minimum native version and the hash.
 * extract unpacks entries into a folder and refuses names, extensions, links or file sets it does
 * not accept. The tests build small zips in memory and compare the IOException message that each
 * refusal produces.
 */
package ee.mellario.gleam;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleVerifierTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each entry holds the single byte of "x", because only the entry names matter to these tests.
   * Entries keep the order of the arguments.
   */
  private static byte[] zip(String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write("x".getBytes(UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Every call gets a new empty folder from the rule, so an earlier extraction leaves nothing in
   * the way. assertThrows fails the test if extract returns normally.
   */
  private String extractFailure(byte[] archive) throws IOException {
    File target = folder.newFolder();
    return assertThrows(IOException.class, () -> BundleVerifier.extract(archive, target)).getMessage();
  }

  @Test public void verifyRejectsAnotherChecksumOrAnotherSignedStatement() throws Exception {
    // A key pair is generated on each run, so the test needs no key file.
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    byte[] archive = "archive".getBytes(UTF_8);
    String hash = BundleVerifier.hash(archive);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(pair.getPrivate());
    // The signed bytes are the statement for version 24 and minimum native version 7, which verify
    // must rebuild from its own arguments.
    signer.update(BundleVerifier.statement(24, 7, hash));
    byte[] signature = signer.sign();
    // With matching arguments, verify returns without throwing.
    BundleVerifier.verify(archive, 24, 7, hash, signature, pair.getPublic());
    assertEquals("Bundle checksum mismatch", assertThrows(IOException.class, () -> BundleVerifier.verify("other".getBytes(UTF_8), 24, 7, hash, signature, pair.getPublic())).getMessage());
    // The same checksum in another letter case counts as a mismatch.
    assertEquals("Bundle checksum mismatch", assertThrows(IOException.class, () -> BundleVerifier.verify(archive, 24, 7, hash.toUpperCase(), signature, pair.getPublic())).getMessage());
    // A minimum native version of 8 leaves the checksum valid but changes the statement, so only
    // the signature fails.
    assertEquals("Bundle signature mismatch", assertThrows(IOException.class, () -> BundleVerifier.verify(archive, 24, 8, hash, signature, pair.getPublic())).getMessage());
  }

  @Test public void extractRefusesBadPathsExtensionsAndIncompleteBundles() throws Exception {
    // The entry name is used as the assertion message, so a failure shows which name got through.
    for (String name : new String[] {"../index.html", "/index.html", "my page.html"}) assertEquals(name, "Invalid bundle path", extractFailure(zip(name)));
    // The same name twice: written under two names, then the second renamed in the archive bytes.
    assertEquals("Invalid bundle path", extractFailure(new String(zip("a.html", "b.html"), ISO_8859_1).replace("b.html", "a.html").getBytes(ISO_8859_1)));
    File target = folder.newFolder();
    // The link inside the target points at the temporary root, outside the target. The entry name
    // at the next step looks harmless but passes through this link.
    Files.createSymbolicLink(new File(target, "link").toPath(), folder.getRoot().toPath());
    assertEquals("Path outside bundle", assertThrows(IOException.class, () -> BundleVerifier.extract(zip("link/index.html"), target)).getMessage());
    // A name with no path problem is still refused for its extension.
    assertEquals("Unexpected bundle file", extractFailure(zip("notes.txt")));
    assertEquals("Missing bundle file: app.js", extractFailure(zip("index.html")));
  }
}
