package org.zj2.lite.common.util;

public class NoneConstants {

    public static final String[] EMPTY_STRINGS = new String[0];
}
