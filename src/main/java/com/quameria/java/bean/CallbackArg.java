package com.quameria.java.bean;

/**
 * 带一个参数的回调
 *
 * @param <T> 参数类型
 */
@FunctionalInterface
public interface CallbackArg<T> {

    /**
     * 回调
     *
     * @param t 参数
     */
    void handler(T t);
}
