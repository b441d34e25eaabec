package org.zj2.lite.service.broadcast;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServerSignal {

    private String tag;
}
