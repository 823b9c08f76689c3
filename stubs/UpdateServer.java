/*
 * A stand-in for the publisher's update server, which can't be had here. On 127.0.0.1 it zips a
 * content folder (src/main/assets/web unless another is given), signs the release statement with
 * the development key stubs/update_key.der, the pair of res/raw/update_certificate, and serves
 * release.json and gleam-web-VERSION.zip under /demod/gleam/updates/; anything else gets 404.
 * Run it from the project folder after a build:
 * java -cp target/classes stubs/UpdateServer.java PORT VERSION MINIMUM_NATIVE [FOLDER]
 */
package ee.mellario.gleam;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
  public static final String BASE = "/demod/gleam/updates/";

  public static HttpServer start(int port, int version, int minimumNative, File content) throws Exception {
    byte[] archive = zip(content);
    String hash = BundleVerifier.hash(archive);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/update_key.der")))));
    signer.update(BundleVerifier.statement(version, minimumNative, hash));
    byte[] release = ("{\"version\":" + version + ",\"minimumNative\":" + minimumNative + ",\"sha256\":\"" + hash + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = !"GET".equals(exchange.getRequestMethod()) ? null : path.equals(BASE + "release.json") ? release : path.equals(BASE + "gleam-web-" + version + ".zip") ? archive : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Zips every file under the folder, named by its path relative to the folder. */
  public static byte[] zip(File content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Path root = content.toPath();
    try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
        zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
        Files.copy(file, zip);
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), new File(args.length > 3 ? args[3] : "src/main/assets/web"));
    System.out.println("Serving http://127.0.0.1:" + args[0] + BASE);
  }
}
