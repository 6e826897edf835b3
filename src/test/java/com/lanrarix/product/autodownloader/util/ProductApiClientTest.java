/*
 * Unit-tests the static response handlers of ProductApiClient without any network, passing a body
 * string and a status directly. handleResponse is checked to turn failure statuses and known
 * server error texts into user messages, some of which name the identifier.
 * handleLatestVintageResponse is checked to return a body holding latestVintageDetails unchanged,
 * and to throw the server's message otherwise.
 */
package com.lanrarix.product.autodownloader.util;

import com.lanrarix.product.autodownloader.model.AutoDownloadUrlRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProductApiClientTest {

    /**
     * Its parts appear in the messages as 'P1#ASCII#2025.04.0'.
     */
    private static final AutoDownloadUrlRequest REQUEST = new AutoDownloadUrlRequest("P1", "ASCII", "2025.04.0", false);

    private static String errorBody(String message) {
        return "{\"errors\":[{\"errorMessage\":\"" + message + "\"}]}";
    }

    /**
     * The E1 and E2 texts are rewritten into messages naming the identifier, the E2 one even under
     * status 500. Any other text passes through unchanged, as the last row shows.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "401 | | Your API key or secret is invalid.",
            "403 | | Your account does not have a valid product subscription.",
            "503 | | Service unavailable. Please try again in a few minutes.",
            "504 | | Our upstream server is not responding at the moment. Please try again in a few minutes.",
            "400 | Incorrect Product Name (E1) | Your product identifier:'P1#ASCII#2025.04.0' is either incorrect or you do not have a valid subscription.",
            "500 | You do not have access to this product (E2) | Your account does not have a valid product subscription for product identifier:'P1#ASCII#2025.04.0'.",
            "400 | Something else went wrong | Something else went wrong"
    })
    void handleResponseMapsStatusAndServerTextToMessages(int status, String serverText, String expected) {
        // An empty middle column reaches the method as null under CsvSource and becomes an empty
        // body here, so the four status-only rows are checked with no body at all.
        String body = serverText == null ? "" : errorBody(serverText);

        RuntimeException e = assertThrows(RuntimeException.class, () -> ProductApiClient.handleResponse(body, status, REQUEST));

        assertEquals(expected, e.getMessage());
    }

    @Test
    void handleResponseReturnsEmptyBodyForOtherStatusWithoutBody() {
        // Unlike the 500 row above that carries E2 text, an empty body under 500 is returned
        // rather than thrown.
        assertEquals("", ProductApiClient.handleResponse("", 500, REQUEST));
    }

    @Test
    void handleLatestVintageResponseKeepsDetailsAndOtherwiseThrowsServerMessage() {
        String details = "{\"latestVintageDetails\":[{\"productId\":\"P1\",\"fileFormat\":\"ASCII\",\"error\":\"Incorrect Product Name (E1)\"}]}";
        // A body holding latestVintageDetails comes back as it is, even under 400, so the per-item
        // errors stay available to the caller.
        assertEquals(details, ProductApiClient.handleLatestVintageResponse(details, 400));

        assertEquals("Incorrect Product Name (E1)", assertThrows(RuntimeException.class,
                () -> ProductApiClient.handleLatestVintageResponse(errorBody("Incorrect Product Name (E1)"), 400)).getMessage());
        // With no body, the message falls back to naming the status code.
        assertEquals("Unknown error occurred with status code: 400", assertThrows(RuntimeException.class,
                () -> ProductApiClient.handleLatestVintageResponse("", 400)).getMessage());
        assertEquals("Request is not valid", assertThrows(RuntimeException.class,
                () -> ProductApiClient.handleLatestVintageResponse(errorBody("Request is not valid"), 422)).getMessage());
    }
}
