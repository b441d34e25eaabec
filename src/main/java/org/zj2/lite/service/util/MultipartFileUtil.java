/*
 * Guards against processing the same uploaded content twice. It takes the MD5 of the file bytes
 * and claims a Redis key "UPLOAD:FILE:"+md5 with SET-if-absent and an expiry. `handle` runs the
 * callback only when the claim succeeds. It deletes the key if the callback throws, so a failed
 * upload can be retried. After a success the key stays until it expires, so identical content is
 * rejected until then. When no StringRedisTemplate bean exists, every claim succeeds.
 */
package org.zj2.lite.service.util;

import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.zj2.lite.common.util.BooleanUtil;
import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.spring.SpringBean;
import org.zj2.lite.util.ErrUtil;
import org.zj2.lite.util.codec.CodecUtil;

public class MultipartFileUtil {

    private static final SpringBean<StringRedisTemplate> REDIS_TEMPLATE_REF = SpringBean.of(StringRedisTemplate.class);

    private static final String UPLOAD_FILE_PREFIX = "UPLOAD:FILE:";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which is 4 hours.
     */
    public static final long DEF_EXPIRE_IN = 4 * 60 * 60 * 1000L;

    @SneakyThrows
    public static String getMd5(MultipartFile file) {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (DigestInputStream inputStream = new DigestInputStream(file.getInputStream(), digest)) {
            byte[] buf = CodecUtil.plus.getBuffer().tinyBuf1();
            // Reading through the DigestInputStream feeds every byte into the digest, so the loop
            // body stays empty; it uses a shared scratch buffer.
            while (inputStream.read(buf) != -1) {
                // do nothing
            }
        }
        return CodecUtil.encodeHex(digest.digest());
    }

    public static <T> T handle(MultipartFile file, Function<MultipartFile, T> run) {
        return handle(file, DEF_EXPIRE_IN, run);
    }

    public static <T> T handle(MultipartFile file, long expireIn, Function<MultipartFile, T> run) {
        String fileMd5 = getMd5(file);
        if (tryLock(fileMd5, expireIn)) {
            try {
                return run.apply(file);
            } catch (Throwable e) {
                removeLock(fileMd5);
                throw e;
            }
        }
        // This point is reached only when the key already exists, which means the same content was
        // claimed within the expiry window.
        throw ErrUtil.failure("文件已经上传过，请勿重复上传或者更新文件再上传");
    }

    public static boolean tryLock(String fileMd5) {
        return tryLock(fileMd5, DEF_EXPIRE_IN);
    }

    public static boolean tryLock(String fileMd5, long expireIn) {
        StringRedisTemplate redisTemplate = REDIS_TEMPLATE_REF.get();
        if (redisTemplate == null) {
            return true;
        }
        String key = StrUtil.concat(UPLOAD_FILE_PREFIX, fileMd5);
        // setIfAbsent may return null, for example inside a pipeline or transaction, and
        // BooleanUtil.isTrue treats that as not claimed.
        return BooleanUtil.isTrue(redisTemplate.opsForValue().setIfAbsent(key, "1", Duration.ofMillis(expireIn)));
    }

    public static void removeLock(String fileMd5) {
        StringRedisTemplate redisTemplate = REDIS_TEMPLATE_REF.get();
        if (redisTemplate != null) {
            String key = StrUtil.concat(UPLOAD_FILE_PREFIX, fileMd5);
            redisTemplate.delete(key);
        }
    }

}
