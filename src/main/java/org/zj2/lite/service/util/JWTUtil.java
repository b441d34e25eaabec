/*
 * Builds, recognises, parses and verifies compact HS256-style tokens whose header segment is
 * always the same fixed prefix, so no header is ever decoded. `build` appends the JSON payload as
 * Base64 after that prefix, signs the text so far with HMAC-SHA256 and appends "." plus the
 * encoded signature. `isJWT` and `parse` check only the shape: minimum length, the dot before the
 * signature, and the prefix with or without "Bearer ". A caller must call `valid` to check the
 * signature, because `parse` trusts any well-shaped payload.
 */
package org.zj2.lite.service.util;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.util.ErrUtil;
import org.zj2.lite.util.codec.Base64Util;
import org.zj2.lite.util.codec.CodecUtil;
import org.zj2.lite.util.sign.HMacSHA256Sign;

public class JWTUtil {

    private static final Logger log = LoggerFactory.getLogger(JWTUtil.class);

    /**
     * The dot before the signature sits this many characters from the end, so the signature itself
     * is the last 43 characters.
     */
    private static final int JWT_SIGN_LENGTH = 44;
    private static final int JWT_HEADER_LENGTH = 37;
    private static final int AUTH_HEADER_LENGTH = JWT_HEADER_LENGTH + 7;
    private static final String JWT_HEADER = "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.";
    private static final String AUTH_HEADER = "Bearer " + JWT_HEADER;

    private static final Base64Util.Encoder URL_ENCODER = new Base64Util.Encoder(true, false);

    //该方法不校验token值的合法性，即不校验签名
    public static String getSignPart(String token) {
        int length = StringUtils.length(token);
        // The threshold of 84 leaves at least 3 payload characters after the 37-character header
        // and the 44-character signature tail (84 - 37 - 44 = 3).
        if (length >= 84) {
            return token.substring(length - JWT_SIGN_LENGTH + 1);
        }
        return "";
    }

    public static String build(String secret, Object token) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(JWT_HEADER);
        URL_ENCODER.encode(sb, JSON.toJSONBytes(token));
        // The signature covers everything built so far, which is the header prefix plus the
        // encoded payload, and ends before the dot that separates the signature.
        byte[] signData = HMacSHA256Sign.signISO(secret, sb, 0, sb.length());
        sb.append('.');
        return URL_ENCODER.encode(sb, signData).toString();
    }

    public static boolean isJWT(String token) {
        int length = StringUtils.length(token);
        return length >= 84 && token.charAt(length - JWT_SIGN_LENGTH) == '.'
                && (token.startsWith(JWT_HEADER) || token.startsWith(AUTH_HEADER));
    }

    public static <T> T parse(String token, Class<T> tokenType) {
        int length = StringUtils.length(token);
        if (length < 84) {
            return null;
        }
        if (token.charAt(length - JWT_SIGN_LENGTH) != '.') {
            return null;
        }
        int headerLength;
        if (token.startsWith(AUTH_HEADER)) {
            headerLength = AUTH_HEADER_LENGTH;
        } else if (token.startsWith(JWT_HEADER)) {
            headerLength = JWT_HEADER_LENGTH;
        } else {
            return null;
        }
        try {
            // The 44 removed from the end includes the separating dot, so only the payload text is
            // decoded.
            int payloadLength = length - JWT_SIGN_LENGTH - headerLength;
            // Small payloads are decoded into a shared per-thread scratch buffer, which avoids
            // allocating a new array for each token.
            if (CodecUtil.plus.isAllowFastMode(payloadLength)) {
                byte[] buf = CodecUtil.plus.getBuffer().tinyBuf1();
                int wroteLen = Base64Util.DECODER.decode(token, headerLength, payloadLength, buf, 0);
                return JSON.parseObject(buf, 0, wroteLen, StandardCharsets.UTF_8, tokenType);
            }
            byte[] data = Base64Util.DECODER.decode(token, headerLength, payloadLength);
            return JSON.parseObject(data, 0, data.length, StandardCharsets.UTF_8, tokenType);
        } catch (Throwable e) {
            log.error("解析token异常", e);
            throw ErrUtil.failure("无效token格式");
        }
    }

    public static boolean valid(String secret, String token) {
        // A "Bearer " prefix is skipped, so the same signature is recomputed whether or not the
        // token came from an Authorization header.
        int start = token.startsWith(AUTH_HEADER) ? AUTH_HEADER_LENGTH - JWT_HEADER_LENGTH : 0;
        byte[] signData = HMacSHA256Sign.signISO(secret, token, start, token.length() - JWT_SIGN_LENGTH);
        // MessageDigest.isEqual compares every byte, so the time taken does not depend on where
        // the two signatures first differ.
        return MessageDigest.isEqual(URL_ENCODER.encode(signData).getBytes(StandardCharsets.ISO_8859_1),
                getSignPart(token).getBytes(StandardCharsets.ISO_8859_1));
    }
}
