/*
 * Runs the command-line app end to end by calling its main method with argument arrays, while a
 * JDK HttpServer on a loopback port plays the product API and System.out is captured. The server
 * answers each path from the responses map and records the Authorization header and body it
 * received in the requests map. Tests script replies with respond before running, then check both
 * the printed text and what the app sent. setUp points the production URL property at the fake
 * server and user.dir at a per-test temporary folder, and installs a default successful token
 * reply. tearDown undoes these settings so one test's settings do not leak into the next.
 */
package com.lanrarix.product.autodownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job, through main, against a fake DIS product API on a free loopback port.
 */
class ProductAutoDownloaderAppTest {

    private static final String TOKEN = "/auth/v2/token";
    private static final String PRODUCTS = "/v1/auto-download/products";
    private static final String URL = "/v1/auto-download/products/url";
    private static final String LATEST = "/v1/auto-download/products/latest-vintage";

    private static HttpServer server;
    private static String baseUrl;
    // path -> {status, body} answered; path -> {Authorization, body} received
    private static final Map<String, String[]> responses = new ConcurrentHashMap<>();
    private static final Map<String, String[]> requests = new ConcurrentHashMap<>();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream originalOut = System.out;
    private final String originalUserDir = System.getProperty("user.dir");

    @TempDir
    Path workDir;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; the real port is read back from getAddress below to
        // build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is recorded before the reply is sent, and put replaces any earlier
            // entry, so only the latest request for each path is kept. The maps are concurrent
            // because this handler runs on the server's thread, not the test's.
            requests.put(path, new String[]{exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Paths with no scripted reply get a 404 with no body.
            String[] response = responses.getOrDefault(path, new String[]{"404", ""});
            byte[] body = response[1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; passing 0 would instead mean a
            // chunked body of unknown length.
            exchange.sendResponseHeaders(Integer.parseInt(response[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void setUp() {
        responses.clear();
        requests.clear();
        // This default token reply lets each test get past authentication unless the test
        // overrides this path, as the refused-credentials test does.
        respond(TOKEN, 200, "{\"access_token\":\"t\"}");
        // The tests expect the app to take its production server address from this property; the
        // environment test does the same with the dev property.
        System.setProperty("dis.api.url.prd", baseUrl);
        // The download tests look for saved files in workDir, so the app is expected to write
        // files relative to user.dir.
        System.setProperty("user.dir", workDir.toString());
        // Autoflush makes each println land in out before main returns. out is an instance field
        // and JUnit creates a new instance for each test, so each test starts with empty output.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() {
        System.setOut(originalOut);
        System.setProperty("user.dir", originalUserDir);
        System.clearProperty("dis.api.url.prd");
        // Only the environment test sets the dev property, but it is cleared after every test so
        // it cannot reach the others.
        System.clearProperty("dis.api.url.dev");
    }

    private static void respond(String path, int status, String body) {
        responses.put(path, new String[]{String.valueOf(status), body});
    }

    /**
     * Returns everything main has printed so far in this test.
     */
    private String run(String... args) {
        ProductAutoDownloaderApp.main(args);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Prepends the credentials, so runAs("-lp") runs main with -a key -s secret -lp.
     */
    private String runAs(String... args) {
        String[] all = new String[args.length + 4];
        System.arraycopy(new String[]{"-a", "key", "-s", "secret"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        return run(all);
    }

    @Test
    void helpPrintsTheHelpText() {
        String output = run("-h");

        assertTrue(output.startsWith("-- HELP --"));
        assertTrue(output.contains("-- END OF HELP --"));
        // Help needs no credentials, and no request reaches the fake server.
        assertTrue(requests.isEmpty());
    }

    @Test
    void missingSecretPrintsErrorAndHelp() {
        String output = run("-a", "key");

        assertTrue(output.contains("API key and secret are mandatory."));
        assertTrue(output.contains("-- HELP --"));
        // The missing-argument check comes before any request, so the server map stays empty.
        assertTrue(requests.isEmpty());
    }

    @Test
    void refusedKeyAndSecretStopTheRun() {
        // Overrides the default token reply for this test only; setUp restores it for the next
        // test.
        respond(TOKEN, 401, "{\"error\":\"invalid_client\"}");

        String output = runAs("-lp");

        assertTrue(output.contains("Your API key or secret is invalid."));
        // The token request carries HTTP Basic auth: the Base64 of key:secret.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("key:secret".getBytes()), requests.get(TOKEN)[0]);
        // No product-list request means the run stopped after the token was refused.
        assertFalse(requests.containsKey(PRODUCTS));
    }

    @Test
    void listProductsPrintsTheTable() {
        respond(PRODUCTS, 200, "{\"productDetails\":[{\"productId\":\"P1\",\"productName\":\"Postal Areas\",\"rosterGranularity\":\"Postcode\","
                + "\"geography\":\"GB\",\"version\":\"3.2\",\"vintage\":\"2025.04.0\",\"fileSize\":1572864,\"fileFormat\":\"ASCII\"}]}");

        String output = runAs("-lp");

        // 1572864 bytes is 1.5 × 1048576, shown as 1.50 MB. The last column joins productId,
        // fileFormat and vintage with #, the form that -dp takes.
        assertTrue(output.contains("| Postal Areas | Postcode | GB        | 3.2     | 2025.04.0 | 1.50 MB | ASCII       | P1#ASCII#2025.04.0  |"), output);
        assertTrue(output.contains("Product list retrieved successfully."));
        // The product call is expected to carry key:secret under an Apikey scheme, not the access
        // token t from the token reply.
        assertEquals("Apikey " + Base64.getEncoder().encodeToString("key:secret".getBytes()), requests.get(PRODUCTS)[0]);
    }

    @Test
    void downloadProductsSavesTheFileInTheWorkingDirectory() throws IOException {
        // The returned URL points back at the same fake server, so the file fetch is answered by
        // the next scripted path.
        respond(URL, 200, "{\"downloadUrl\":\"" + baseUrl + "/files/P1_ASCII_2025.04.0.dat\"}");
        respond("/files/P1_ASCII_2025.04.0.dat", 200, "file content");

        runAs("-dp", "P1#ASCII#2025.04.0");

        // The file is saved under the last segment of the download URL.
        assertEquals("file content", Files.readString(workDir.resolve("P1_ASCII_2025.04.0.dat")));
        // The vintage from the identifier goes into the request body, with fetchLatestVintage
        // false because -l was not given.
        assertTrue(requests.get(URL)[1].contains("\"vintage\":\"2025.04.0\""));
        assertTrue(requests.get(URL)[1].contains("\"fetchLatestVintage\":false"));
    }

    @Test
    void latestDownloadAsksForTheLatestVintage() {
        respond(URL, 200, "{\"downloadUrl\":\"" + baseUrl + "/files/P1_ASCII_2025.10.0.dat\"}");
        respond("/files/P1_ASCII_2025.10.0.dat", 200, "latest");

        // With -l the identifier may omit its vintage; the saved file name still comes from the
        // URL the server returns.
        runAs("-l", "-dp", "P1#ASCII");

        assertTrue(requests.get(URL)[1].contains("\"fetchLatestVintage\":true"));
        assertTrue(Files.exists(workDir.resolve("P1_ASCII_2025.10.0.dat")));
    }

    @Test
    void latestVintagePrintsVintagesAndErrorsInTheOrderGiven() {
        // Status 206, with one found entry and one failed entry, listed in the opposite order to
        // the arguments below.
        respond(LATEST, 206, "{\"latestVintageDetails\":[{\"productId\":\"P1\",\"fileFormat\":\"ASCII\",\"latestVintage\":\"2025.04.0\"},"
                + "{\"productId\":\"P2\",\"fileFormat\":\"GSB\",\"error\":\"Incorrect Product Name (E1)\"}]}");

        // bad has no # separator, so it fails as malformed. The output must follow the argument
        // order P2, bad, P1, not the order of the server's reply.
        String output = runAs("-lv", "P2#GSB,bad,P1#ASCII");

        // The server's E1 text for P2 is shown as this message instead.
        int unknown = output.indexOf("| P2#GSB              | Download identifier is either incorrect or you do not have a subscription |");
        int malformed = output.indexOf("| bad                 | Incorrect download identifier format");
        int found = output.indexOf("| P1#ASCII            | 2025.04.0 ");
        assertTrue(unknown > 0 && unknown < malformed && malformed < found, output);
        // The malformed identifier counts as a failure alongside P2.
        assertTrue(output.contains("1 successful and 2 failed"));
    }

    @Test
    void environmentOptionPicksThatEnvironmentsServer() {
        // Every path on the dev server gets a /dev prefix, so the requests map shows which server
        // was called.
        System.setProperty("dis.api.url.dev", baseUrl + "/dev");
        respond("/dev" + TOKEN, 200, "{\"access_token\":\"t\"}");
        respond("/dev" + PRODUCTS, 200, "{\"productDetails\":[{\"productId\":\"D1\",\"fileFormat\":\"GSD\",\"vintage\":\"1\"}]}");

        String output = runAs("-e", "dev", "-lp");

        assertTrue(output.contains("D1#GSD#1"), output);
        // The absence of an unprefixed token request proves the production URL was not used.
        assertFalse(requests.containsKey(TOKEN));
    }
}
