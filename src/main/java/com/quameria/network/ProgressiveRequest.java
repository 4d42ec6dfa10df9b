/*
 * Sends a request and streams its body to a file or to memory while reporting progress through
 * ProgressiveCallback. toFile(File), asBytes and asString all go through processResponse. It runs
 * inside handleResponse, checks the entity and status, and then copies the entity content to the
 * given OutputStream with IO.toOutputStream, adding the entity's content length to each progress
 * call. The inherited toFile(String, String) and toFile(Path), and CommonRequest's asNumber, reach
 * these overrides by virtual dispatch, so they use the progress path as well.
 */
package com.quameria.network;

import com.quameria.io.IO;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.CallbackArg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.naming.NoPermissionException;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class ProgressiveRequest extends FileRequest {

    /**
     * Fixed at construction. When TimiJava.isEmpty treats it as empty, the body is copied without
     * progress reporting.
     */
    protected final ProgressiveCallback callback;

    protected ProgressiveRequest(Request request, ProgressiveCallback callback) {
        super(request);
        this.callback = callback;
    }

    public static ProgressiveRequest wrap(Request request, ProgressiveCallback callback) {
        return new ProgressiveRequest(request, callback);
    }

    public static ProgressiveRequest get(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.get(url), callback);
    }

    public static ProgressiveRequest post(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.post(url), callback);
    }

    public static ProgressiveRequest put(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.put(url), callback);
    }

    public static ProgressiveRequest patch(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.patch(url), callback);
    }

    public static ProgressiveRequest delete(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.delete(url), callback);
    }

    public static ProgressiveRequest head(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.head(url), callback);
    }

    public static ProgressiveRequest options(String url, ProgressiveCallback callback) {
        return new ProgressiveRequest(Request.options(url), callback);
    }

    @Override
    public ProgressiveRequest timeout(long ms) {
        super.timeout(ms);
        return this;
    }

    @Override
    public ProgressiveRequest header(String key, String value) {
        super.header(key, value);
        return this;
    }

    @Override
    public ProgressiveRequest token(String token) {
        super.token(token);
        return this;
    }

    @Override
    public ProgressiveRequest language(String langHeader) {
        super.language(langHeader);
        return this;
    }

    @Override
    public ProgressiveRequest responseCallback(CallbackArg<HttpResponse> callback) {
        super.responseCallback(callback);
        return this;
    }

    @Override
    public ProgressiveRequest body(Object object) {
        super.body(object);
        return this;
    }

    @Override
    public ProgressiveRequest bodyEntity(HttpEntity entity) {
        super.bodyEntity(entity);
        return this;
    }

    /**
     * 分段下载到文件
     *
     * @param outputPath 输出路径
     * @throws IOException 获取网络流失败
     * @throws NoPermissionException 无写入权限
     */
    @Override
    public void toFile(Path outputPath) throws IOException, NoPermissionException {
        toFile(outputPath.toFile());
    }

    /**
     * 分段下载到文件
     *
     * @param file 输出的文件
     * @throws IOException 获取网络流失败
     * @throws NoPermissionException 无写入权限
     */
    @Override
    public void toFile(File file) throws IOException, NoPermissionException {
        // The stream is opened before the request is sent and is closed by try-with-resources
        // whether or not the transfer succeeds.
        try (OutputStream os = IO.getOutputStream(file)) {
            processResponse(os);
        }
    }

    /**
     * 分段下载以字符串
     */
    @Override
    public String asString() throws IOException {
        // Decodes with the platform default charset and ignores any charset the response declares.
        return new String(asBytes());
    }

    /**
     * 分段下载为字节
     */
    @Override
    public byte[] asBytes() throws IOException {
        // Collects the whole body in memory, so progress is still reported but memory use grows
        // with the response size.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        processResponse(os);
        return os.toByteArray();
    }

    private void processResponse(OutputStream os) throws IOException {
        // The response callback runs before this lambda, as arranged by handleResponse.
        handleResponse(resp -> {
            HttpEntity entity = resp.getEntity();
            // The entity is checked before the status, so a 404 without a body reports the missing
            // entity rather than the code.
            if (entity == null) {
                throw new IOException("not found response entity");
            }
            int code = resp.getCode();
            // Codes below 400 pass, so a 3xx response that has a body is copied like a 200. A 500
            // throws "response error: 500".
            if (400 <= code) {
                throw new IOException("response error: %s".formatted(code));
            }
            // Read once before copying, so every progress call sees the same length. HttpEntity
            // reports a negative number when the size is unknown, for example with chunked
            // transfer.
            long length = entity.getContentLength();
            if (TimiJava.isEmpty(callback)) {
                IO.toOutputStream(entity.getContent(), os);
            } else {
                // Passes total and now through unchanged and adds the length captured above. The
                // ProgressiveCallback result is returned to IO.toOutputStream as its own result.
                IO.toOutputStream(entity.getContent(), os, new IO.OnWriteCallback() {
                    @Override
                    public boolean handler(long total, long now) {
                        return callback.handler(length, total, now);
                    }
                });
            }
            // Reads whatever the copy left unread and closes the content stream, which releases
            // the connection.
            EntityUtils.consume(entity);
            return null;
        });
    }

    /**
     * Receives each progress step from the copy together with the response's Content-Length, which
     * is negative when the server sent none.
     */
    public interface ProgressiveCallback {

        /**
         * 下载进度回调
         *
         * @param length 响应实体的总字节数
         * @param total  写入回调给出的 total
         * @param now    写入回调给出的 now
         * @return 交给写入回调的返回值
         **/
        boolean handler(long length, long total, long now);

    }
}
