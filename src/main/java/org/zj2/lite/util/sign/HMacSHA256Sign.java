package org.zj2.lite.util.sign;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.zj2.lite.util.codec.CodecUtil;

public class HMacSHA256Sign {

    private static final String ALGORITHM = "HmacSHA256";

    // each character from start to end is taken as one ISO-8859-1 byte
    public static byte[] signISO(String secret, CharSequence data, int start, int end) {
        byte[] bytes = new byte[end - start];
        for (int i = start; i < end; ++i) {
            bytes[i - start] = (byte) data.charAt(i);
        }
        return sign(secret, bytes);
    }

    public static String signStr(String secret, String data) {
        return CodecUtil.encodeHex(sign(secret, data.getBytes(StandardCharsets.UTF_8)));
    }

    @SneakyThrows
    private static byte[] sign(String secret, byte[] data) {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return mac.doFinal(data);
    }
}
