package org.zj2.lite.service.data.event;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BaseEvent<T> {

    private T data;
}
