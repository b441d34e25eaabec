package org.zj2.lite.common.util;

import org.apache.commons.lang3.StringUtils;

public class StrUtil {

    // a null part adds nothing
    public static String concat(String... parts) {
        return StringUtils.join(parts);
    }

    public static boolean isAnyEmpty(String... values) {
        return StringUtils.isAnyEmpty(values);
    }

    public static boolean equalsAnyIgnoreCase(String value, String... candidates) {
        return StringUtils.equalsAnyIgnoreCase(value, candidates);
    }

    // tenant_id and TENANT_ID give tenantId; a name without '_' stays as it is
    public static String underlineToCamel(String name) {
        if (StringUtils.indexOf(name, '_') < 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (char c : name.toLowerCase().toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
