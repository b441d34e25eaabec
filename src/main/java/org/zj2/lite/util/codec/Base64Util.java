package org.zj2.lite.util.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

    public static final Decoder DECODER = new Decoder();

    public static class Encoder {

        private final Base64.Encoder encoder;

        public Encoder(boolean urlSafe, boolean padding) {
            Base64.Encoder e = urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder();
            this.encoder = padding ? e : e.withoutPadding();
        }

        public StringBuilder encode(StringBuilder sb, byte[] data) {
            return sb.append(encode(data));
        }

        public String encode(byte[] data) {
            return encoder.encodeToString(data);
        }
    }

    // reads URL-safe Base64 with or without padding; throws on any other character
    public static class Decoder {

        private final Base64.Decoder decoder = Base64.getUrlDecoder();

        public byte[] decode(CharSequence s, int offset, int length) {
            return decoder.decode(s.subSequence(offset, offset + length).toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        public int decode(CharSequence s, int offset, int length, byte[] out, int outOffset) {
            byte[] data = decode(s, offset, length);
            System.arraycopy(data, 0, out, outOffset, data.length);
            return data.length;
        }
    }
}
