/*
 * Command-line entry point that parses options, requires an API key and secret, settles the
 * environment and checks the token before running one action. There are three actions: listing
 * subscribed products behind a console spinner, downloading products concurrently on a bounded
 * thread pool, or looking up the latest vintages in one bulk request and printing them in input
 * order. The spinner thread and the main thread share the volatile showSpinner flag, so
 * showProgress must be paired with stopProgress. Download pools come from executorFactory, which
 * setExecutorFactory can swap.
 */
package com.lanrarix.product.autodownloader;

import com.lanrarix.product.autodownloader.model.AutoDownloadLatestVintageRequest;
import com.lanrarix.product.autodownloader.model.AutoDownloadLatestVintageResponse;
import com.lanrarix.product.autodownloader.model.AutoDownloadProductResponse;
import com.lanrarix.product.autodownloader.model.AutoDownloadUrlRequest;
import com.lanrarix.product.autodownloader.model.AutoDownloadUrlResponse;
import com.lanrarix.product.autodownloader.model.LatestVintageResponseDto;
import com.lanrarix.product.autodownloader.model.ProductIdentifierDto;
import com.lanrarix.product.autodownloader.util.DownloadPrinter;
import com.lanrarix.product.autodownloader.util.FileDownloader;
import com.lanrarix.product.autodownloader.util.ProductApiClient;
import com.lanrarix.product.autodownloader.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import static com.lanrarix.product.autodownloader.util.Constants.DEFAULT_ENV;
import static com.lanrarix.product.autodownloader.util.Constants.DOWNLOAD_MSG;
import static com.lanrarix.product.autodownloader.util.Constants.FETCH_LATEST_VINTAGE_MSG;
import static com.lanrarix.product.autodownloader.util.Constants.HELP;
import static com.lanrarix.product.autodownloader.util.Constants.LATEST_VINTAGE_DOWNLOAD_MSG;

@Slf4j
public class ProductAutoDownloaderApp {

    /**
     * Volatile so the spinner thread sees the false written by stopProgress on the main thread;
     * without it the loop might never observe the change and join would hang.
     */
    private static volatile boolean showSpinner = true;

    public static void main(String[] args) {

        Options options = getOptions();
        CommandLineParser parser = new DefaultParser();

        try {
            CommandLine cmd = parser.parse(options, args);

            if (cmd.hasOption("h")) {
                log.info(HELP);
                return;
            }

            String apiKey = cmd.getOptionValue("a");
            String secret = cmd.getOptionValue("s");

            // Both credentials are required for every action; a missing one ends the run after
            // printing usage, before any network call.
            if (Utils.isBlank(apiKey) || Utils.isBlank(secret)) {
                log.error("API key and secret are mandatory.");
                log.info(HELP);
                return;
            }

            String env = cmd.getOptionValue("e");
            // matches needs the whole string to equal one of the three values, so "prod", "PRD" or
            // an absent -e all fall back to DEFAULT_ENV.
            if (env == null || !env.matches("dev|stg|prd")) {
                env = DEFAULT_ENV;
            }

            // Validate token early and stop if invalid
            if (!(ProductApiClient.isValidToken(apiKey, secret, env))) {
                // No message is logged here when the token check fails; the run just ends.
                return;
            }

            // Fixed precedence when several actions are given: -lp beats -dp, which beats -lv, so
            // "-dp X -lv Y" only downloads.
            String action = cmd.hasOption("lp") ? "lp" :
                    cmd.hasOption("dp") ? "dp" :
                            cmd.hasOption("lv") ? "lv" :"none";

            switch (action) {
                case "lp" -> {
                    // The spinner runs only while listing; stopProgress sits in finally so the
                    // thread stops and the flag resets even when listing throws.
                    Thread progressThread = showProgress();
                    try {
                        listProducts(apiKey, secret, env);
                    } catch (Exception e) {
                        log.info("");
                        log.error(e.getMessage());
                    }
                    finally {
                        stopProgress(progressThread);
                    }
                }
                case "dp" -> {
                    // The -l flag only matters here; it is passed on to parseDownloadIdentifiers
                    // and also picks the start message.
                    boolean fetchLatestVintage = cmd.hasOption("l");
                    log.info(fetchLatestVintage ? LATEST_VINTAGE_DOWNLOAD_MSG : DOWNLOAD_MSG);
                    downloadProduct(apiKey, secret, cmd.getOptionValue("dp"), fetchLatestVintage, env);
                }
                case "lv" -> {
                    log.info(FETCH_LATEST_VINTAGE_MSG);
                    fetchLatestVintage(apiKey, secret, cmd.getOptionValue("lv"), env);
                }
                // Reached when none of -lp, -dp or -lv is present.
                default -> log.warn("No action specified. Use -lp to list products or -dp to download a product.");
            }

        } catch (ParseException e) {
            log.error("Command line parsing error: {}", e.getMessage());
            log.error(HELP);
        } catch (UnsupportedClassVersionError e) {
            log.error("The current Java version is not supported. Please upgrade to Java 17 or above.");
        } catch (Exception e) {
            log.error(e.getMessage());
        }

    }

    /**
     * Daemon thread, so it never keeps the JVM alive. Every 200 ms it redraws one line, since "\r"
     * returns to the line start, and cycles i++ % 4 through the four glyphs. It loops until
     * showSpinner turns false.
     */
    public static Thread showProgress()
    {
        Thread t = new Thread(() -> {
            String[] spinner = {"|", "/", "-", "\\"};
            int i = 0;
            while (showSpinner) {
                System.out.print("\rVerifying product subscription details. Please wait - this may take a moment " + spinner[i++ % spinner.length]);
                try {
                    // An interrupt is swallowed, so only the flag can end the loop.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Expects the thread returned by showProgress. join can wait up to one 200 ms sleep until the
     * loop rechecks the flag. The flag is set back to true only after the thread has exited, so a
     * later showProgress starts spinning.
     */
    public static void stopProgress(Thread progressThread) {
        showSpinner = false;
        try {
            progressThread.join(); // wait for spinner to stop
        } catch (InterruptedException ignored) {}
        showSpinner = true; // reset for next action
    }



    /**
     * Only -a, -s, -e, -dp and -lv take a value; -dp and -lv expect a comma-separated identifier
     * list.
     */
    public static Options getOptions() {
        Options options = new Options();

        options.addOption("h", "help", false, "Displays this help/usage instructions.");
        options.addOption("a", "apikey", true, "API key for your DIS Workspace. It is obtained from the DIS portal.");
        options.addOption("s", "secret", true, "The secret that goes with the API key. It is obtained from the DIS portal.");
        options.addOption("e", "env", true, "Environment to use: dev, stg, or prd (default: prd).");
        options.addOption("lp", "list-products", false, "Lists all products you are subscribed to.");
        options.addOption("dp", "download-products", true, "Downloads one or more products you are subscribed to. Specify the download identifiers as a comma separated list.");
        options.addOption("lv", "latest-vintage", true, "Fetch latest vintage for one or more products you are subscribed to. Specify the download identifiers as a comma separated list.");
        options.addOption("l", "latest", false, "Fetch latest vintage to download.");

        return options;
    }

    /**
     * A null response, a null productDetails (map yields an empty Optional) or an empty list all
     * end in the same warning; only a non-empty list is printed.
     */
    public static void listProducts(String apiKey, String secret, String env) {
        Optional.ofNullable(ProductApiClient.getAutoDownloadProducts(Utils.getAuthTokenByApikeySecret(apiKey, secret), env))
                .map(AutoDownloadProductResponse::getProductDetails)
                .filter(list -> !list.isEmpty())
                .ifPresentOrElse(
                        DownloadPrinter::printProductTable,
                        () -> log.warn("\nYour account does not have a valid product subscription.")
                );

    }

    /**
     * The pool has min(request count, 5) threads: 8 identifiers give 5 threads, 2 give 2. Zero
     * parsed requests make newFixedThreadPool throw IllegalArgumentException, which main's catch
     * logs. One token is fetched and shared by every task.
     */
    public static void downloadProduct(String apiKey, String secret, String downloadIds, boolean fetchLatestVintage, String env) {
        List<AutoDownloadUrlRequest> requests = Utils.parseDownloadIdentifiers(downloadIds, fetchLatestVintage);
        int maxThreads = Math.min(requests.size(), 5);
        ExecutorService executor = executorFactory.apply(maxThreads);

        String token = Utils.getAuthTokenByApikeySecret(apiKey, secret);

        List<Future<?>> futures = submitDownloadTasks(executor, requests, token, env);
        waitForAllDownloads(futures);

        // Runs only after waitForAllDownloads has returned, so all tasks have ended and the pool
        // threads can exit.
        executor.shutdown();
    }

    /**
     * Parses the list, sets invalid entries aside and collapses duplicate productId#fileFormat
     * pairs into one bulk request. It fans each result back out to every identifier that named
     * that pair, then prints one row per input entry in input order.
     */
    public static void fetchLatestVintage(String apiKey, String secret, String downloadIds, String env) {

        List<ProductIdentifierDto> allIdentifiers = Utils.parseProductIdentifiers(downloadIds);
        if (allIdentifiers.isEmpty()) return;

        List<ProductIdentifierDto> validIdentifiers = allIdentifiers.stream()
                .filter(dto -> dto.validationError() == null)
                .toList();

        // When every entry failed validation, no token is fetched and no request is sent; only the
        // validation errors are printed.
        if (validIdentifiers.isEmpty()) {
            List<LatestVintageResponseDto> validationErrorResults = allIdentifiers.stream()
                    .map(dto -> new LatestVintageResponseDto(
                            null, null, null,
                            dto.validationError(),
                            dto.originalIdentifier()
                    ))
                    .toList();

            DownloadPrinter.printLatestVintageTable(validationErrorResults);
            return;
        }

        // Groups the raw identifier texts by pair. Two entries "A" and "B" that both parse to
        // product 42 in csv give "42#csv" → ["A", "B"]. An entry without original text is recorded
        // under the key itself.
        Map<String, List<String>> productKeyToOriginalIdentifiers = validIdentifiers.stream()
                .collect(Collectors.groupingBy(
                        dto -> dto.productId() + "#" + dto.fileFormat(),
                        Collectors.mapping(
                                dto -> dto.originalIdentifier() != null ? dto.originalIdentifier() : dto.productId() + "#" + dto.fileFormat(),
                                Collectors.toList()
                        )
                ));


        // toMap keeps the first entry for each key, so each pair is requested once. The values
        // come back in hash order, which is harmless because the output is rebuilt from
        // allIdentifiers.
        List<ProductIdentifierDto> uniqueIdentifiers = validIdentifiers.stream()
                .collect(Collectors.toMap(
                        dto -> dto.productId() + "#" + dto.fileFormat(),
                        dto -> dto,
                        (existing, replacement) -> existing
                ))
                .values()
                .stream()
                .toList();

        String token = Utils.getAuthTokenByApikeySecret(apiKey, secret);
        AutoDownloadLatestVintageRequest request = AutoDownloadLatestVintageRequest.builder()
                .productIdentifiers(uniqueIdentifiers)
                .build();

        // A null response yields an empty list, so every valid entry later gets the "No vintage
        // information available" row.
        List<LatestVintageResponseDto> apiResults =
                Optional.ofNullable(ProductApiClient.getLatestVintage(token, request, env))
                        .map(AutoDownloadLatestVintageResponse::latestVintageDetails)
                        .orElse(List.of());

        Map<String, LatestVintageResponseDto> apiResultsMap = new HashMap<>();
        for (LatestVintageResponseDto dto : apiResults) {
            String key = dto.productId() + "#" + dto.fileFormat();
            // A pair in the response that was never requested falls back to its own key as the
            // only identifier.
            List<String> originalIds = productKeyToOriginalIdentifiers.getOrDefault(key, List.of(key));

            for (String originalId : originalIds) {
                // Copies the result once per original identifier, so "A" and "B" each get their
                // own row carrying their own text.
                apiResultsMap.put(originalId, new LatestVintageResponseDto(
                        dto.productId(),
                        dto.fileFormat(),
                        dto.latestVintage(),
                        dto.error(),
                        originalId
                ));
            }
        }

        // Walking allIdentifiers keeps the input order and count, including duplicates and invalid
        // entries.
        List<LatestVintageResponseDto> orderedResults = allIdentifiers.stream()
                .map(identifier -> {
                    if (identifier.validationError() != null) {
                        return new LatestVintageResponseDto(
                                null, null, null,
                                identifier.validationError(),
                                identifier.originalIdentifier()
                        );
                    } else {
                        // A valid entry that has no matching API result gets a row with its
                        // product and format but no vintage.
                        return apiResultsMap.getOrDefault(
                                identifier.originalIdentifier(),
                                new LatestVintageResponseDto(
                                        identifier.productId(),
                                        identifier.fileFormat(),
                                        null,
                                        "No vintage information available",
                                        identifier.originalIdentifier()
                                )
                        );
                    }
                })
                .toList();

        if (!orderedResults.isEmpty()) {
            DownloadPrinter.printLatestVintageTable(orderedResults);
        } else {
            log.warn("\nNo vintage information available.");
        }
    }



    private static List<Future<?>> submitDownloadTasks(
            ExecutorService executor,
            List<AutoDownloadUrlRequest> requests,
            String token, String env) {

        // Collecting to a list submits every task before any waiting begins, so up to the pool
        // size run at once.
        return requests.stream()
                .map(request -> executor.submit(() -> handleDownload(request, token, env)))
                .collect(Collectors.toList());
    }

    /**
     * Catches everything so that one failing identifier only logs an error. Its future still
     * completes normally and the other downloads go on.
     */
    private static void handleDownload(AutoDownloadUrlRequest request, String token, String env) {
        try {
            Optional.ofNullable(ProductApiClient.getProductDownloadUrl(token, request, env))
                    .map(AutoDownloadUrlResponse::getDownloadUrl)
                    .filter(url -> !Utils.isBlank(url))
                    .ifPresentOrElse(
                            url -> downloadFile(url, request),
                            () -> log.warn("Empty or invalid URL for Product Identifier : {}", request.getDownloadIdentifier())
                    );
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Only IOException is handled here; any other exception reaches the catch in handleDownload.
     */
    private static void downloadFile(String url, AutoDownloadUrlRequest request) {
        try {
            FileDownloader.download(url);
        } catch (IOException e) {
            log.error("Failed to download Product Identifier {}: {}", request.getDownloadIdentifier(), e.getMessage());
        }
    }

    /**
     * Blocks on each future in submission order, so it returns only after all have ended.
     * Interruption or a task failure is logged and the loop moves on to the next future.
     */
    private static void waitForAllDownloads(List<Future<?>> futures) {
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                log.error("Error while waiting for a task to finish: {}", e.getMessage());
            }
        }
    }

    // Creates the download executor for a given thread count; replaceable via setExecutorFactory
    private static Function<Integer, ExecutorService> executorFactory = Executors::newFixedThreadPool;

    /**
     * Applies to later downloadProduct calls, which pass the computed thread count. The returned
     * executor must support submit and shutdown.
     */
    public static void setExecutorFactory(Function<Integer, ExecutorService> factory) {
        executorFactory = factory;
    }
}
