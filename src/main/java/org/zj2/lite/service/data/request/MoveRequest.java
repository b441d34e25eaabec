package org.zj2.lite.service.data.request;

import lombok.Getter;
import lombok.Setter;

/**
 * A move of an item to targetIndex (0-based) on page pageNumber (1-based) of an ordered list.
 */
@Getter
@Setter
public class MoveRequest {

    private int pageNumber = 1;
    private int pageSize;
    private int targetIndex;

    // the index in the whole list
    public int realTargetIndex() {
        return (pageNumber - 1) * pageSize + targetIndex;
    }
}
