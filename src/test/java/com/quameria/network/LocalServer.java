/*
 * Serves every path on an ephemeral loopback port. It stores the method, headers and body of the
 * latest request and answers with the status and bytes set through reply. The fields are volatile
 * because the handler runs on a server thread while tests read them from their own.
 */
package com.quameria.network;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 测试用本地 HTTP 服务: 记录最后一个请求, 以设置的状态码和内容回复
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    volatile int status = 200;
    volatile byte[] reply = new byte[0];

    volatile String method;
    volatile Headers headers;
    volatile String body;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // HEAD replies carry no body. An empty reply is announced with length -1, which
            // HttpServer takes to mean no response body, whereas 0 would mean chunked.
            byte[] out = "HEAD".equals(method) ? new byte[0] : reply;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    LocalServer reply(int status, String text) {
        return reply(status, text.getBytes(StandardCharsets.UTF_8));
    }

    LocalServer reply(int status, byte[] bytes) {
        this.status = status;
        this.reply = bytes;
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
