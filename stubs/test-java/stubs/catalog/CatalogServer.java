/*
 * Stand-in for the key-catalog server that keyhub/RemoteKeySync fetches its signed JSON catalog from.
 * A small HTTP server on loopback: it serves the catalog file given to it, signed with the stand-in's
 * own Ed25519 key pair (made for this stand-in; its public half is the app's
 * catalog_verify_public_key) over the payload that keyhub/CatalogNormalizer.signingPayload defines.
 *
 * Run:  stubs/catalog-server/serve.sh CATALOG.json [PORT]   (default port 18089)
 * Tests: CatalogServer.start(file, port) ... stop()
 */
package stubs.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendalor.keyhub.CatalogNormalizer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import org.json.JSONObject;

public final class CatalogServer {
    public static final int DEFAULT_PORT = 18089;
    public static final String PATH = "/catalog.json";
    /** Raw 32-byte Ed25519 public key, Base64: the app's catalog_verify_public_key. */
    public static final String PUBLIC_KEY = "fX2Or+XCY4OcDWnzdeG1HAXqi/pK73/cgDpHMjvxYxo=";
    /** The stand-in's own private key (PKCS#8, Base64); it signs nothing but stand-in catalogs. */
    private static final String PRIVATE_KEY_PKCS8 =
            "MC4CAQAwBQYDK2VwBCIEIC3S3OQA7vEyn9EmfuMJii70VhRv6tqQai7PAr2ClWAN";

    private final HttpServer server;
    private final File catalog;

    private CatalogServer(File catalog, int port) throws IOException {
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving [catalog] on 127.0.0.1:[port] (0 picks a free port). */
    public static CatalogServer start(File catalog, int port) throws IOException {
        return new CatalogServer(catalog, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The catalog root with signPub and sig added; the file is read anew for every request. */
    public String signedCatalog() throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
        root.put("signPub", PUBLIC_KEY);
        String payload = CatalogNormalizer.INSTANCE.signingPayload(root);
        PrivateKey key = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_PKCS8)));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        root.put("sig", Base64.getEncoder().encodeToString(signer.sign()));
        return root.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        byte[] body;
        if (!"GET".equals(ex.getRequestMethod()) || !PATH.equals(ex.getRequestURI().getPath())) {
            code = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                body = signedCatalog().getBytes(StandardCharsets.UTF_8);
                code = 200;
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } catch (Exception e) {
                code = 500;
                body = ("catalog unavailable: " + e).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CatalogServer CATALOG.json [PORT]");
            System.exit(2);
        }
        CatalogServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        try {
            s.signedCatalog();
        } catch (Exception e) {
            s.stop();
            System.err.println("cannot serve " + args[0] + ": " + e);
            System.exit(1);
        }
        System.out.println("catalog " + args[0] + " served at " + s.url());
    }
}
