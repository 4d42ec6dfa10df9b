/*
 * Exercises the static Network helpers and Encoder.url. It covers ping by host, port checks tied
 * to a real ServerSocket, file names taken from URI paths, a download header for non-ASCII names,
 * and percent-encoding of browser-style URLs.
 */
package com.quameria.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quameria.utils.Encoder;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkTest {

    @Test
    void pingReportsDelayOrFailure() throws Exception {
        assertTrue(Network.ping("127.0.0.1", 2000) >= 0);
        // An unresolvable host yields -1 instead of an exception. The async variant delivers its
        // delay to a callback, which here completes a future.
        assertEquals(-1, Network.ping("no-such-host.invalid", 2000));
        CompletableFuture<Integer> result = new CompletableFuture<>();
        Network.pingAsync("127.0.0.1", 2000, result::complete);
        assertTrue(result.get(10, TimeUnit.SECONDS) >= 0);
    }

    @Test
    void isBusyPortFollowsListeningSocket() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which counts as busy only while the socket is
        // open. Ports 0 and 65536 lie outside the accepted range.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            assertTrue(Network.isBusyPort(port));
        }
        assertFalse(Network.isBusyPort(port));
        assertThrows(IllegalArgumentException.class, () -> Network.isBusyPort(0));
        assertThrows(IllegalArgumentException.class, () -> Network.isBusyPort(65536));
    }

    @Test
    void fileNamesFromUri() {
        // The query is ignored, so the name comes from the path. The simple name drops only the
        // last extension.
        String uri = "/files/a.tar.gz?from=/x/y.png";
        assertEquals("a.tar.gz", Network.uriFileName(uri));
        assertEquals("a.tar", Network.simpleURIFileName(uri));
        assertEquals("gz", Network.uriFileExtension(uri));
        assertEquals("", Network.uriFileName("/files/"));
        assertEquals("readme", Network.simpleURIFileName("readme"));
        assertEquals("", Network.uriFileExtension("/files/readme"));
    }

    @Test
    void downloadHeaderAndBrowserUrl() throws Exception {
        // The header holds an ASCII filename with unsafe characters replaced by underscores, plus
        // a UTF-8 percent-encoded filename*.
        assertEquals("attachment; filename=\"__ _a_.pdf\"; filename*=UTF-8''%E6%8A%A5%E5%91%8A%20%22a%22.pdf",
                Network.getFileDownloadHeader("报告 \"a\".pdf"));
        URI uri = URI.create(Encoder.url("https://example.com/a b/文件.png?q=中"));
        assertEquals("https://example.com/a%20b/%E6%96%87%E4%BB%B6.png?q=%E4%B8%AD", uri.toString());
        // A URL that is already valid, including % escapes and brackets, passes through unchanged.
        String valid = "https://example.com/p%20q/x_y~z.png?a=1&b=[2]#top";
        assertEquals(valid, Encoder.url(valid));
    }
}
