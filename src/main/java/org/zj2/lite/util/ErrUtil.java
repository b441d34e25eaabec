package org.zj2.lite.util;

public class ErrUtil {

    // the caller throws what this returns
    public static RuntimeException failure(String message) {
        return new RuntimeException(message);
    }
}
