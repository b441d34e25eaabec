package org.zj2.lite.common;

public interface Supportable<T> {

    boolean supports(T t);
}
