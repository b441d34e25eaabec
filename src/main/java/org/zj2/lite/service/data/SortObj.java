package org.zj2.lite.service.data;

public interface SortObj {

    String id();

    long sort();
}
