package com.quameria.network;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quameria.java.TimiJava;

import java.io.IOException;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ContentType;

/**
 * Gson 封装：需要用 Gson 解析数据时继承
 */
public class GsonRequest extends CommonRequest {

    private static final Gson GSON = new Gson();

    private Gson gson = null;

    protected GsonRequest(Request request) {
        super(request);
    }

    /** 优先使用自定义 Gson，未设置时使用默认实例 */
    protected Gson getGson() {
        return (Gson) TimiJava.firstNotNull(gson, GSON);
    }

    public static GsonRequest wrap(Request request) {
        return new GsonRequest(request);
    }

    public static GsonRequest get(String urlWithParams) {
        return new GsonRequest(Request.get(urlWithParams));
    }

    public static GsonRequest post(String url) {
        return new GsonRequest(Request.post(url));
    }

    /**
     * Call this before body() for it to take effect; null falls back to the shared default.
     */
    public GsonRequest gson(Gson gson) {
        this.gson = gson;
        return this;
    }

    @Override
    public GsonRequest timeout(long millis) {
        // Overridden only to return GsonRequest so chaining keeps the subclass type.
        super.timeout(millis);
        return this;
    }

    /**
     * 请求头
     *
     * @param key HEADER KEY
     * @param value HEADER VALUE
     * @return {@link GsonRequest}
     */
    @Override
    public GsonRequest header(String key, String value) {
        // addHeader appends, so repeated calls with the same key send duplicate headers.
        super.header(key, value);
        return this;
    }

    /**
     * 设置请求令牌
     *
     * @param token TOKEN
     * @return {@link GsonRequest}
     */
    @Override
    public GsonRequest token(String token) {
        super.token(token);
        return this;
    }

    /**
     * 语言
     *
     * @param langHeader ZH-CN / EN-US / BEST
     * @return {@link GsonRequest}
     */
    @Override
    public GsonRequest language(String langHeader) {
        super.language(langHeader);
        return this;
    }

    public GsonRequest body(Object data) {
        // The body is serialized when this is called, so a custom Gson passed to gson() afterwards
        // does not apply to it.
        request.bodyString(getGson().toJson(data), ContentType.APPLICATION_JSON);
        return this;
    }

    /**
     * 响应结果
     *
     * @param classz 结果类型
     * @return 结果对象
     * @throws IOException 请求错误
     */
    public <T> T resultAs(Class<T> classz) throws IOException {
        // An empty response body gives null rather than an exception.
        return getGson().fromJson(super.asString(), classz);
    }

    /**
     * 响应结果
     *
     * @param typeToken 结果类型
     * @return 结果对象
     * @throws IOException 请求错误
     */
    public <T> T resultAs(TypeToken<T> typeToken) throws IOException {
        return getGson().fromJson(super.asString(), typeToken);
    }

    /**
     * 响应结果 JsonObject
     *
     * @return JsonObject
     * @throws IOException 请求错误
     */
    public JsonObject asJsonObject() throws IOException {
        // Gson throws IllegalStateException if the response is not a JSON object.
        return JsonParser.parseString(super.asString()).getAsJsonObject();
    }

    /**
     * 响应结果 JsonArray
     *
     * @return JsonArray
     * @throws IOException 请求错误
     */
    public JsonArray asJsonArray() throws IOException {
        // Gson throws IllegalStateException if the response is not a JSON array.
        return JsonParser.parseString(super.asString()).getAsJsonArray();
    }

}
