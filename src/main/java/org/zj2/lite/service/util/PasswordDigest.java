/*
 * Creates and checks password digests whose prefix names the scheme. New digests are always
 * "$HSHA256$:" plus an HMAC-SHA256 of the password keyed with the secret. When checking, a
 * "$MD5$:" value is also accepted, computed as MD5 over secret+password. Any value without a known
 * prefix is compared as plain text. The default secret comes from the system property
 * "zj2.lite.password.secret".
 */
package org.zj2.lite.service.util;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.util.sign.HMacSHA256Sign;
import org.zj2.lite.util.sign.Md5Sign;

public class PasswordDigest {

    private static final String DIGEST_PREFIX = "$HSHA256$:";
    private static final String MD5_PREFIX = "$MD5$:";
    private static final String DEF_SECRET = System.getProperty("zj2.lite.password.secret", "YOUR_DEFAULT_SECRET");
    public static final PasswordDigest DEFAULT = new PasswordDigest(DEF_SECRET);

    private final String secret;

    public PasswordDigest(String secret) {
        this.secret = secret;
    }

    public String buildPassword(String password) {
        return buildHMacShaDigest(secret, password);
    }

    public boolean validPassword(String passwordDigest, String originalPassword) {
        if (StrUtil.isAnyEmpty(passwordDigest, originalPassword)) {
            return false;
        }
        if (StringUtils.startsWithIgnoreCase(passwordDigest, DIGEST_PREFIX)) {
            // The digest is rebuilt from the candidate password and compared ignoring case, so
            // stored digests that differ only in letter case still match.
            return StringUtils.equalsIgnoreCase(buildPassword(originalPassword), passwordDigest);
        } else if (StringUtils.startsWithIgnoreCase(passwordDigest, MD5_PREFIX)) {
            return StringUtils.equalsIgnoreCase(buildMd5Digest(secret, originalPassword), passwordDigest);
        }
        // A stored value without a recognised prefix is treated as plain text and must match
        // exactly, including case.
        return StringUtils.equals(passwordDigest, originalPassword);
    }

    /**
     * 针对密码或者其他注册信息，生产摘要
     *
     * @param secret   加盐
     * @param password 明文密码
     * @return String
     */
    public static String buildHMacShaDigest(String secret, String password) {
        if (StringUtils.isEmpty(password)) {
            // An empty password yields "", so `validPassword` can never match it, since it rejects
            // empty input first.
            return "";
        }
        return DIGEST_PREFIX + HMacSHA256Sign.signStr(secret, password);
    }

    public static String buildMd5Digest(String secret, String password) {
        if (StringUtils.isEmpty(password)) {
            return "";
        }
        return MD5_PREFIX + Md5Sign.INSTANCE.sign(StrUtil.concat(secret, password));
    }

    public static boolean isPlainText(String value) {
        // The prefix checks ignore case, and a null value counts as plain text because StringUtils
        // returns false for null.
        return !StringUtils.startsWithIgnoreCase(value, DIGEST_PREFIX) && !StringUtils.startsWithIgnoreCase(value, MD5_PREFIX);
    }
}
