/*
 * Wraps an Apache HttpClient fluent Request in a chainable builder. Static factories create one
 * instance per HTTP method, the setters change the wrapped request in place and return the same
 * object, and the as* methods run it. Every terminal call goes through handleResponse, which
 * executes the request, gives the raw response to the optional response callback and then to a
 * converter. Subclasses override the setters only to narrow the return type, and they reuse
 * handleResponse for their own readers.
 */
package com.quameria.network;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.CallbackArg;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hc.client5.http.fluent.ContentResponseHandler;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.util.Timeout;

public class CommonRequest {

    /**
     * Shared with all subclasses and changed in place by every setter. Headers are appended with
     * addHeader, so calling token twice sends two Token headers rather than replacing the first.
     */
    protected final Request request;
    /**
     * Null until responseCallback is called. A later call replaces the earlier callback.
     */
    protected CallbackArg<HttpResponse> responseCallback;

    protected CommonRequest(Request request) {
        this.request = request;
    }

    public static CommonRequest wrap(Request request) {
        return new CommonRequest(request);
    }

    public static CommonRequest get(String url) {
        return new CommonRequest(Request.get(url));
    }

    public static CommonRequest post(String url) {
        return new CommonRequest(Request.post(url));
    }

    public static CommonRequest put(String url) {
        return new CommonRequest(Request.put(url));
    }

    public static CommonRequest patch(String url) {
        return new CommonRequest(Request.patch(url));
    }

    public static CommonRequest delete(String url) {
        return new CommonRequest(Request.delete(url));
    }

    public static CommonRequest head(String url) {
        return new CommonRequest(Request.head(url));
    }

    public static CommonRequest options(String url) {
        return new CommonRequest(Request.options(url));
    }

    public CommonRequest timeout(long ms) {
        // 连接超时和响应超时都使用同一个值，非正数时保持默认
        if (0 < ms) {
            request.connectTimeout(Timeout.ofMilliseconds(ms)).responseTimeout(Timeout.ofMilliseconds(ms));
        }
        return this;
    }

    public CommonRequest header(String key, String value) {
        // Only the value is checked, through TimiJava.isNotEmpty, and the key is passed through
        // unchecked. This check is also the one that token and language rely on.
        if (TimiJava.isNotEmpty(value)) {
            request.addHeader(key, value);
        }
        return this;
    }

    public CommonRequest token(String token) {
        return header("Token", token);
    }

    public CommonRequest language(String langHeader) {
        return header("Accept-Language", langHeader);
    }

    public CommonRequest responseCallback(CallbackArg<HttpResponse> callback) {
        this.responseCallback = callback;
        return this;
    }

    public CommonRequest bodyEntity(HttpEntity entity) {
        request.body(entity);
        return this;
    }

    public String asString() throws IOException {
        // ContentResponseHandler reads the whole entity into memory and throws
        // HttpResponseException for any status of 300 or above, so error bodies are never returned
        // as text.
        return handleResponse(resp -> new ContentResponseHandler().handleResponse(resp).asString());
    }

    public Number asNumber() throws IOException {
        // Always yields a Double, so a body of "42" becomes 42.0. A non-numeric body throws
        // NumberFormatException.
        return Double.parseDouble(asString());
    }

    public byte[] asBytes() throws IOException {
        return handleResponse(resp -> new ContentResponseHandler().handleResponse(resp).asBytes());
    }

    public InputStream asStream() throws IOException {
        // The content has already been fully buffered by ContentResponseHandler, so the returned
        // stream reads from memory rather than from the connection.
        return handleResponse(resp -> new ContentResponseHandler().handleResponse(resp).asStream());
    }

    public void execute() throws IOException {
        // Runs the request and the response callback but ignores the body. Unlike asString, it
        // does not reject error statuses.
        handleResponse(resp -> null);
    }

    protected <T> T handleResponse(HttpClientResponseHandler<T> handler) throws IOException {
        // Each call executes the request again, so calling asString twice sends two requests. The
        // callback runs before the converter, so it sees the status and headers before the body is
        // read, and an exception from either one fails the whole call.
        return request.execute().handleResponse(resp -> {
            if (responseCallback != null) {
                responseCallback.handler(resp);
            }
            return handler.handleResponse(resp);
        });
    }
}
