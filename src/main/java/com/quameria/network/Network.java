package com.quameria.network;

import com.quameria.java.bean.CallbackArg;
import com.quameria.utils.Calc;
import com.quameria.utils.Encoder;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Network {

    /**
     * IOException is rethrown unchecked. Where BROWSE is unsupported the call does nothing.
     */
    public static void openURIInBrowser(String url) {
        try {
            Desktop dp = Desktop.getDesktop();
            if (dp.isSupported(Desktop.Action.BROWSE)) {
                dp.browse(URI.create(Encoder.url(url)));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ping ip 地址
     * 
     * @param ip 目标 ip
     * @param asyncCallback 回调
     */
    public static void pingAsync(String ip, CallbackArg<Integer> asyncCallback) {
        pingAsync(ip, 8000, asyncCallback);
    }

    /**
     * Ping ip 地址
     * 
     * @param ip 目标 ip
     * @param timeout 超时时间
     * @param asyncCallback 回调
     */
    public static void pingAsync(String ip, int timeout, CallbackArg<Integer> asyncCallback) {
        // Starts a new thread per call. The callback runs on that thread, not the caller's.
        new Thread(() -> asyncCallback.handler(ping(ip, timeout))).start();
    }

    /**
     * Ping ip 地址
     * 
     * @param ip 目标 ip
     * @return ip 延迟, if fail return -1
     */
    public static int ping(String ip) {
        return ping(ip, 8000);
    }

    /**
     * Ping ip 地址
     * 
     * @param ip 目标 ip
     * @param timeout 超时时间 (毫秒)
     * @return ip 延迟, if fail return -1
     */
    public static int ping(String ip, int timeout) {
        try {
            // The timer starts before name resolution, so lookup time is part of the measured
            // value.
            long s = System.currentTimeMillis();
            InetAddress address = InetAddress.getByName(ip);
            boolean isReachable = address.isReachable(timeout);
            if (!isReachable) {
                return -1;
            }
            // Example: 40 ms elapsed gives 20.
            return Calc.floor((System.currentTimeMillis() - s) * 0.5); // 取耗时的一半
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 判断端口是否被占用
     *
     * @param port 端口号
     * @return true 被占用
     */
    public static boolean isBusyPort(int port) {
        // The port is checked before any connect attempt. Out-of-range values throw instead of
        // returning false.
        if (!(1 <= port && 65535 >= port)) {
            throw new IllegalArgumentException("port must between with [1, 65535]");
        }
        try {
            Socket socket = new Socket();
            // Busy means something on loopback accepted a TCP connection within 500 ms. A refused
            // or timed-out connect counts as free.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从 URI 中获取文件名 (带文件类型后缀)
     * 
     * @param uri uri
     * @return 文件名, 如 /status.png 获取 status.png, 若没有 / 返回原 uri
     */
    public static String uriFileName(String uri) {
        // The query is cut first so a "/" inside it cannot split the name. Example:
        // "/a/b.png?x=/c" gives "b.png".
        int parSp = uri.indexOf("?");
        if (parSp != -1) {
            uri = uri.substring(0, parSp);
        }
        int sp = uri.lastIndexOf("/");
        if (sp == -1) {
            return uri;
        } else {
            // A trailing "/" gives an empty name.
            return uri.substring(sp + 1);
        }
    }

    /**
     * 从 URI 中获取文件名 (不带文件类型后缀), 如 /status.png 获取 status
     * 
     * @param uri uri
     * @return 文件名, 如 /status.png 获取 status, 若没有后缀返回完整文件名
     */
    public static String simpleURIFileName(String uri) {
        String fileName = uriFileName(uri);
        // The last dot wins. Example: "a.tar.gz" gives "a.tar" here and "gz" as the extension.
        int dot = fileName.lastIndexOf(".");
        if (dot != -1) {
            return fileName.substring(0, dot);
        } else {
            return fileName;
        }
    }

    /**
     * 从 URI 中获取文件扩展名
     * 
     * @param uri uri
     * @return 扩展名, 如未获取到返回空字符串
     */
    public static String uriFileExtension(String uri) {
        String fileName = uriFileName(uri);
        int dot = fileName.lastIndexOf(".");
        if (dot != -1) {
            return fileName.substring(dot + 1);
        } else {
            return "";
        }
    }

    /**
     * 获取文件下载响应头
     *
     * @param fileName 文件名
     * @return 文件下载响应头
     */
    public static String getFileDownloadHeader(String fileName) throws UnsupportedEncodingException {
        // Plain ASCII filename value: any character outside printable ASCII, and any quote or
        // backslash, becomes "_".
        String fallbackFileName = fileName.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_");
        // Percent-encoded UTF-8 for filename*. URLEncoder writes a space as "+", which is turned
        // into "%20".
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return """
            attachment; filename="%s"; filename*=UTF-8''%s""".formatted(fallbackFileName, encodedFileName);
    }
}
