package com.quameria.java;

import java.lang.reflect.Array;

/**
 * 通用对象判断
 */
public class TimiJava {

    /**
     * 是否为空
     *
     * @param object 对象
     * @return true 为 null、长度为 0 的字符序列或长度为 0 的数组
     */
    public static boolean isEmpty(Object object) {
        return switch (object) {
            case null -> true;
            case CharSequence chars -> chars.isEmpty();
            default -> object.getClass().isArray() && Array.getLength(object) == 0;
        };
    }

    /**
     * 是否不为空, {@link #isEmpty(Object)} 取反
     *
     * @param object 对象
     * @return true 不为空
     */
    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /**
     * 获取第一个不为 null 的对象
     *
     * @param objects 对象列表
     * @return 第一个不为 null 的对象, 全为 null 时返回 null
     */
    public static Object firstNotNull(Object... objects) {
        for (Object object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }
}
