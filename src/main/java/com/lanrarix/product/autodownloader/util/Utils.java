/*
 * Shared helpers: one Jackson mapper, readable file sizes, an Apikey authorization value, and
 * parsing of comma-separated identifier lists. Download identifiers become AutoDownloadUrlRequest
 * objects, with malformed entries logged and dropped, while product identifiers become
 * ProductIdentifierDto objects that carry a validation error instead. Service error messages are
 * normalized by stripping a regex match and looking up replacement text in one of two constant
 * maps.
 */
package com.lanrarix.product.autodownloader.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrarix.product.autodownloader.model.AutoDownloadUrlRequest;
import com.lanrarix.product.autodownloader.model.ProductIdentifierDto;

import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import static com.lanrarix.product.autodownloader.util.Constants.DOWNLOAD_IDENTIFIER_MAX_LIMIT;
import static com.lanrarix.product.autodownloader.util.Constants.ERROR_MESSAGE_MAP;
import static com.lanrarix.product.autodownloader.util.Constants.INCORRECT_DOWNLOAD_IDENTIFIER_FORMAT_MSG;
import static com.lanrarix.product.autodownloader.util.Constants.LATEST_VINTAGE_ERROR_MESSAGE_MAP;
import static com.lanrarix.product.autodownloader.util.Constants.REMOVE_ERROR_CODE_REGEX;
import static java.lang.String.format;

@Slf4j
public class Utils {

    /**
     * Used by ProductApiClient for all its JSON reading and writing.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final double KB = 1024;
    private static final double MB = KB * 1024;
    private static final double GB = MB * 1024;

    private Utils() {}

    /**
     * Uses binary units, so 1536 bytes is at least KB but below MB and prints as "1.50 KB", while
     * 500 prints as "500 B". The argument is unboxed, so it must be non-null.
     */
    public static String formatFileSize(Double bytes) {
        if (bytes >= GB) {
            return String.format("%.2f GB", bytes / GB);
        } else if (bytes >= MB) {
            return String.format("%.2f MB", bytes / MB);
        } else if (bytes >= KB) {
            return String.format("%.2f KB", bytes / KB);
        } else {
            return String.format("%.0f B", bytes);
        }
    }

    /**
     * The value is the word "Apikey", a space, then Base64 of "apikey:secret".
     */
    public static String getAuthTokenByApikeySecret(String apikey, String secret) {
        if (isBlank(apikey)) {
            throw new IllegalArgumentException("Your API key cannot be blank.");
        }
        if (isBlank(secret)) {
            throw new IllegalArgumentException("Your secret cannot be blank.");
        }
        return "Apikey " + Base64.getEncoder().encodeToString((apikey + ":" + secret).getBytes());
    }

    public static boolean isBlank(String input) {
        return input == null || input.isBlank();
    }

    /**
     * Blank input gives an empty list rather than an error. The limit is checked on the raw item
     * count before any entry is validated, so malformed entries still count towards it.
     */
    public static List<AutoDownloadUrlRequest> parseDownloadIdentifiers(String downloadIdentifiers, boolean fetchLatestVintage) {
        if (isBlank(downloadIdentifiers)) {
            return List.of();
        }

        // String.split drops trailing empty items, so "a#b#1, " gives one item.
        String[] items = downloadIdentifiers.trim().split(",\\s*");
        if (items.length > DOWNLOAD_IDENTIFIER_MAX_LIMIT) {
            throw new IllegalArgumentException(format("Download identifiers max limit (%d) exceeded.", DOWNLOAD_IDENTIFIER_MAX_LIMIT));
        }

        // Limit 3 keeps any further '#' in the vintage: "p#csv#2020#x" gives vintage "2020#x".
        return Stream.of(items)
                .map(item -> item.split("#", 3))
                .map(parts -> createRequest(parts, fetchLatestVintage))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * In latest-vintage mode the vintage is optional, so "p#csv" yields a request with a null
     * vintage; otherwise all three parts are required and "p#csv" is logged and returned as null
     * for the caller's filter to drop.
     */
    private static AutoDownloadUrlRequest createRequest(String[] parts, boolean fetchLatestVintage) {
        int minParts = fetchLatestVintage ? 2 : 3;
        if (parts.length < minParts) {
            String expectedFormat = fetchLatestVintage ? "productId#fileFormat or productId#fileFormat#vintage" : "productId#fileFormat#vintage";
            log.error("Invalid download identifier: '{}'. Expected format: {}", String.join("#", parts), expectedFormat);
            return null;
        }
        String vintage = (parts.length == 3) ? parts[2].trim() : null;
        return new AutoDownloadUrlRequest(parts[0].trim(), parts[1].trim(), vintage, fetchLatestVintage);
    }

    public static String getErrorMessage(String message) {
        if (message == null) return null;

        // Strip a trailing parenthesized suffix before looking up the mapped message
        String errorMsg = message.replaceFirst(REMOVE_ERROR_CODE_REGEX, "").trim();
        // An unmapped message is returned with the match removed and trimmed.
        return ERROR_MESSAGE_MAP.getOrDefault(errorMsg, errorMsg);
    }

    /**
     * Same normalization as getErrorMessage, looked up in the latest-vintage map.
     */
    public static String getLatestVintageErrorMessage(String message) {
        if (message == null) return null;
        String errorMsg = message.replaceFirst(REMOVE_ERROR_CODE_REGEX, "").trim();
        return LATEST_VINTAGE_ERROR_MESSAGE_MAP.getOrDefault(errorMsg, errorMsg);
    }

    /**
     * Unlike parseDownloadIdentifiers, blank input throws, and malformed entries are kept as DTOs
     * with a validation error, so the result has one element per item.
     */
    public static List<ProductIdentifierDto> parseProductIdentifiers(String productIdentifiers) {
        if (isBlank(productIdentifiers)) {
            throw new IllegalArgumentException("Download identifiers cannot be blank.");
        }

        String[] items = productIdentifiers.trim().split(",\\s*");
        if (items.length > DOWNLOAD_IDENTIFIER_MAX_LIMIT) {
            throw new IllegalArgumentException(format("Download identifiers max limit (%d) exceeded.", DOWNLOAD_IDENTIFIER_MAX_LIMIT));
        }

        return Stream.of(items)
                .map(item -> item.split("#", 3))
                .map(Utils::createProductIdentifier)
                .collect(Collectors.toList());
    }

    /**
     * The format error is set for fewer than two parts ("p1"), a third part still containing '#',
     * or a blank product id or format ("#csv"). A vintage part is never stored; only the product
     * id and format are kept, trimmed.
     */
    private static ProductIdentifierDto createProductIdentifier(String[] parts) {
        String originalIdentifier = String.join("#", parts).trim();
        if (parts.length < 2) {
            return ProductIdentifierDto.builder()
                    .originalIdentifier(originalIdentifier)
                    .validationError(INCORRECT_DOWNLOAD_IDENTIFIER_FORMAT_MSG)
                    .build();
        }

        // Check for 3-part identifiers with second # in vintage (e.g., a#b#c#d)
        if (parts.length == 3 && parts[2].contains("#")) {
            return ProductIdentifierDto.builder()
                    .originalIdentifier(originalIdentifier)
                    .validationError(INCORRECT_DOWNLOAD_IDENTIFIER_FORMAT_MSG)
                    .build();
        }

        if (isBlank(parts[0]) || isBlank(parts[1])) {
            return ProductIdentifierDto.builder()
                    .originalIdentifier(originalIdentifier)
                    .validationError(INCORRECT_DOWNLOAD_IDENTIFIER_FORMAT_MSG)
                    .build();
        }

        return ProductIdentifierDto.builder()
                .productId(parts[0].trim())
                .fileFormat(parts[1].trim())
                .originalIdentifier(originalIdentifier)
                .build();
    }
}
