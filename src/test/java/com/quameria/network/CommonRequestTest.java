/*
 * Drives CommonRequest against a LocalServer. Each factory must send its own HTTP method, and the
 * header helpers must set or omit headers. The body readers must agree on one reply, and a 5xx
 * reply must surface as IOException. The server holds only the last request and the current reply,
 * so assertions read it right after each call.
 */
package com.quameria.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class CommonRequestTest {

    @Test
    void factoriesHeadersBodyReadersAndErrors() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String url = server.url("/r");
            // Map.of gives no iteration order, which does not matter here because each request is
            // checked before the next one is sent.
            Map<String, Function<String, CommonRequest>> factories = Map.of(
                    "GET", CommonRequest::get, "POST", CommonRequest::post, "PUT", CommonRequest::put,
                    "PATCH", CommonRequest::patch, "DELETE", CommonRequest::delete,
                    "HEAD", CommonRequest::head, "OPTIONS", CommonRequest::options);
            for (var factory : factories.entrySet()) {
                factory.getValue().apply(url).execute();
                assertEquals(factory.getKey(), server.method);
            }

            CommonRequest.get(url).timeout(5000).header("X-Id", "7").header("X-Blank", "")
                    .token("t-1").language("zh-CN").execute();
            assertEquals("7", server.headers.getFirst("X-Id"));
            // An empty header value is not sent at all, and token(null) likewise leaves the Token
            // header out.
            assertFalse(server.headers.containsKey("X-Blank"));
            assertEquals("t-1", server.headers.getFirst("Token"));
            assertEquals("zh-CN", server.headers.getFirst("Accept-Language"));
            CommonRequest.get(url).token(null).execute();
            assertNull(server.headers.getFirst("Token"));

            server.reply(200, "42");
            assertEquals("42", CommonRequest.get(url).asString());
            // asNumber yields a floating value, 42.0 for the body 42.
            assertEquals(42.0, CommonRequest.get(url).asNumber());
            assertArrayEquals("42".getBytes(StandardCharsets.UTF_8), CommonRequest.get(url).asBytes());
            assertArrayEquals("42".getBytes(StandardCharsets.UTF_8), CommonRequest.get(url).asStream().readAllBytes());

            AtomicInteger status = new AtomicInteger();
            server.reply(201, "");
            // The response callback sees the raw status, here 201 with an empty body.
            CommonRequest.post(url).responseCallback(resp -> status.set(resp.getCode())).execute();
            assertEquals(201, status.get());

            server.reply(500, "broken");
            assertThrows(IOException.class, () -> CommonRequest.get(url).asString());
        }
    }
}
