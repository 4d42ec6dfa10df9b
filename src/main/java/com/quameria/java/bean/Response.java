package com.quameria.java.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

/**
 * 接口响应体: {"code": 200, "msg": "…", "data": …}
 *
 * @param <T> 数据类型
 */
public class Response<T> {

    /** 状态码, 2xx 为成功 */
    @JsonProperty
    private int code;

    /** 消息 */
    @JsonProperty
    private String msg;

    /** 数据 */
    @JsonProperty
    private T data;

    public T getData() {
        return data;
    }

    /**
     * 是否失败
     *
     * @return true 为状态码不在 200 到 299 之间
     */
    public boolean isFail() {
        return code < 200 || 300 <= code;
    }

    /**
     * 转为异常
     *
     * @return 带状态码和消息的异常
     */
    public IOException toException() {
        return new IOException("response fail: %s %s".formatted(code, msg));
    }
}
