package org.zj2.lite.common.util;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateUtil {

    // yyyy-MM-dd HH:mm:ss in the system time zone
    public static String format(long millis) {
        return DateFormatUtils.format(millis, "yyyy-MM-dd HH:mm:ss");
    }
}
