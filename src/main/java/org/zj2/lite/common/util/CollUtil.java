package org.zj2.lite.common.util;

import java.util.Collections;
import java.util.List;

public class CollUtil {

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> List<T> def(List<T> list) {
        return list == null ? emptyList() : list;
    }

    public static <T> T getFirst(List<T> list) {
        return get(list, 0);
    }

    // null for a null list or an index out of range
    public static <T> T get(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }
}
