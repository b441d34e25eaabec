package org.zj2.lite.util.sign;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class Md5Sign {

    public static final Md5Sign INSTANCE = new Md5Sign();

    // lowercase hex MD5 of the UTF-8 bytes
    public String sign(String data) {
        return DigestUtils.md5DigestAsHex(data.getBytes(StandardCharsets.UTF_8));
    }
}
