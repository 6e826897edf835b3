/*
 * Calls the product data service over one shared HttpClient to check an API key and secret through
 * a client-credentials token request, list products, fetch download URLs and fetch latest-vintage
 * details. Each call builds its endpoint from a per-environment base URL, which a
 * dis.api.url.<env> system property can override, plus a fixed path. Product and download-URL
 * calls go through sendRequest and handleResponse, and latest-vintage calls go through their own
 * sender and handler. Both handlers turn an HTTP status into either the raw body, which the caller
 * parses with the shared Jackson mapper, or a RuntimeException carrying a user-facing message.
 */
package com.lanrarix.product.autodownloader.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanrarix.product.autodownloader.model.AutoDownloadLatestVintageRequest;
import com.lanrarix.product.autodownloader.model.AutoDownloadLatestVintageResponse;
import com.lanrarix.product.autodownloader.model.AutoDownloadProductResponse;
import com.lanrarix.product.autodownloader.model.AutoDownloadUrlRequest;
import com.lanrarix.product.autodownloader.model.AutoDownloadUrlResponse;
import com.lanrarix.product.autodownloader.model.ErrorResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

import static com.lanrarix.product.autodownloader.util.Constants.ENV_DATA_PRODUCT_BASE_URL_MAP;
import static com.lanrarix.product.autodownloader.util.Constants.PRODUCT_DOWNLOAD_URL_API_PATH;
import static com.lanrarix.product.autodownloader.util.Constants.PRODUCT_LATEST_VINTAGE_API_PATH;
import static com.lanrarix.product.autodownloader.util.Constants.PRODUCT_LIST_API_PATH;
import static com.lanrarix.product.autodownloader.util.Constants.VALIDATE_PRODUCT_TOKEN;
import static com.lanrarix.product.autodownloader.util.Utils.OBJECT_MAPPER;
import static java.lang.String.format;

@Slf4j
public final class ProductApiClient {
    /**
     * Created once when the class loads and reused by every request here, so a failure in
     * getHttpClient shows up as a class initialization error on first use.
     */
    static final HttpClient HTTP_CLIENT = getHttpClient();

    private ProductApiClient() {}

    /**
     * Passing null key and trust managers makes the TLS context use the default ones from the
     * installed providers; any failure is rethrown unchecked.
     */
    public static HttpClient getHttpClient() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            return HttpClient.newBuilder().sslContext(sslContext).build();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create HTTP client");
        }
    }

    /**
     * Returns true only when the token endpoint answers 200 and its JSON body has an access_token
     * field; otherwise it logs and returns false. An unknown environment throws
     * IllegalArgumentException before the try block, while network errors or a body that is not
     * JSON become a RuntimeException.
     */
    public static boolean isValidToken(String apiKey, String secret, String env) {
        HttpRequest request = getHttpRequestForToken(apiKey, secret,env);
        try {
            HttpResponse<String> response = sendHttpRequest(request);
            JsonNode jsonNode = OBJECT_MAPPER.readTree(response.body());
            if (jsonNode.has("access_token") && response.statusCode() == 200) {
                return true;
            }
            log.error("Your API key or secret is invalid.");
            return false;
        } catch (Exception e) {
            throw new RuntimeException("Error occurred in validating the API key/secret.");
        }
    }

    static HttpResponse<String> sendHttpRequest(HttpRequest request) throws IOException, InterruptedException {
        return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest getHttpRequestForToken(String apiKey, String secret, String env) {
        // The base URL is the dis.api.url.<env> system property if set, else the environment's
        // entry in the constant map; if neither exists the Optional is empty and
        // IllegalArgumentException is thrown. For env "qa" the property checked is dis.api.url.qa.
        String authUrl = Optional.ofNullable(System.getProperty("dis.api.url." + env, ENV_DATA_PRODUCT_BASE_URL_MAP.get(env)))
                .map(base -> base + VALIDATE_PRODUCT_TOKEN)
                .orElseThrow(() -> new IllegalArgumentException("Invalid environment: " + env));
        // HTTP Basic credentials, Base64 of "apiKey:secret" encoded as UTF-8.
        String authHeader = Base64.getEncoder().encodeToString(
                (apiKey + ":" + secret).getBytes(StandardCharsets.UTF_8)
        );

        // Client-credentials grant with the default scope, form-encoded to match the Content-Type
        // header below.
        String form = "grant_type=client_credentials&scope=default";
        return HttpRequest.newBuilder()
                .uri(URI.create(authUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + authHeader)
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
    }

    /**
     * The bearerToken goes into the Authorization header as given, so the caller supplies the
     * complete header value. Passing null as the request object means error messages are not
     * formatted with a download identifier.
     */
    public static AutoDownloadProductResponse getAutoDownloadProducts(String bearerToken, String env) {

        String url = Optional.ofNullable(System.getProperty("dis.api.url." + env, ENV_DATA_PRODUCT_BASE_URL_MAP.get(env)))
                .map(base -> base + PRODUCT_LIST_API_PATH)
                .orElseThrow(() -> new IllegalArgumentException("\nInvalid environment: " + env));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", bearerToken)
                .GET()
                .build();

        String body = sendRequest(request,null);
        try {
            return OBJECT_MAPPER.readValue(body, AutoDownloadProductResponse.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse product response");
        }
    }

    /**
     * The request object is also handed to sendRequest so an error message can include its
     * download identifier. Only serialization and parse failures reach the catch here, because
     * transport failures are already converted inside sendRequest.
     */
    public static AutoDownloadUrlResponse getProductDownloadUrl(String bearerToken, AutoDownloadUrlRequest requestObj, String env) {
        String url = Optional.ofNullable(System.getProperty("dis.api.url." + env, ENV_DATA_PRODUCT_BASE_URL_MAP.get(env)))
                .map(base -> base + PRODUCT_DOWNLOAD_URL_API_PATH)
                .orElseThrow(() -> new IllegalArgumentException("Invalid environment: " + env));

        try {
            String jsonBody = OBJECT_MAPPER.writeValueAsString(requestObj);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", bearerToken)
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();
            String body = sendRequest(request,requestObj);
            return OBJECT_MAPPER.readValue(body, AutoDownloadUrlResponse.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch download URL");
        }
    }

    /**
     * Same flow as getProductDownloadUrl but through the latest-vintage sender, which also accepts
     * 206 and some 400 bodies; here the IOException message is kept in the thrown error.
     */
    public static AutoDownloadLatestVintageResponse getLatestVintage(String bearerToken, AutoDownloadLatestVintageRequest requestObj, String env) {
        String url = Optional.ofNullable(System.getProperty("dis.api.url." + env, ENV_DATA_PRODUCT_BASE_URL_MAP.get(env)))
                .map(base -> base + PRODUCT_LATEST_VINTAGE_API_PATH)
                .orElseThrow(() -> new IllegalArgumentException("Invalid environment: " + env));

        try {
            String jsonBody = OBJECT_MAPPER.writeValueAsString(requestObj);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", bearerToken)
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();
            String body = sendRequestForLatestVintage(request);
            return OBJECT_MAPPER.readValue(body, AutoDownloadLatestVintageResponse.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch latest vintage: " + e.getMessage());
        }
    }

    /**
     * The ConnectException catch must stay before the IOException one because ConnectException is
     * a subclass. A refused connection gets a connectivity message; other I/O errors and
     * interruption both set the thread's interrupt flag and are rethrown with the cause's message.
     */
    static String sendRequestForLatestVintage(HttpRequest request) {
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            String responseBody = response.body();
            return handleLatestVintageResponse(responseBody, status);
        } catch (ConnectException ce) {
            throw new RuntimeException("Connectivity issue. Please check your internet connection.");
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("HTTP request failed: " + e.getMessage());
        }
    }

    /**
     * Returns the body for 200 and 206, and 401, 403, 503 and 504 throw fixed messages. Any other
     * status with a blank body is logged and yields an empty string.
     */
    static String handleLatestVintageResponse(String responseBody, int status) {
        return switch (status) {
            case 200, 206 -> responseBody;
            case 401 -> throw new RuntimeException("Your API key or secret is invalid.");
            case 403 -> throw new RuntimeException("Your account does not have a valid product subscription.");
            case 504 -> throw new RuntimeException("Our upstream server is not responding at the moment. Please try again in a few minutes.");
            case 503 -> throw new RuntimeException("Service unavailable. Please try again in a few minutes.");
            case 400 -> {
                // For 400, try to parse as AutoDownloadLatestVintageResponse first (may have partial success)
                if (!Utils.isBlank(responseBody)) {
                    // A parse failure is ignored so the body can be read again as an ErrorResponse
                    // below; a parsed response with null or empty latestVintageDetails also falls
                    // through.
                    try {
                        AutoDownloadLatestVintageResponse vintageResponse = OBJECT_MAPPER.readValue(responseBody, AutoDownloadLatestVintageResponse.class);
                        if (vintageResponse != null && vintageResponse.latestVintageDetails() != null
                                && !vintageResponse.latestVintageDetails().isEmpty()) {
                            yield responseBody; // Return response body if it contains latestVintageDetails
                        }
                    } catch (Exception ignored) {
                    }

                    // The exception thrown with the first error's message is caught just below and
                    // rethrown with the same text, and a parse failure is rethrown with Jackson's
                    // message. A body that parses without a usable first error, or a blank body,
                    // reaches the generic status message.
                    try {
                        ErrorResponse errorResponse = OBJECT_MAPPER.readValue(responseBody, ErrorResponse.class);
                        if (errorResponse != null && errorResponse.getErrors() != null
                                && !errorResponse.getErrors().isEmpty()
                                && errorResponse.getErrors().get(0) != null) {
                            String errorMessage = errorResponse.getErrors().get(0).getErrorMessage();
                            throw new RuntimeException(errorMessage != null ? errorMessage : "Unknown error occurred");
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex.getMessage());
                    }
                }
                throw new RuntimeException("Unknown error occurred with status code: " + status);
            }
            // A non-blank body always ends in a RuntimeException: the first error's message if
            // present, else the generic status message, each rewrapped by the catch with the same
            // text.
            default -> {
                if (!Utils.isBlank(responseBody)) {
                    try {
                        ErrorResponse errorResponse = OBJECT_MAPPER.readValue(responseBody, ErrorResponse.class);
                        if (errorResponse != null && errorResponse.getErrors() != null
                                && !errorResponse.getErrors().isEmpty()
                                && errorResponse.getErrors().get(0) != null) {
                            String errorMessage = errorResponse.getErrors().get(0).getErrorMessage();
                            throw new RuntimeException(errorMessage != null ? errorMessage : "Unknown error occurred");
                        }
                        throw new RuntimeException("Unknown error occurred with status code: " + status);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex.getMessage());
                    }
                }
                log.error("Received non-success response from API. Status code: [{}]", status);
                yield "";
            }
        };
    }

    static String sendRequest(HttpRequest request, AutoDownloadUrlRequest requestObj) {
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            String responseBody = response.body();
            return handleResponse(responseBody, status, requestObj);
        } catch (ConnectException ce) {
            throw new RuntimeException("Connectivity issue. Please check your internet connection.");
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("HTTP request failed: " + e.getMessage());
        }
    }

    /**
     * Only 200 counts as success here, unlike the latest-vintage handler. For other statuses with
     * an ErrorResponse body, the first error's message is mapped through Utils.getErrorMessage
     * and, when a request is given, used as a format string whose argument is the download
     * identifier, so a %s in the mapped text is replaced by it.
     */
    static String handleResponse(String responseBody, int status, AutoDownloadUrlRequest request) {
        return switch (status) {
            case 200 -> responseBody;
            case 401 -> throw new RuntimeException("Your API key or secret is invalid.");
            case 403 -> throw new RuntimeException("Your account does not have a valid product subscription.");
            case 503 -> throw new RuntimeException("Service unavailable. Please try again in a few minutes.");
            case 504 -> throw new RuntimeException("Our upstream server is not responding at the moment. Please try again in a few minutes.");
            default -> {
                if (!Utils.isBlank(responseBody)) {
                    try {
                        ErrorResponse errorResponse = OBJECT_MAPPER.readValue(responseBody, ErrorResponse.class);
                        if (errorResponse != null && errorResponse.getErrors() != null && !errorResponse.getErrors().isEmpty()) {
                            String errorMessage = Utils.getErrorMessage(errorResponse.getErrors().get(0).getErrorMessage());
                            if (!Utils.isBlank(errorMessage) && request != null) {
                                errorMessage = format(errorMessage, request.getDownloadIdentifier());
                            }
                            // handleErrorResponse throws IllegalArgumentException for 400 and
                            // RuntimeException otherwise, but the enclosing catch rethrows either
                            // as a plain RuntimeException with the same message.
                            handleErrorResponse(status, errorMessage);
                        }
                        // Reached when the body parses but lists no errors.
                        throw new RuntimeException("Unknown error occurred with status code: " + status);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex.getMessage());
                    }
                }
                // The empty string goes back to the calling method, which hands it to the JSON
                // mapper.
                log.error("Received non-success response from API. Status code: [{}]", status);
                yield "";
            }
        };
    }

    /**
     * Always throws; the exception type depends only on whether the status is 400.
     */
    static void handleErrorResponse(int statusCode, String message) {
        if (statusCode == 400) {
            throw new IllegalArgumentException(message);
        } else {
            throw new RuntimeException(message);
        }
    }
}
