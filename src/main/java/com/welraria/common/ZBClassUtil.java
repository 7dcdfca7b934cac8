/*
 * Reads a property by calling its public no-argument getter through reflection, turning every
 * failure into null.
 */
package com.welraria.common;

import java.lang.reflect.Method;

/**
 * 反射工具
 */
public class ZBClassUtil {

    /**
     * 通过getter取字段值，失败返回null
     */
    public static Object getFieldValueByName(String fieldName, Object o) {
        try {
            // "name" becomes getName; an empty fieldName or a null o throws here and so also
            // returns null.
            String getter = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            Method method = o.getClass().getMethod(getter);
            return method.invoke(o);
        } catch (Exception e) {
            return null;
        }
    }
}
