package org.zj2.lite.util.codec;

public class CodecUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static final Plus plus = new Plus();

    public static String encodeHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            chars[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX_DIGITS[data[i] & 0xF];
        }
        return new String(chars);
    }

    // per-thread buffers reused between calls
    public static class Plus {

        private static final int TINY_BUF_SIZE = 1024;
        private final ThreadLocal<Buffer> buffers = ThreadLocal.withInitial(Buffer::new);

        public Buffer getBuffer() {
            return buffers.get();
        }

        // true when decoding length Base64 characters fits in tinyBuf1
        public boolean isAllowFastMode(int length) {
            return length * 3L / 4 <= TINY_BUF_SIZE;
        }
    }

    public static class Buffer {

        private final byte[] tinyBuf1 = new byte[Plus.TINY_BUF_SIZE];

        public byte[] tinyBuf1() {
            return tinyBuf1;
        }
    }
}
