/*
 * Adds saving to disk and Content-Length lookup on top of the JSON support in JacksonRequest, and
 * its setter overrides only narrow the return type. The three toFile overloads all end in
 * toFile(File), which buffers the whole body through asBytes and passes the bytes to IO.toFile. A
 * subclass that overrides asBytes or toFile(File) therefore changes every save path. length runs
 * the request and reports the size from the response header instead of reading the body.
 */
package com.quameria.network;

import com.quameria.io.IO;
import com.quameria.java.bean.CallbackArg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.naming.NoPermissionException;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ProtocolException;

public class FileRequest extends JacksonRequest {

    protected FileRequest(Request request) {
        super(request);
    }

    public static FileRequest wrap(Request request) {
        return new FileRequest(request);
    }

    public static FileRequest get(String url) {
        return new FileRequest(Request.get(url));
    }

    public static FileRequest post(String url) {
        return new FileRequest(Request.post(url));
    }

    public static FileRequest put(String url) {
        return new FileRequest(Request.put(url));
    }

    public static FileRequest patch(String url) {
        return new FileRequest(Request.patch(url));
    }

    public static FileRequest delete(String url) {
        return new FileRequest(Request.delete(url));
    }

    public static FileRequest head(String url) {
        return new FileRequest(Request.head(url));
    }

    public static FileRequest options(String url) {
        return new FileRequest(Request.options(url));
    }

    @Override
    public FileRequest timeout(long ms) {
        super.timeout(ms);
        return this;
    }

    @Override
    public FileRequest header(String key, String value) {
        super.header(key, value);
        return this;
    }

    @Override
    public FileRequest token(String token) {
        super.token(token);
        return this;
    }

    @Override
    public FileRequest language(String langHeader) {
        super.language(langHeader);
        return this;
    }

    @Override
    public FileRequest responseCallback(CallbackArg<HttpResponse> callback) {
        super.responseCallback(callback);
        return this;
    }

    @Override
    public FileRequest body(Object object) {
        super.body(object);
        return this;
    }

    @Override
    public FileRequest bodyEntity(HttpEntity entity) {
        super.bodyEntity(entity);
        return this;
    }

    public void toFile(String path, String fileName) throws IOException, NoPermissionException {
        // The file name is appended directly to whatever IO.fitPath returns for the directory, so
        // any separator between them has to come from that call.
        toFile(new File(IO.fitPath(path) + fileName));
    }

    public void toFile(Path outputPath) throws IOException, NoPermissionException {
        toFile(outputPath.toFile());
    }

    public void toFile(File file) throws IOException, NoPermissionException {
        // asBytes is evaluated before IO.toFile runs, so a failed request or an error status
        // throws before any write is attempted. The whole body is held in memory first.
        IO.toFile(file, asBytes());
    }

    public long length() throws IOException, ProtocolException {
        // Uses whichever method the request was built with, so head(url).length() asks only for
        // headers. Any response callback that has been set runs before this check.
        return handleResponse(resp -> {
            int status = resp.getCode();
            // Only statuses 200 to 299 pass, so a 404 throws "HTTP error status: 404".
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP error status: " + status);
            }
            // In HttpCore 5, getHeader throws ProtocolException when the header appears more than
            // once, which is why length declares it.
            Header contentLengthHeader = resp.getHeader("Content-Length");
            if (contentLengthHeader == null) {
                throw new IOException("Content-Length header missing");
            }
            // A value of "1048576" returns 1048576L, and a non-numeric value throws
            // NumberFormatException.
            return Long.parseLong(contentLengthHeader.getValue());
        });
    }
}
