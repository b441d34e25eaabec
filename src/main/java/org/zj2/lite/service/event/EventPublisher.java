package org.zj2.lite.service.event;

import org.zj2.lite.service.data.event.BaseEvent;

public interface EventPublisher {

    /**
     * 推送事件
     *
     * @param event 事件
     */
    void publish(BaseEvent<?> event);

}
