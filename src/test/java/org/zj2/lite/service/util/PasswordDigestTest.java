/*
 * Pins the stored formats PasswordDigest produces and accepts: "$HSHA256$:" followed by 64
 * lowercase hex digits of an HMAC-SHA256, "$MD5$:" digests, and unprefixed plain text.
 * validPassword must accept a matching password in all three formats and reject wrong, empty and
 * null input. The static block sets the secret DEFAULT is expected to use.
 */
package org.zj2.lite.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PasswordDigestTest {

    static {
        // read once, when PasswordDigest loads: no other test class loads it
        System.setProperty("zj2.lite.password.secret", "configured");
    }

    /**
     * Keyed with "secret", the same key the expected HMAC below is computed with.
     */
    private final PasswordDigest digest = new PasswordDigest("secret");

    @Test
    void aBuiltPasswordIsTheHmacDigestAndValidates() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Signum 1 keeps the 32-byte digest positive, and %064x left-pads with zeros so a leading
        // zero byte still yields 64 hex digits.
        String hex = String.format("%064x", new BigInteger(1, mac.doFinal("pw".getBytes(StandardCharsets.UTF_8))));

        String password = digest.buildPassword("pw");
        assertEquals("$HSHA256$:" + hex, password);
        assertTrue(digest.validPassword(password, "pw"));
        assertFalse(digest.validPassword(password, "wrong"));
        // DEFAULT must be keyed by the property value "configured", not by the instance key.
        assertEquals(PasswordDigest.buildHMacShaDigest("configured", "pw"), PasswordDigest.DEFAULT.buildPassword("pw"));
        assertFalse(PasswordDigest.isPlainText(password));
    }

    @Test
    void md5DigestsAndPlainTextAlsoValidate() {
        String md5 = PasswordDigest.buildMd5Digest("secret", "pw");
        assertTrue(md5.startsWith("$MD5$:"));
        assertFalse(PasswordDigest.isPlainText(md5));
        assertTrue(digest.validPassword(md5, "pw"));
        // An MD5 digest made with another key fails, so MD5 validation also depends on the
        // instance key.
        assertFalse(digest.validPassword(PasswordDigest.buildMd5Digest("other", "pw"), "pw"));

        assertTrue(PasswordDigest.isPlainText("pw"));
        // An unprefixed stored value is compared with the input directly and case-sensitively.
        assertTrue(digest.validPassword("pw", "pw"));
        assertFalse(digest.validPassword("pw", "PW"));
    }

    @Test
    void anEmptyDigestOrPasswordIsNeverValid() {
        // Both values are empty and would match as plain text, yet validation is still false.
        assertFalse(digest.validPassword("", ""));
        assertFalse(digest.validPassword(digest.buildPassword("pw"), ""));
        assertFalse(digest.validPassword(null, "pw"));
    }
}
