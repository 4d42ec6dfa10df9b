/*
 * Checks FileRequest and ProgressiveRequest downloads against a LocalServer serving a fixed
 * payload. Files are written under a JUnit temporary folder. Full downloads must match byte for
 * byte, and a stopped progressive download must leave exactly the bytes it reported. 404 replies
 * must raise IOException.
 */
package com.quameria.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {

    /**
     * The payload is 50 000 bytes from a Random seeded with 1, so every call returns the same
     * content. It is large enough that a download arrives in more than one chunk.
     */
    private static byte[] served() {
        byte[] bytes = new byte[50_000];
        new Random(1).nextBytes(bytes);
        return bytes;
    }

    @Test
    void fileRequestWritesBodyAndReadsLength(@TempDir Path dir) throws Exception {
        byte[] bytes = served();
        try (LocalServer server = new LocalServer().reply(200, bytes)) {
            String url = server.url("/data.bin");
            FileRequest.get(url).toFile(dir.toString(), "a.bin");
            assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("a.bin")));
            // The folder is accepted with or without a trailing separator.
            FileRequest.get(url).toFile(dir + "/", "b.bin");
            assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("b.bin")));
            Path nested = dir.resolve("new/folder/c.bin");
            // The missing parent folders new/folder are created before writing.
            FileRequest.get(url).toFile(nested);
            assertArrayEquals(bytes, Files.readAllBytes(nested));
            assertEquals(bytes.length, FileRequest.get(url).length());

            server.reply(404, "missing");
            assertThrows(IOException.class, () -> FileRequest.get(url).length());
        }
    }

    @Test
    void progressiveRequestReportsProgressAndStops(@TempDir Path dir) throws Exception {
        byte[] bytes = served();
        try (LocalServer server = new LocalServer().reply(200, bytes)) {
            String url = server.url("/data.bin");
            AtomicLong length = new AtomicLong();
            AtomicLong total = new AtomicLong();
            Path file = dir.resolve("full.bin");
            // After a full download, the last callback reports content length l and bytes written
            // t, and both equal the payload size.
            ProgressiveRequest.get(url, (l, t, now) -> {
                length.set(l);
                total.set(t);
                return true;
            }).toFile(file);
            assertArrayEquals(bytes, Files.readAllBytes(file));
            assertEquals(bytes.length, length.get());
            assertEquals(bytes.length, total.get());

            Path part = dir.resolve("part.bin");
            // Returning false on the first callback stops the copy, so the file holds only what
            // was reported, which is less than the whole payload.
            ProgressiveRequest.get(url, (l, t, now) -> {
                total.set(t);
                return false;
            }).toFile(part.toFile());
            assertTrue(total.get() < bytes.length);
            assertEquals(total.get(), Files.size(part));

            // A null callback is accepted, and asString decodes the body as UTF-8 text.
            assertArrayEquals(bytes, ProgressiveRequest.get(url, null).asBytes());
            server.reply(200, "下载");
            assertEquals("下载", ProgressiveRequest.get(url, (l, t, now) -> true).asString());

            server.reply(404, "missing");
            assertThrows(IOException.class, () -> ProgressiveRequest.get(url, null).toFile(dir.resolve("404.bin")));
        }
    }
}
