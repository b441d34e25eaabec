package org.zj2.lite.common.util;

public class BooleanUtil {

    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
