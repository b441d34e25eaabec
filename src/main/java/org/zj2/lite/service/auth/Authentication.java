package org.zj2.lite.service.auth;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Authentication {

    private String userId;
    private String userName;
    private String organization;
}
