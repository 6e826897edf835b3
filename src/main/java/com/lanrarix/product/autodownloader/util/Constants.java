/*
 * Holds the fixed text and lookup data the auto-downloader shares: the command-line help, a regex
 * for trimming a trailing parenthesised code from messages, environment keys mapped to base URLs,
 * API paths, status messages, and two tables that turn raw server error text into user-facing
 * wording. Every member is a static final constant, and the class cannot be instantiated. The two
 * error maps share the same three server phrases as keys but differ in their replies. Replies in
 * the product map carry a %s placeholder for String.format, and the latest-vintage map's replies
 * have none.
 */
package com.lanrarix.product.autodownloader.util;

import java.util.Map;

@SuppressWarnings("java:S1192")
public final class Constants {

    /**
     * A private constructor with no body, so the class serves only as a holder of static
     * constants.
     */
    private Constants() {
    }

    /**
     * This is a text block, so the indentation shared with the closing delimiter is stripped. The
     * banner lines start at column zero, and the option lines keep only their relative indent.
     */
    public static final String HELP =
            """
                    -- HELP --
                    
                    Usage: java -jar dis-product-autodownloader.jar [-a <apiKey>] [-s <secret>] [-lp] [-l] [-dp "<downloadIdentifier1>,<downloadIdentifier2>"] [-lv "<downloadIdentifier1>,<downloadIdentifier2>"]
                    
                    Options:
                        -a, --apikey <apiKey>
                            API key for your DIS Workspace. It is obtained from the DIS portal.
                    
                        -s, --secret <secret>
                            The secret that goes with the API key. It is obtained from the DIS portal.
                    
                        -lp, --list-products
                            Lists all products you are subscribed to.
                    
                        -l, --latest
                            Fetches the latest vintage for download. Works only with the download products command (-dp). Use it before the -dp option.
                            Examples:
                              -l -dp "EF918GHAZIABAD123ABAD2F2#ASCII#2025.04.0"
                    
                        -dp, --download-products "<downloadIdentifier1>,<downloadIdentifier2>"
                            Downloads one or more products you are subscribed to. Specify the download identifiers as a comma separated list.
                            Examples:
                              -dp "EF918GHAZIABAD123ABAD2F2#ASCII#2025.10.0"
                              -dp "EF918GHAZIABAD123ABAD2F2#ASCII#2025.11.0,CD541B7D123A5AB482142#GSB#2024.10.0"
                    
                        -lv, --latest-vintage "<downloadIdentifier1>,<downloadIdentifier2>"
                            Fetches latest vintage for one or more products. Specify the download identifiers (productId#fileFormat) as a comma separated list.
                            Examples:
                              -lv "5A6EF918CFACBF000ABAD2F2#ASCII"
                              -lv "5A6EF918CFACBF000ABAD2F2#ASCII,5A6EF918CFACBF000ABAD2F5#GSD"
                    
                        -h, --help
                            Displays this help/usage instructions.
                    
                    -- END OF HELP --
                    """;
    /**
     * Matches optional whitespace and then one non-empty parenthesised group that contains no ')'
     * and ends the string. For example, "Request is not valid (X1)" with the match removed becomes
     * "Request is not valid". A bracket in the middle of the text is left alone.
     */
    public static final String REMOVE_ERROR_CODE_REGEX = "\\s*\\([^\\)]+\\)$";

    /**
     * This must be one of the keys in ENV_DATA_PRODUCT_BASE_URL_MAP; otherwise a lookup by it
     * returns null.
     */
    public static final String DEFAULT_ENV = "prd";
    public static final int DOWNLOAD_IDENTIFIER_MAX_LIMIT = 50;
    public static final String PRODUCT_LIST_API_PATH = "/v1/auto-download/products";
    public static final String PRODUCT_DOWNLOAD_URL_API_PATH = "/v1/auto-download/products/url";
    public static final String PRODUCT_LATEST_VINTAGE_API_PATH = "/v1/auto-download/products/latest-vintage";
    public static final String VALIDATE_PRODUCT_TOKEN = "/auth/v2/token";
    public static final String DOWNLOAD_MSG = "Verifying product subscription details for download. Please wait...";
    public static final String LATEST_VINTAGE_DOWNLOAD_MSG = "Verifying product subscription details for latest vintage download. Please wait...";
    public static final String FETCH_LATEST_VINTAGE_MSG = "Fetching latest vintage information. Please wait...";

    /**
     * Map.of gives an immutable map that rejects null and duplicate keys. A get on an environment
     * name outside dev, stg and prd returns null.
     */
    public static final Map<String, String> ENV_DATA_PRODUCT_BASE_URL_MAP = Map.of("dev", "https://api-dev.cloud.example",
            "stg", "https://api-stg.cloud.example",
            "prd", "https://api.cloud.example");

    public static final String INCORRECT_DOWNLOAD_IDENTIFIER_FORMAT_MSG = "Incorrect download identifier format";

    /**
     * The %s receives the identifier through String.format. Without a format call, the placeholder
     * is shown literally.
     */
    public static final String INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG = "Your product identifier:'%s' is either incorrect or you do not have a valid subscription.";

    /**
     * Key and value alternate across the line breaks, which can be misleading. "Incorrect Product
     * Name" and "Request is not valid" both map to INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG. "You do
     * not have access to this product" maps to the subscription sentence. All three replies
     * contain a %s.
     */
    public static final Map<String, String> ERROR_MESSAGE_MAP = Map.of("Incorrect Product Name", INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG,
            "Request is not valid",
            INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG, "You do not have access to this product",
            "Your account does not have a valid product subscription for product identifier:'%s'.");

    public static final String LATEST_VINTAGE_INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG = "Download identifier is either incorrect or you do not have a subscription";

    /**
     * It uses the same three keys as ERROR_MESSAGE_MAP, with the same alternating layout. Its
     * replies have no placeholder, so they can be shown as they are without formatting.
     */
    public static final Map<String, String> LATEST_VINTAGE_ERROR_MESSAGE_MAP = Map.of("Incorrect Product Name", LATEST_VINTAGE_INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG,
            "Request is not valid",
            LATEST_VINTAGE_INCORRECT_PRODUCT_OR_SUBSCRIPTION_MSG, "You do not have access to this product",
            "Your account does not have product subscription for the download identifier");


}
