package org.zj2.lite.common.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class StrKeyValue {

    private final String key;
    private final String value;
}
