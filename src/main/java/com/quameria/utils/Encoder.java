package com.quameria.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * 编码
 */
public class Encoder {

    /** URL 中可以原样保留的非字母数字字符 (非保留字符、保留字符和已编码的 %) */
    private static final String URL_KEEP = "-._~:/?#[]@!$&'()*+,;=%";

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * URL 参数值编码 (UTF-8), 如 "a b&c" 得 "a+b%26c"
     *
     * @param value 参数值
     * @return 编码后的参数值
     */
    public static String urlArg(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * 完整 URL 编码, 只编码 URI 中不允许出现的字符 (空格、控制字符、非 ASCII 字符等), 已合法的 URL 原样返回
     *
     * @param url URL
     * @return 可以交给 URI.create 的 URL
     */
    public static String url(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || URL_KEEP.indexOf(c) != -1)) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX.toHexDigits(b));
            }
        }
        return sb.toString();
    }
}
