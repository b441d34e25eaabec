package org.zj2.lite.common.util;

import org.springframework.util.ObjectUtils;

public class ObjUtil {

    // null, an empty CharSequence, Collection, Map or array
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
