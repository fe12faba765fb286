/*
 * Converts bytes to and from standard Base64 text with the JDK codec; malformed text makes decode
 * throw.
 */
package codec;

import java.util.Base64;

/**
 * Text form of binary payloads (Base64).
 */
public abstract class StringCodec {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
