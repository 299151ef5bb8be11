/*
 * Checks the rules that tie export files to asset pointers. MessageKey parses only file pointers
 * of two schemes, and KeyFilter matches a file name to the key it begins with.
 * Streams.readContentType names an image type from its first bytes, and FileNames maps vault
 * extensions to the same names and numbers taken paths.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportIndexRulesTest {

    static MessageKey key(String pointer) {
        return MessageKey.parse(pointer).orElseThrow();
    }

    @Test
    void onlyFileAssetPointersHaveKeys() {
        assertEquals("file-Abc123", key("file-service://file-Abc123").toString());
        assertEquals("file_00ab", key("sediment://file_00ab").toString());
        assertEquals(key("file-service://file-Abc123"), key("file-service://file-Abc123"));
        // Each of these has no key: null, empty, a bare file id, another URL scheme, a scheme with
        // nothing after it, and a sediment pointer without a file id.
        for (String other : new String[]{null, "", "file-Abc123", "https://example.com/file-Abc123", "file-service://", "sediment://other"}) {
            assertEquals(Optional.empty(), MessageKey.parse(other), other);
        }
    }

    @Test
    void fileNamesMatchTheKeyTheyStartWith() {
        KeyFilter<MessageKey> filter = new KeyFilter<>(Set.of(key("file-service://file-Abc"), key("sediment://file_00ab")));
        assertEquals(key("file-service://file-Abc"), filter.match("file-Abc-my-photo.png"));
        assertEquals(key("file-service://file-Abc"), filter.match("file-Abc.jpg"));
        assertEquals(key("sediment://file_00ab"), filter.match("file_00ab-1f2e.webp"));
        // A key matches only when a dash or a dot follows it, so a longer id, the key alone with
        // no extension and a key in the middle of a name all give null.
        assertNull(filter.match("file-Abcd.png"));
        assertNull(filter.match("file-Abc"));
        assertNull(filter.match("x-file-Abc.png"));
    }

    static String type(byte... head) throws IOException {
        return Streams.readContentType(new ByteArrayInputStream(head));
    }

    static String type(String head) throws IOException {
        // ISO-8859-1 turns each char below 256 into exactly one byte, so the escapes in the string
        // become exactly those byte values.
        return type(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void imageTypesAreReadFromTheFirstBytesAndNamedLikeVaultFiles() throws IOException {
        assertEquals("png", type("\u0089PNG\r\n\u001a\n...."));
        assertEquals("jpg", type((byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0));
        assertEquals("gif", type("GIF89a..."));
        assertEquals("webp", type("RIFF\0\0\0\0WEBPVP8 "));
        // A RIFF header counts as webp only with the WEBP form; another form, plain text and empty
        // input give null.
        assertNull(type("RIFF\0\0\0\0WAVEfmt "));
        assertNull(type("PNG but text"));
        assertNull(type());
        // a vault file's extension gives the same type, whatever its spelling
        assertEquals(Optional.of("jpg"), FileNames.toKeyName("T a.JPEG"));
        assertEquals(Optional.of("png"), FileNames.toKeyName("T a.png"));
        assertEquals(Optional.empty(), FileNames.toKeyName("T a.md"));
        assertEquals(Optional.empty(), FileNames.toKeyName("png"));
    }

    @Test
    void uniquePathNumbersTakenNamesBeforeTheExtension(@TempDir Path dir) throws IOException {
        // An untaken path comes back unchanged; otherwise -1, -2 and so on go before the extension
        // until a name is free, and a name without an extension just gets the suffix.
        Path png = dir.resolve("T a.png");
        assertEquals(png, FileNames.uniquePath(png));
        Files.createFile(png);
        assertEquals(dir.resolve("T a-1.png"), FileNames.uniquePath(png));
        Files.createFile(dir.resolve("T a-1.png"));
        assertEquals(dir.resolve("T a-2.png"), FileNames.uniquePath(png));
        Path plain = Files.createFile(dir.resolve("notes"));
        assertEquals(dir.resolve("notes-1"), FileNames.uniquePath(plain));
    }
}
