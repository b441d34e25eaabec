/*
 * Checks that JWTUtil.build makes a three-segment HMAC-SHA256 token whose signature can be
 * recomputed with javax.crypto, and that isJWT, parse, valid and getSignPart accept it with or
 * without a "Bearer " prefix. Other cases splice a signature onto a different payload, alter the
 * signature, round-trip a large payload, and give parse malformed strings. For those, parse
 * returns null for some shapes and throws for a payload that is not base64url or not JSON.
 */
package org.zj2.lite.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class JWTUtilTest {

    /**
     * Fixed first segment, trailing dot included, that every built token must start with, so
     * substring(HEADER.length(), dot) isolates the payload segment.
     */
    private static final String HEADER = "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.";

    @Data
    public static class Payload {
        private String userId;
        private String name;
    }

    private static Payload payload(String userId, String name) {
        Payload payload = new Payload();
        payload.setUserId(userId);
        payload.setName(name);
        return payload;
    }

    @Test
    void buildGivesAStandardHs256TokenThatParsesAndValidates() throws Exception {
        String token = JWTUtil.build("secret", payload("u1", "Alice"));
        // The last dot splits the signing input (header.payload) from the signature.
        int dot = token.lastIndexOf('.');
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Recomputes the HMAC over header.payload as unpadded url-safe base64; the next asserts
        // show the token is exactly header, payload and this signature.
        String signature = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(token.substring(0, dot).getBytes(StandardCharsets.UTF_8)));
        assertTrue(token.startsWith(HEADER));
        assertEquals(HEADER + token.substring(HEADER.length(), dot) + "." + signature, token);
        assertEquals(signature, JWTUtil.getSignPart(token));

        assertTrue(JWTUtil.isJWT(token));
        assertTrue(JWTUtil.isJWT("Bearer " + token));
        assertEquals(payload("u1", "Alice"), JWTUtil.parse(token, Payload.class));
        assertEquals(payload("u1", "Alice"), JWTUtil.parse("Bearer " + token, Payload.class));
        assertTrue(JWTUtil.valid("secret", token));
        assertTrue(JWTUtil.valid("secret", "Bearer " + token));
        assertFalse(JWTUtil.valid("other", token));
    }

    @Test
    void aChangedPayloadOrSignatureFailsValidation() {
        String token = JWTUtil.build("secret", payload("u1", "Alice"));
        String other = JWTUtil.build("secret", payload("u2", "Alice"));
        // Header and payload of the u2 token carry the u1 token's signature, a real signature over
        // different content, which must not validate.
        String changed = other.substring(0, other.lastIndexOf('.')) + token.substring(token.lastIndexOf('.'));
        assertFalse(JWTUtil.valid("secret", changed));
        String sign = JWTUtil.getSignPart(token);
        // swapCase flips the case of letters in the signature; base64url is case-sensitive, so the
        // decoded bytes change and validation fails.
        assertFalse(JWTUtil.valid("secret", StringUtils.removeEnd(token, sign) + StringUtils.swapCase(sign)));
    }

    @Test
    void aPayloadLongerThanTheThreadBufferParses() {
        // 4000 characters of name make the encoded payload several kilobytes long.
        Payload big = payload("u1", StringUtils.repeat('x', 4000));
        assertEquals(big, JWTUtil.parse(JWTUtil.build("secret", big), Payload.class));
    }

    @Test
    void malformedTokens() {
        String token = JWTUtil.build("secret", payload("u1", "Alice"));
        // A truncated token gives null rather than an exception.
        assertNull(JWTUtil.parse(token.substring(0, 83), Payload.class));
        assertNull(JWTUtil.parse(token.replace('.', '_'), Payload.class));
        // Ten '!' characters cannot be base64url, so parse throws with the asserted message
        // instead of returning null.
        String notBase64 = HEADER + StringUtils.repeat('!', 10) + token.substring(token.lastIndexOf('.'));
        assertEquals("无效token格式", assertThrows(RuntimeException.class, () -> JWTUtil.parse(notBase64, Payload.class)).getMessage());
        // Valid base64 that decodes to non-JSON text gets the same exception message.
        String notJson = HEADER + Base64.getUrlEncoder().encodeToString("not json".getBytes(StandardCharsets.UTF_8))
                + token.substring(token.lastIndexOf('.'));
        assertEquals("无效token格式", assertThrows(RuntimeException.class, () -> JWTUtil.parse(notJson, Payload.class)).getMessage());
    }
}
