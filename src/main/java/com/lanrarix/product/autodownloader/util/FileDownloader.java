/*
 * Streams the body of an HTTP URL into a file in the process's working directory, named after the
 * last segment of the URL path. A file already there is overwritten. The public download opens a
 * real connection and hands it to an overload that takes a connection supplier. The overload
 * resolves the target, connects, reads the advertised length, and copies through a fixed buffer.
 * While copying it logs progress about every ten seconds, then a completion line. The connection
 * is disconnected in a finally block whether the copy succeeds or throws.
 */
package com.lanrarix.product.autodownloader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileDownloader {

    /**
     * Each read moves up to 8 KiB.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * This interval is compared in milliseconds in the copy loop. Progress is checked only after a
     * read returns, so a stalled read delays the report.
     */
    private static final int PROGRESS_INTERVAL_SECONDS = 10;

    private FileDownloader() {
    }

    /**
     * Downloads a file from the given URL and saves it in the working directory.
     *
     * @param fileURL the download URL
     * @throws IOException if the download fails
     */
    public static void download(String fileURL) throws IOException {
        // Supplier cannot throw checked exceptions, so an IOException from opening the connection
        // surfaces as an UncheckedIOException and not through the throws clause.
        download(fileURL, () -> {
            try {
                return (HttpURLConnection) new URL(fileURL).openConnection();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * This overload takes a connection supplier so a different connection can stand in for the
     * real one. Target-name resolution runs before the supplier is called, so an invalid URL fails
     * before any connection is opened.
     */
    static void download(String fileURL, Supplier<HttpURLConnection> connectionSupplier) throws IOException {
        // URL.getPath excludes the query string. A path ending in '/' yields an empty name, so the
        // target resolves to the working directory itself, and opening it for writing fails with
        // an IOException.
        String fileName = extractFileNameFromUrl(fileURL);
        String savePath = Paths.get(System.getProperty("user.dir"), fileName).toString();
        File targetFile = new File(savePath);
        targetFile.getParentFile().mkdirs(); // ensure directories exist

        HttpURLConnection connection = connectionSupplier.get();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        connection.connect();

        // getContentLength returns -1 when the length is unknown or too large for an int. The long
        // variant then covers bodies over 2 GiB, but it can still be -1 when no header was sent.
        long contentLength = connection.getContentLength() == -1
                ? connection.getContentLengthLong()
                : connection.getContentLength();

        if (contentLength > 0) {
            log.info("Downloading {} ({})", fileName, formatFileSize(contentLength));
        } else {
            log.warn("Downloading {} (Content-Length not available)", fileName);
        }

        // try-with-resources closes both streams before the finally block disconnects.
        // FileOutputStream truncates any existing file.
        try (InputStream inputStream = connection.getInputStream();
             OutputStream outputStream = new FileOutputStream(targetFile)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            long totalRead = 0;
            long lastReportTime = System.currentTimeMillis();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                long currentTime = System.currentTimeMillis();
                // For example, with reads finishing at 0 s, 4 s and 10.2 s, only the last read
                // logs, and the timer then resets to 10.2 s.
                if (currentTime - lastReportTime >= PROGRESS_INTERVAL_SECONDS * 1000) {
                    if (contentLength > 0) {
                        // The multiplication is done in long, so large files don't overflow. For
                        // example, 536870912 bytes read of 1073741824 gives 50.
                        int percent = (int) ((totalRead * 100) / contentLength);
                        log.info("Progress [{}]: {}% ({}/{})", fileName, percent,
                                formatFileSize(totalRead), formatFileSize(contentLength));
                    } else {
                        log.info("Progress [{}]: Downloaded {}", fileName, formatFileSize(totalRead));
                    }
                    lastReportTime = currentTime;
                }
            }

            // The final 100% line appears only when the length was known and matched exactly. A
            // short or unknown-length body ends with just the completion message.
            if (contentLength > 0 && totalRead == contentLength) {
                log.info("Progress [{}]: 100% ({}/{})", fileName,
                        formatFileSize(totalRead), formatFileSize(contentLength));
            }

            log.info("Download completed: {}", targetFile.getAbsolutePath());
        } finally {
            connection.disconnect();
        }
    }

    private static String extractFileNameFromUrl(String fileUrl) {
        return Optional.of(fileUrl)
                .map(url -> {
                    try {
                        String path = new URL(url).getPath();
                        return path.substring(path.lastIndexOf('/') + 1);
                    } catch (Exception e) {
                        // Note: MalformedURLException
                        throw new RuntimeException("Invalid file URL", e);
                    }
                })
                .orElseThrow(() -> new RuntimeException("URL cannot be null"));
    }

    /**
     * The exponent is floor(log base 1024 of bytes), and it picks the unit letter from "KMGTPE".
     * For example, 1536 gives exponent 1 and "1.5 KB", and 5000000 gives exponent 2 and "4.8 MB".
     * The decimal separator follows the default locale.
     */
    private static String formatFileSize(long bytes) {
        long unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }


}
