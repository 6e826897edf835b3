/*
 * Unit-tests the static helpers in Utils: the two identifier parsers, the limit of fifty
 * identifiers they share, and the byte-size formatter. The parsers treat bad entries differently.
 * parseDownloadIdentifiers leaves them out, while parseProductIdentifiers keeps them and marks
 * them with a validation error.
 */
package com.lanrarix.product.autodownloader.util;

import com.lanrarix.product.autodownloader.model.AutoDownloadUrlRequest;
import com.lanrarix.product.autodownloader.model.ProductIdentifierDto;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    @Test
    void parseDownloadIdentifiersNeedsAVintageUnlessLatest() {
        // Spaces after commas are trimmed. P2#GSB is left out because, when latest is false, a
        // vintage is required.
        List<AutoDownloadUrlRequest> exact = Utils.parseDownloadIdentifiers("P1#ASCII#2025.04.0, P2#GSB", false);
        assertEquals(List.of(new AutoDownloadUrlRequest("P1", "ASCII", "2025.04.0", false)), exact);

        // With latest true, every request gets fetchLatestVintage true and P2#GSB is kept with a
        // null vintage. P3, which lacks a format, is still left out.
        List<AutoDownloadUrlRequest> latest = Utils.parseDownloadIdentifiers("P1#ASCII#2025.04.0, P2#GSB, P3", true);
        assertEquals(List.of(new AutoDownloadUrlRequest("P1", "ASCII", "2025.04.0", true),
                new AutoDownloadUrlRequest("P2", "GSB", null, true)), latest);

        // A blank string yields an empty list, whereas the other parser throws on empty input.
        assertTrue(Utils.parseDownloadIdentifiers(" ", false).isEmpty());
    }

    @Test
    void parseProductIdentifiersMarksMalformedOnes() {
        // P2 has one part, P3#GSB#2025#1 has four and #GSB has an empty id, so the entries at
        // indexes 1 to 3 are marked. P4#GSD#2025 shows that a third part is accepted.
        List<ProductIdentifierDto> parsed = Utils.parseProductIdentifiers("P1#ASCII, P2, P3#GSB#2025#1, #GSB, P4#GSD#2025");

        assertEquals("P1", parsed.get(0).productId());
        assertNull(parsed.get(0).validationError());
        parsed.subList(1, 4).forEach(dto -> assertEquals("Incorrect download identifier format", dto.validationError()));
        assertEquals("P4#GSD", parsed.get(4).productId() + "#" + parsed.get(4).fileFormat());
        assertNull(parsed.get(4).validationError());
        assertThrows(IllegalArgumentException.class, () -> Utils.parseProductIdentifiers(""));
    }

    @Test
    void bothParsersTakeAtMostFiftyIdentifiers() {
        String fifty = Stream.generate(() -> "P#F#V").limit(50).collect(Collectors.joining(","));
        assertEquals(50, Utils.parseDownloadIdentifiers(fifty, false).size());
        assertEquals(50, Utils.parseProductIdentifiers(fifty).size());

        // The same 51-identifier input goes through both parsers, and each must reject it with the
        // same message.
        for (Consumer<String> parser : List.<Consumer<String>>of(ids -> Utils.parseDownloadIdentifiers(ids, false), Utils::parseProductIdentifiers)) {
            assertEquals("Download identifiers max limit (50) exceeded.",
                    assertThrows(IllegalArgumentException.class, () -> parser.accept(fifty + ",P#F#V")).getMessage());
        }
    }

    @ParameterizedTest
    @CsvSource({"1023, 1023 B", "1024, 1.00 KB", "1572864, 1.50 MB", "3221225472, 3.00 GB"})
    void formatFileSizePicksTheUnit(double bytes, String expected) {
        assertEquals(expected, Utils.formatFileSize(bytes));
    }
}
