package com.quameria.utils;

/**
 * 计算
 */
public class Calc {

    /**
     * 向下取整
     *
     * @param value 值
     * @return 不大于该值的最大整数, 如 20.5 得 20, -0.5 得 -1
     */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
