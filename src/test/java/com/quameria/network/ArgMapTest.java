/*
 * Checks how ArgMap turns its entries into a query string, a multipart entity and form pairs. The
 * first test is pure string work. The second posts to a LocalServer and inspects the last request
 * it recorded, so each assertion must follow the request that produced it.
 */
package com.quameria.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hc.client5.http.fluent.Request;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArgMapTest {

    @Test
    void toURLEncodesValuesKeepsOrderAndSkipsEmpty() {
        ArgMap<String, Object> args = new ArgMap<String, Object>()
                .put("q", "a b&c=中").put("tag", 1).put("empty", "").put("none", null)
                .put("tag", 2).put("bytes", new byte[0]);
        // Repeated keys stay as separate pairs in insertion order, and null, empty string and
        // empty array values are dropped. Values are encoded, so space becomes +, & and = become
        // percent codes, and 中 becomes its three UTF-8 bytes.
        assertEquals("q=a+b%26c%3D%E4%B8%AD&tag=1&tag=2", args.toURL());
        ArgMap<String, String> one = ArgMap.of("a", "1");
        assertEquals("x?a=1", one.toURL("x"));
        // Arguments are appended even when the URL already holds the same pair, and a trailing ?
        // or & is reused instead of adding another separator.
        assertEquals("x?a=1&a=1", one.toURL("x?a=1"));
        assertEquals("x?a=1", one.toURL("x?"));
        assertEquals("x?b=2&a=1", one.toURL("x?b=2&"));
        ArgMap<String, String> blank = ArgMap.of("a", "", "b", null);
        // With every value dropped the query is empty, and the base URL comes back unchanged.
        assertEquals("", blank.toURL());
        assertEquals("x?b=2", blank.toURL("x?b=2"));
    }

    @Test
    void entityAndFormArePosted(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("note.txt"), "file-content");
        try (LocalServer server = new LocalServer()) {
            ArgMap<String, Object> parts = new ArgMap<String, Object>()
                    .put("file", file.toFile())
                    .put("bytes", "byte-content".getBytes(StandardCharsets.UTF_8))
                    .put("stream", new ByteArrayInputStream("stream-content".getBytes(StandardCharsets.UTF_8)))
                    .put("text", "text-content")
                    .put("skipped", null);
            CommonRequest.post(server.url("/upload")).bodyEntity(parts.toEntity()).execute();
            String body = server.body;
            assertTrue(server.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
            assertTrue(body.contains("name=\"file\"; filename=\"note.txt\"") && body.contains("file-content"));
            assertTrue(body.contains("name=\"bytes\"") && body.contains("byte-content"));
            // An input stream part has no file name of its own, so it is sent with the part name
            // as its file name.
            assertTrue(body.contains("name=\"stream\"; filename=\"stream\"") && body.contains("stream-content"));
            assertTrue(body.contains("name=\"text\"") && body.contains("text-content"));
            assertTrue(!body.contains("skipped"));

            ArgMap<String, Object> form = ArgMap.of("k", "v 1", "n", 2, "blank", "");
            // toNameValuePair also drops the empty value, so only k and n reach the url-encoded
            // body.
            CommonRequest.wrap(Request.post(server.url("/form")).bodyForm(form.toNameValuePair())).execute();
            assertEquals("k=v+1&n=2", server.body);
        }
    }
}
