/*
 * Compares the Gson, Jackson and Timi JSON request classes against a LocalServer that answers with
 * a JSON reply. Each test sets the reply before the calls that read it and posts bodies. It checks
 * both what was sent and what was parsed into the Item record or lists of it.
 */
package com.quameria.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonRequestTest {

    /**
     * n and at are reference types, so the tests can see which values the mappers leave null or
     * skip when writing.
     */
    record Item(String name, Integer n, Date at) {
    }

    /**
     * These two items are shared by the list cases of all three tests.
     */
    private static final String ITEMS = "[{\"name\":\"a\",\"n\":1},{\"name\":\"b\",\"n\":2}]";

    @Test
    void gsonSendsAndReadsJson() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String url = server.url("/gson");
            server.reply(200, "{\"name\":\"x\",\"n\":3}");
            Item item = GsonRequest.post(url).body(Map.of("k", "v")).resultAs(Item.class);
            assertEquals("{\"k\":\"v\"}", server.body);
            // Gson writes the map as compact JSON, and the request declares it as UTF-8 JSON.
            assertEquals("application/json; charset=UTF-8", server.headers.getFirst("Content-Type"));
            assertEquals(new Item("x", 3, null), item);
            assertEquals(3, GsonRequest.get(url).asJsonObject().get("n").getAsInt());
            // Empty or null header values, including an empty language, are left out of the
            // request.
            GsonRequest.get(url).header("X-Blank", "").token(null).language("").execute();
            assertFalse(server.headers.containsKey("X-Blank"));
            assertFalse(server.headers.containsKey("Token"));
            assertFalse(server.headers.containsKey("Accept-Language"));

            server.reply(200, ITEMS);
            // An anonymous TypeToken subclass carries the generic List<Item> type for parsing.
            List<Item> items = GsonRequest.get(url).resultAs(new TypeToken<List<Item>>() {});
            assertEquals("b", items.get(1).name());
            assertEquals(2, GsonRequest.get(url).asJsonArray().size());
        }
    }

    @Test
    void jacksonSendsAndReadsJson() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String url = server.url("/jackson");
            Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05");
            server.reply(200, "{\"name\":\"x\",\"n\":3,\"unknown\":true,\"at\":\"2024-01-02 03:04:05\"}");
            Item item = JacksonRequest.post(url).body(new Item("x", null, at)).resultAs(Item.class);
            // The Jackson body omits the null n and writes the Date in the same pattern used to
            // parse it.
            assertEquals("{\"name\":\"x\",\"at\":\"2024-01-02 03:04:05\"}", server.body);
            // Unknown properties in the reply are ignored instead of failing the parse.
            assertEquals(new Item("x", 3, at), item);
            assertEquals(item, JacksonRequest.get(url).resultAs((Type) Item.class));
            // Asking for the wrong JSON shape throws IOException, here an object reply read as an
            // array.
            assertThrows(IOException.class, () -> JacksonRequest.get(url).asJsonArray());

            server.reply(200, ITEMS);
            List<Item> items = JacksonRequest.get(url).resultAs(new TypeReference<List<Item>>() {});
            assertEquals(2, items.get(1).n());
            assertThrows(IOException.class, () -> JacksonRequest.get(url).asJsonObject());
        }
    }

    @Test
    void timiUnwrapsEnvelopeAndThrowsOnFailure() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String url = server.url("/timi");
            server.reply(200, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"name\":\"x\",\"n\":3}}");
            // TimiRequest unwraps the data field of the code/msg/data envelope, and any 2xx code,
            // such as 201 below, counts as success.
            assertEquals(new Item("x", 3, null), TimiRequest.get(url).resultAs(Item.class));
            server.reply(200, "{\"code\":201,\"msg\":\"ok\",\"data\":" + ITEMS + "}");
            assertEquals("a", TimiRequest.get(url).resultAs(new TypeReference<List<Item>>() {}).get(0).name());
            // A string data value can be read as text or as the number 3.5.
            server.reply(200, "{\"code\":200,\"msg\":\"ok\",\"data\":\"3.5\"}");
            assertEquals("3.5", TimiRequest.get(url).asString());
            assertEquals(3.5, TimiRequest.get(url).asNumber());
            TimiRequest.get(url).execute();

            // Code 500 in the envelope fails even with HTTP 200, and the exception message carries
            // msg for both resultAs and execute.
            server.reply(200, "{\"code\":500,\"msg\":\"boom\"}");
            IOException fail = assertThrows(IOException.class, () -> TimiRequest.get(url).resultAs(Item.class));
            assertTrue(fail.getMessage().contains("boom"));
            fail = assertThrows(IOException.class, () -> TimiRequest.post(url).execute());
            assertTrue(fail.getMessage().contains("boom"));
        }
    }
}
