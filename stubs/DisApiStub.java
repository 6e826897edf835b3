// Stand-in for the DIS product API, which cannot be reached from here: a small working server with
// one account and a short product catalogue, answering only what ProductApiClient and FileDownloader call.
// Run from the project's root: java -cp target/dis-product-autodownloader.jar stubs/DisApiStub.java [port] [apiKey] [secret]

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class DisApiStub {

    record Product(String productId, String productName, String rosterGranularity, String geography,
                   String version, String vintage, long fileSize, String fileFormat) {
        String fileName() {
            return productId + "_" + fileFormat + "_" + vintage + ".dat";
        }
    }

    static final List<Product> CATALOGUE = List.of(
            new Product("EF918GHAZIABAD123ABAD2F2", "Ghaziabad Households", "Household", "IN-UP", "1.0", "2025.10.0", 2_621_440, "ASCII"),
            new Product("EF918GHAZIABAD123ABAD2F2", "Ghaziabad Households", "Household", "IN-UP", "1.1", "2025.11.0", 2_752_512, "ASCII"),
            new Product("CD541B7D123A5AB482142", "Regional Outlets", "Outlet", "DE", "2.0", "2024.10.0", 524_288, "GSB"),
            new Product("5A6EF918CFACBF000ABAD2F2", "Postal Areas", "Postcode", "GB", "3.2", "2025.04.0", 40_960, "ASCII"),
            new Product("5A6EF918CFACBF000ABAD2F5", "Postal Areas Premium", "Postcode", "GB", "3.2", "2025.02.0", 81_920, "GSD"));

    static final Set<String> SUBSCRIBED = Set.of("EF918GHAZIABAD123ABAD2F2", "CD541B7D123A5AB482142", "5A6EF918CFACBF000ABAD2F2");

    static final String INCORRECT_PRODUCT = "Incorrect Product Name (ADP-4001)";
    static final String NO_ACCESS = "You do not have access to this product (ADP-4003)";

    static final ObjectMapper JSON = new ObjectMapper();
    static final Comparator<String> BY_VINTAGE = Comparator.comparing(
            (String v) -> Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray(), Arrays::compare);

    static String credentials;
    static String baseUrl;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String apiKey = args.length > 1 ? args[1] : "demo-key";
        String secret = args.length > 2 ? args[2] : "demo-secret";
        credentials = Base64.getEncoder().encodeToString((apiKey + ":" + secret).getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/auth/v2/token", DisApiStub::token);
        server.createContext("/v1/auto-download/products", DisApiStub::products);
        server.createContext("/files/", DisApiStub::file);
        server.start();
        System.out.println("DIS product API stand-in listening on " + baseUrl);
        System.out.println("API key: " + apiKey + "  secret: " + secret);
    }

    static void token(HttpExchange ex) throws IOException {
        if (!("Basic " + credentials).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, JSON.createObjectNode().put("error", "invalid_client"));
            return;
        }
        send(ex, 200, JSON.createObjectNode().put("access_token", UUID.randomUUID().toString())
                .put("token_type", "Bearer").put("expires_in", 3600));
    }

    static void products(HttpExchange ex) throws IOException {
        if (!("Apikey " + credentials).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, errors("Unauthorized"));
            return;
        }
        String path = ex.getRequestURI().getPath();
        JsonNode body = JSON.readTree(ex.getRequestBody());
        switch (path) {
            case "/v1/auto-download/products" -> {
                ObjectNode response = JSON.createObjectNode();
                ArrayNode details = response.putArray("productDetails");
                CATALOGUE.stream().filter(p -> SUBSCRIBED.contains(p.productId())).forEach(p -> details.addPOJO(p));
                send(ex, 200, response);
            }
            case "/v1/auto-download/products/url" -> {
                String vintage = body.path("fetchLatestVintage").asBoolean() ? null : body.path("vintage").asText(null);
                Optional<Product> product = find(body.path("productId").asText(), body.path("fileFormat").asText(), vintage);
                String error = error(product);
                if (error != null) {
                    send(ex, 400, errors(error));
                } else {
                    send(ex, 200, JSON.createObjectNode().put("downloadUrl", baseUrl + "/files/" + product.get().fileName()));
                }
            }
            case "/v1/auto-download/products/latest-vintage" -> {
                ObjectNode response = JSON.createObjectNode();
                ArrayNode details = response.putArray("latestVintageDetails");
                int found = 0;
                for (JsonNode id : body.path("productIdentifiers")) {
                    Optional<Product> product = find(id.path("productId").asText(), id.path("fileFormat").asText(), null);
                    ObjectNode entry = details.addObject()
                            .put("productId", id.path("productId").asText())
                            .put("fileFormat", id.path("fileFormat").asText());
                    String error = error(product);
                    if (error != null) {
                        entry.put("error", error);
                    } else {
                        entry.put("latestVintage", product.get().vintage());
                        found++;
                    }
                }
                send(ex, found == details.size() ? 200 : found > 0 ? 206 : 400, response);
            }
            default -> send(ex, 404, errors("Not found"));
        }
    }

    static void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Optional<Product> product = CATALOGUE.stream().filter(p -> p.fileName().equals(name)).findFirst();
        if (product.isEmpty()) {
            send(ex, 404, errors("File not found"));
            return;
        }
        byte[] line = (String.join(",", product.get().productId(), product.get().fileFormat(), product.get().vintage()) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        long size = product.get().fileSize();
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) {
            for (long written = 0; written < size; written += line.length) {
                out.write(line, 0, (int) Math.min(line.length, size - written));
            }
        }
    }

    // The product of that id and format: the vintage named, or the newest when vintage is null.
    static Optional<Product> find(String productId, String fileFormat, String vintage) {
        return CATALOGUE.stream()
                .filter(p -> p.productId().equals(productId) && p.fileFormat().equals(fileFormat))
                .filter(p -> vintage == null || p.vintage().equals(vintage))
                .max(Comparator.comparing(Product::vintage, BY_VINTAGE));
    }

    static String error(Optional<Product> product) {
        return product.isEmpty() ? INCORRECT_PRODUCT : SUBSCRIBED.contains(product.get().productId()) ? null : NO_ACCESS;
    }

    static ObjectNode errors(String message) {
        ObjectNode body = JSON.createObjectNode();
        body.putArray("errors").addObject().put("errorMessage", message);
        return body;
    }

    static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
