/*
 * Converts payloads exchanged with the service. Encryption turns UTF-8 text into AES ciphertext,
 * deflates that and encodes the bytes with StringCodec; decryption decodes, inflates and decrypts
 * in reverse. The key is keySeed followed by the installed version name, so both ends must derive
 * it from the same version.
 */
package app.channel;

import android.content.Context;
import android.content.pm.PackageManager;

import codec.StringCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class PayloadCodec {
    /**
     * Prefix of every key; with its 11 characters, only the first 5 characters of the version name
     * reach the 16-character key.
     */
    public static char[] keySeed = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};

    public static String compressToString(byte[] data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(output);
        deflater.write(data);
        // close() finishes the deflate stream; output holds the complete bytes only after it.
        deflater.close();
        byte[] compressed = output.toByteArray();
        return StringCodec.encode(compressed);
    }

    public static Cipher createCipher(String key, int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // 补齐并截取为16位密钥
        String keyText = (key + "1234567890123456").substring(0, 16);
        // Plain "AES" leaves mode and padding to the provider default, which the other side must
        // match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(keyText.getBytes(), "AES"));
        return cipher;
    }

    public static String decryptWithAppVersion(String data, Context context) throws PackageManager.NameNotFoundException, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        return decrypt(data, new String(keySeed) + versionName);
    }

    public static String decrypt(String data, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);
        // Inflation comes before decryption because encrypt compressed the ciphertext, not the
        // plain text.
        byte[] plain = cipher.doFinal(decodeAndInflate(data));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static String encryptWithAppVersion(String data, Context context) throws PackageManager.NameNotFoundException, IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        return encrypt(data, new String(keySeed) + versionName);
    }

    public static String encrypt(String data, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return compressToString(encrypted);
    }

    public static byte[] decodeAndInflate(String data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InflaterOutputStream inflater = new InflaterOutputStream(output);
        byte[] decoded = StringCodec.decode(data);
        inflater.write(decoded);
        // close() flushes the remaining inflated bytes into output.
        inflater.close();
        return output.toByteArray();
    }
}
