package org.zj2.lite.service.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeLogUtil {

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
