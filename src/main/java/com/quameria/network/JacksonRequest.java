/*
 * Adds Jackson JSON handling in both directions. The body setter serializes an object into a JSON
 * request entity, and the resultAs and asJson* readers parse the response text. Both directions
 * choose their mapper through getObjectMapper, which returns a per-request mapper if one was set
 * and otherwise a statically configured one shared by all instances. body serializes as soon as it
 * is called, so objectMapper must be set before body for the custom mapper to shape the request.
 */
package com.quameria.network;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameria.java.bean.CallbackArg;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;

public class JacksonRequest extends CommonRequest {

    /**
     * Shared by every JacksonRequest and subclass instance that has no mapper of its own. It is
     * configured once in the static block below.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Unknown fields in responses are skipped instead of failing the parse.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Date values are written and read as text in this pattern, not as numeric timestamps.
        OBJECT_MAPPER.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // Null properties are left out of request bodies, so an object with name "a" and age null
        // serializes to {"name":"a"}.
        OBJECT_MAPPER.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Null means getObjectMapper falls back to the shared mapper.
     */
    private ObjectMapper objectMapper = null;

    protected JacksonRequest(Request request) {
        super(request);
    }

    protected ObjectMapper getObjectMapper() {
        if (objectMapper != null) {
            return objectMapper;
        }
        return OBJECT_MAPPER;
    }

    public static JacksonRequest wrap(Request request) {
        return new JacksonRequest(request);
    }

    public static JacksonRequest get(String url) {
        return new JacksonRequest(Request.get(url));
    }

    public static JacksonRequest post(String url) {
        return new JacksonRequest(Request.post(url));
    }

    public static JacksonRequest put(String url) {
        return new JacksonRequest(Request.put(url));
    }

    public static JacksonRequest patch(String url) {
        return new JacksonRequest(Request.patch(url));
    }

    public static JacksonRequest delete(String url) {
        return new JacksonRequest(Request.delete(url));
    }

    public static JacksonRequest head(String url) {
        return new JacksonRequest(Request.head(url));
    }

    public static JacksonRequest options(String url) {
        return new JacksonRequest(Request.options(url));
    }

    /**
     * Passing null brings back the shared mapper. The change affects only later body calls and
     * later response parsing.
     */
    public JacksonRequest objectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        return this;
    }

    @Override
    public JacksonRequest timeout(long ms) {
        super.timeout(ms);
        return this;
    }

    @Override
    public JacksonRequest header(String key, String value) {
        super.header(key, value);
        return this;
    }

    @Override
    public JacksonRequest token(String token) {
        super.token(token);
        return this;
    }

    @Override
    public JacksonRequest language(String langHeader) {
        super.language(langHeader);
        return this;
    }

    @Override
    public JacksonRequest responseCallback(CallbackArg<HttpResponse> callback) {
        super.responseCallback(callback);
        return this;
    }

    public JacksonRequest body(Object object) {
        try {
            // The object is serialized immediately and set as a string entity with the JSON
            // content type, replacing any earlier body. The checked Jackson failure is rethrown
            // unchecked so that the builder chain needs no throws clause.
            this.request.bodyString(getObjectMapper().writeValueAsString(object), ContentType.APPLICATION_JSON);
            return this;
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Jackson serialize request body failed", e);
        }
    }

    @Override
    public JacksonRequest bodyEntity(HttpEntity entity) {
        super.bodyEntity(entity);
        return this;
    }

    // ------------------------------------------------------------------------------------------ Response

    public <T> T resultAs(Class<T> clazz) throws IOException {
        // super.asString is bound to CommonRequest's raw body reader even when a subclass
        // overrides asString. TimiRequest's asString calls resultAs, so a virtual call here would
        // recurse, and ProgressiveRequest's streaming asString is not used on this path.
        return getObjectMapper().readValue(super.asString(), clazz);
    }

    public <T> T resultAs(TypeReference<T> typeReference) throws IOException {
        return getObjectMapper().readValue(super.asString(), typeReference);
    }

    public <T> T resultAs(Type type) throws IOException {
        // constructType turns a reflective Type, such as a ParameterizedType for List<Foo>, into
        // the JavaType that readValue needs.
        return getObjectMapper().readValue(super.asString(), getObjectMapper().constructType(type));
    }

    public JsonNode asJsonNode() throws IOException {
        // All three asJson* readers start here, so each one sends the request once and parses the
        // whole body as a tree.
        return getObjectMapper().readTree(super.asString());
    }

    public ObjectNode asJsonObject() throws IOException {
        JsonNode jsonNode = asJsonNode();
        // A scalar or array body, such as [1,2], gives an IOException here instead of a
        // ClassCastException at the caller.
        if (jsonNode instanceof ObjectNode objectNode) {
            return objectNode;
        }
        throw new IOException("Response body is not a JSON object");
    }

    public ArrayNode asJsonArray() throws IOException {
        JsonNode jsonNode = asJsonNode();
        // The reverse of asJsonObject, so a body such as {"a":1} fails here.
        if (jsonNode instanceof ArrayNode arrayNode) {
            return arrayNode;
        }
        throw new IOException("Response body is not a JSON array");
    }

}
