package org.zj2.lite.common.util;

import org.springframework.beans.BeanUtils;

public class BeanUtil {

    // a new instance of type with the same-named properties copied from source
    public static <T> T toBean(Object source, Class<T> type) {
        T target = BeanUtils.instantiateClass(type);
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
