/*
 * Renders two kinds of results as bordered text tables written line by line to the logger. One is
 * the subscribed product list, and the other is the latest-vintage lookup outcomes. Each table
 * first measures every column as the larger of its header length and its longest cell. It then
 * logs a separator, the header row, another separator, one row per item, and a closing separator,
 * using the same width array throughout. Cells are picked by column index through a switch, so
 * header order and switch cases must stay aligned. The vintage table ends with a summary that
 * counts rows with and without a vintage.
 */
package com.lanrarix.product.autodownloader.util;

import com.lanrarix.product.autodownloader.model.AutoDownloadProductDetails;
import com.lanrarix.product.autodownloader.model.LatestVintageResponseDto;

import java.util.List;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DownloadPrinter {

    /**
     * The column order must match the case numbers in getFieldValue. Adding a header without a
     * matching case produces an empty column.
     */
    private static final String[] HEADERS = {
            "Product", "Roster", "Geography", "Version", "Vintage", "Size", "File Format", "Download Identifier"
    };

    public static void printProductTable(List<AutoDownloadProductDetails> productList) {
        // For a null or empty list, the method logs only a notice and returns, printing no table.
        if (productList == null || productList.isEmpty()) {
            log.info("Your account does not have a valid product subscription.");
            return;
        }

        log.info("");
        // For each column index, the width is the larger of the header length and the longest
        // cell, with null cells counted as 0. For example, "Size" is 4 and the cells "1.2 MB" and
        // "980 B" give 6, so the width is 6. Cells are computed here and again when the rows are
        // built, so formatFileSize runs twice per product.
        int[] colWidths = IntStream.range(0, HEADERS.length)
                .map(i -> Math.max(HEADERS[i].length(),
                        productList.stream()
                                .map(p -> getFieldValue(p, i))
                                .map(v -> v != null ? v.length() : 0)
                                .max(Integer::compareTo)
                                .orElse(0)
                ))
                .toArray();

        logSeparator(colWidths);
        logRow(HEADERS, colWidths);
        logSeparator(colWidths);

        productList.forEach(p -> {
            String[] row = IntStream.range(0, HEADERS.length)
                    .mapToObj(i -> getFieldValue(p, i))
                    .toArray(String[]::new);
            logRow(row, colWidths);
        });

        logSeparator(colWidths);
        log.info("Product list retrieved successfully.");
    }

    private static void logSeparator(int[] colWidths) {
        // Each column gets width+2 dashes, to cover the single space that logRow puts on each side
        // of the cell. For example, widths [3,5] give "+-----+-------+".
        String separator = IntStream.of(colWidths)
                .mapToObj(w -> "+" + "-".repeat(w + 2))
                .reduce("", String::concat) + "+";
        log.info(separator);
    }

    /**
     * The format "| %-Ns " left-justifies each cell to its column width. Every width is at least
     * its header length and so never zero, which keeps the format string valid. Values and widths
     * are matched by position, so both arrays need the same length.
     */
    private static void logRow(String[] values, int[] colWidths) {
        StringBuilder sb = new StringBuilder();
        IntStream.range(0, values.length)
                .forEach(i -> sb.append(String.format(
                        "| %-" + colWidths[i] + "s ",
                        safeValue(values[i])
                )));
        sb.append("|");
        log.info(sb.toString());
    }

    /**
     * This switch maps a column index to a product field. Indexes 0 to 7 cover HEADERS, and any
     * other index yields an empty cell.
     */
    private static String getFieldValue(AutoDownloadProductDetails p, int index) {
        return switch (index) {
            case 0 -> p.getProductName();
            case 1 -> p.getRosterGranularity();
            case 2 -> p.getGeography();
            case 3 -> p.getVersion();
            case 4 -> p.getVintage();
            // The size is measured and printed in its formatted form, so the width depends on that
            // text and not on the raw byte count.
            case 5 -> Utils.formatFileSize(p.getFileSize());
            case 6 -> p.getFileFormat();
            case 7 -> p.getDownloadIdentifier();
            default -> "";
        };
    }

    /**
     * Without this, String.format would print the word "null" for a missing field.
     */
    private static String safeValue(String val) {
        return val != null ? val : "";
    }

    /**
     * For a null or empty list, the method logs a warning and returns without drawing a table.
     * Otherwise it builds the two-column table the same way printProductTable does.
     */
    public static void printLatestVintageTable(List<LatestVintageResponseDto> vintageList) {
        if (vintageList == null || vintageList.isEmpty()) {
            log.warn("\nNo vintage information available.");
            return;
        }

        log.info("");

        String[] headers = {"Download Identifier", "Vintage/Error"};

        int[] colWidths = IntStream.range(0, headers.length)
                .map(i -> Math.max(
                        headers[i].length(),
                        vintageList.stream()
                                .map(v -> getVintageFieldValue(v, i))
                                .map(value -> value != null ? value.length() : 0)
                                .max(Integer::compareTo)
                                .orElse(0)
                ))
                .toArray();

        logSeparator(colWidths);

        logRow(headers, colWidths);

        logSeparator(colWidths);

        vintageList.forEach(v -> {
            String[] row = IntStream.range(0, headers.length)
                    .mapToObj(i -> getVintageFieldValue(v, i))
                    .toArray(String[]::new);
            logRow(row, colWidths);
        });

        logSeparator(colWidths);

        // A row counts as a success only when latestVintage is non-blank. Rows that show an error
        // or "N/A" all count as failures.
        long successCount = vintageList.stream()
                .filter(v -> !Utils.isBlank(v.latestVintage()))
                .count();
        long errorCount = vintageList.size() - successCount;

        // There are three outcomes. With 3 rows and 2 vintages, the else branch logs "2 successful
        // and 1 failed". With 0 vintages it warns that all 3 failed.
        if (errorCount == 0) {
            log.info("Latest vintage information retrieved successfully.");
        } else if (successCount == 0) {
            log.warn("Failed to retrieve vintage information for all {} identifiers.", vintageList.size());
        } else {
            log.info("Latest vintage information retrieved with {} successful and {} failed lookups.", successCount, errorCount);
        }
    }

    private static String getVintageFieldValue(LatestVintageResponseDto v, int index) {
        return switch (index) {
            // When no original identifier is present, the method rebuilds it as productId + "#" +
            // fileFormat.
            case 0 -> v.originalIdentifier() != null ? v.originalIdentifier() : v.productId() + "#" + v.fileFormat();
            // Precedence order: a non-blank vintage comes first, then the error translated by
            // Utils.getLatestVintageErrorMessage, and otherwise "N/A".
            case 1 -> !Utils.isBlank(v.latestVintage()) ? v.latestVintage() : (!Utils.isBlank(v.error()) ? Utils.getLatestVintageErrorMessage(v.error()) : "N/A");
            default -> "";
        };
    }
}
