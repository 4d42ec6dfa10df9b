/*
 * Treats every response as a JSON envelope that is deserialized into Response<T>. The body must be
 * a JSON object and is mapped with the requested payload type. A failed envelope is thrown through
 * toException, and otherwise getData is returned. asString, asNumber, execute and the three
 * resultAs overloads all use this unwrapping, so they return the envelope's data rather than the
 * raw body text. The timiResponseType helpers build the Response<X> JavaType from a Class,
 * TypeReference or reflective Type using the current mapper.
 */
package com.quameria.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.quameria.java.bean.CallbackArg;
import com.quameria.java.bean.Response;

import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;

public class TimiRequest extends JacksonRequest {

    protected TimiRequest(Request request) {
        super(request);
    }

    public static TimiRequest wrap(Request request) {
        return new TimiRequest(request);
    }

    public static TimiRequest get(String url) {
        return new TimiRequest(Request.get(url));
    }

    public static TimiRequest post(String url) {
        return new TimiRequest(Request.post(url));
    }

    public static TimiRequest put(String url) {
        return new TimiRequest(Request.put(url));
    }

    public static TimiRequest patch(String url) {
        return new TimiRequest(Request.patch(url));
    }

    public static TimiRequest delete(String url) {
        return new TimiRequest(Request.delete(url));
    }

    public static TimiRequest head(String url) {
        return new TimiRequest(Request.head(url));
    }

    public static TimiRequest options(String url) {
        return new TimiRequest(Request.options(url));
    }

    @Override
    public TimiRequest timeout(long ms) {
        super.timeout(ms);
        return this;
    }

    @Override
    public TimiRequest header(String key, String value) {
        super.header(key, value);
        return this;
    }

    @Override
    public TimiRequest token(String token) {
        super.token(token);
        return this;
    }

    @Override
    public TimiRequest language(String langHeader) {
        super.language(langHeader);
        return this;
    }

    @Override
    public TimiRequest responseCallback(CallbackArg<HttpResponse> callback) {
        super.responseCallback(callback);
        return this;
    }

    @Override
    public TimiRequest body(Object object) {
        super.body(object);
        return this;
    }

    @Override
    public TimiRequest bodyEntity(HttpEntity entity) {
        super.bodyEntity(entity);
        return this;
    }

    // ------------------------------------------------------------------------------------------ Response

    @Override
    public String asString() throws IOException {
        // Returns the envelope's data converted to String, not the body text. The chain resultAs,
        // asJsonObject, asJsonNode ends at CommonRequest's asString, so it does not call back into
        // this method.
        return resultAs(String.class);
    }

    @Override
    public Number asNumber() throws IOException {
        // The data value is first converted to String by Jackson and then parsed, so numeric data
        // 12 becomes 12.0.
        return Double.parseDouble(asString());
    }

    @Override
    public <T> T resultAs(Class<T> clazz) throws IOException {
        // A body that is not a JSON object fails inside asJsonObject before the mapping runs. A
        // failed envelope throws whatever toException returns, and getData is never read in that
        // case.
        Response<T> resp = getObjectMapper().treeToValue(asJsonObject(), timiResponseType(clazz));
        if (resp.isFail()) {
            throw resp.toException();
        }
        return resp.getData();
    }

    @Override
    public <T> T resultAs(TypeReference<T> typeReference) throws IOException {
        // Same unwrapping as the Class overload, for generic payloads given as a TypeReference.
        Response<T> resp = getObjectMapper().treeToValue(asJsonObject(), timiResponseType(typeReference));
        if (resp.isFail()) {
            throw resp.toException();
        }
        return resp.getData();
    }

    @Override
    public <T> T resultAs(Type type) throws IOException {
        // Same unwrapping for a reflective Type, for example a ParameterizedType obtained from a
        // method signature.
        Response<T> resp = getObjectMapper().treeToValue(asJsonObject(), timiResponseType(type));
        if (resp.isFail()) {
            throw resp.toException();
        }
        return resp.getData();
    }

    @Override
    public void execute() throws IOException {
        // Parses the envelope with an Object payload only to check whether it failed, and the data
        // is discarded. Unlike CommonRequest's execute, a non-object body or a failed envelope
        // throws.
        Response<?> resp = getObjectMapper().treeToValue(asJsonObject(), timiResponseType(Object.class));
        if (resp.isFail()) {
            throw resp.toException();
        }
    }

    protected JavaType timiResponseType(Class<?> clazz) {
        // For example, String.class gives the JavaType for Response<String>.
        return getObjectMapper().getTypeFactory().constructParametricType(Response.class, clazz);
    }

    protected JavaType timiResponseType(TypeReference<?> typeReference) {
        // A TypeReference for List<String> gives Response<List<String>>, so the generic argument
        // survives into the payload type.
        return getObjectMapper().getTypeFactory().constructParametricType(Response.class, getObjectMapper().constructType(typeReference));
    }

    protected JavaType timiResponseType(Type type) {
        // Resolved through the current mapper's type factory, so a per-request mapper set with
        // objectMapper is used here as well.
        return getObjectMapper().getTypeFactory().constructParametricType(Response.class, getObjectMapper().constructType(type));
    }
}
