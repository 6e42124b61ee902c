/*
 * Static helpers shared across the SDK cover decimal and hex conversion, byte-array copying and
 * unsigned comparison, one-shot delayed tasks, a once-only callback wrapper, random strings,
 * SHA-1, HMAC-SHA256 and CRC-32. The elliptic-curve helpers fit together by shape.
 * publicKeyFromBytes turns a 65-byte point into a key for eccSharedSecretWithPublicKey, and its
 * 32-byte secret matches the 32-byte key that aesDecrypt takes. The only shared state is
 * constants. Most helpers catch their own exceptions and return 0, "", null or a caller-given
 * default instead of throwing, so callers must check for those values. copyData, compareData and
 * calcCrc32Gateway do let exceptions through.
 */
package com.pelmerio.pironexdeviceapi;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the SDK: hex and numbers, byte arrays, delayed work, hashes, and the crypto of update
 * strings.
 */
class PiTools {

    /**
     * Lower-case digits, so hexStringFromData writes lower case while intToHex writes upper case.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Parses hex digits, e.g. "09030000" gives 0x09030000; anything else gives 0.
     */
    static int hexToInt(String hex) {
        try {
            // The cast keeps the low 32 bits. For example, "ffffffff" parses to 4294967295 and
            // becomes -1, and "100000001" becomes 1. Null, empty or non-hex text throws inside the
            // try and gives 0.
            return (int) Long.parseLong(hex, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes value as the given number of upper-case hex digits, e.g. 8 and 0x0903 give "00000903".
     */
    static String intToHex(int digits, int value) {
        String hex = String.format("%0" + digits + "X", value);
        // The format never pads below the value's own width, so the substring cuts surplus leading
        // digits. For example, 2 and 0x1234 give "34", and a negative int formats as two's
        // complement, so 4 and -1 give "FFFF".
        return hex.substring(hex.length() - digits);
    }

    static String hexStringFromData(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Bytes are signed, so the masks stop sign extension. For 0xA5 (-91), -91 >> 4 is -6,
            // and -6 & 0x0f is 10, giving 'a' and then '5'.
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reads hex digits into bytes; null for an odd length or a character that is no hex digit.
     */
    static byte[] dataFromHexString(String hex) {
        // An empty string passes this check and yields an empty array, not null.
        if (hex == null || hex.length() % 2 != 0)
            return null;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit accepts both cases and returns -1 for anything else, so "0aFf" gives
            // {0x0a, 0xff}.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                return null;
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    static int stringToInt(String text, int defaultValue) {
        try {
            // Surrounding spaces are dropped first. Null, "4.2" or a value beyond the int range
            // all land in the catch and give defaultValue.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static long stringToLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static byte[] zeroArray(int length) {
        return new byte[length];
    }

    /**
     * Copies length bytes of src from srcOffset into dst at dstOffset and returns dst.
     */
    static byte[] copyData(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
        // Throws IndexOutOfBoundsException when either range runs past its array. The callers
        // below rely on this inside their try blocks to reject short input.
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
        return dst;
    }

    /**
     * 0 when both arrays hold the same bytes; otherwise the sign tells which one is greater.
     */
    static int compareData(byte[] a, byte[] b) {
        int length = Math.min(a.length, b.length);
        for (int i = 0; i < length; i++) {
            // Compares bytes as unsigned, so {0x80} against {0x7f} gives 128 - 127 = 1.
            int diff = (a[i] & 0xff) - (b[i] & 0xff);
            if (diff != 0)
                return diff;
        }
        // A shorter array that is a prefix of the other counts as smaller, so {1} against {1, 2}
        // gives -1. Null arrays throw.
        return a.length - b.length;
    }

    /**
     * Runs the task once after the given seconds on a timer thread; cancelling the timer drops it.
     */
    static Timer doInFuture(float seconds, Runnable task) {
        // A daemon timer, so its thread never keeps the process alive. Each call starts a new
        // thread, and the task runs there, not on the caller's thread.
        Timer timer = new Timer(true);
        // The delay is truncated to milliseconds, so 1.5 gives 1500 and 0.0004 gives 0, which runs
        // at once. A negative delay makes schedule throw IllegalArgumentException. The timer is
        // not cancelled after its run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, (long) (seconds * 1000));
        return timer;
    }

    /**
     * Wraps a callback so that it may be null and is called at most once.
     */
    static ActionResultCallback safeCbDone(ActionResultCallback callback) {
        return new ActionResultCallback() {
            // Kept per wrapper, so each safeCbDone call gives a fresh once-only callback.
            private boolean done = false;

            @Override
            public synchronized void onActionDone(ACTION_STATE state, String message) {
                // The method is synchronized on the wrapper, so of two racing threads only the
                // first gets through. done is set before the inner call, so a nested call made
                // from inside the callback is dropped too.
                if (done)
                    return;
                done = true;
                if (callback != null)
                    callback.onActionDone(state, message);
            }
        };
    }

    static String randomStringWithLength(int length) {
        // 62 symbols, each drawn with equal chance. A length of 0 gives "".
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(random.nextInt(characters.length())));
        }
        return sb.toString();
    }

    static String sha1(String text) {
        try {
            // Gives 40 lower-case hex characters. Null text throws inside the try and gives "".
            return hexStringFromData(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The HMAC as hex. An empty key (no project salt set) counts as one zero byte, which HMAC's
     * zero padding makes the same key.
     */
    static String hmacSha256(String message, String key) {
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacSHA256"));
            // Gives 64 lower-case hex characters. A null key or message gives "".
            return hexStringFromData(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app's P-256 private key; the portal encrypts update strings to its public key.
     */
    private static final String APP_KEY = "f523c0907cf5c853343346ff0f7f2de202b35da42a0df1c5de78a7d63afe6359";

    /**
     * An uncompressed P-256 point: 0x04, X, Y.
     */
    static int eccPublicKeySize() {
        // 1 format byte plus a 32-byte X and a 32-byte Y.
        return 65;
    }

    static int eccSecretSize() {
        // The P-256 ECDH secret is the 32-byte x coordinate of the shared point, which is also the
        // AES-256 key length that aesDecrypt copies.
        return 32;
    }

    private static ECParameterSpec p256() throws Exception {
        // The curve parameters are looked up again on every call and are not cached.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    static PrivateKey getPrivateAppKey() {
        try {
            // The hex is read as the private scalar. Any failure gives null, which
            // eccSharedSecretWithPublicKey then turns into null as well.
            return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(APP_KEY, 16), p256()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key of an uncompressed P-256 point, or null.
     */
    static PublicKey publicKeyFromBytes(byte[] data) {
        // All three checks come before the try, so a wrong length or a compressed point (prefix 2
        // or 3) gives null without touching the key factory.
        if (data == null || data.length != eccPublicKeySize() || data[0] != 4)
            return null;
        try {
            // The signum 1 keeps a coordinate whose first byte is 0x80 or more positive. X is
            // bytes 1 to 32 and Y is bytes 33 to 64.
            BigInteger x = new BigInteger(1, copyData(new byte[32], 0, data, 1, 32));
            BigInteger y = new BigInteger(1, copyData(new byte[32], 0, data, 33, 32));
            // Any exception the provider throws while building the key gives null.
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), p256()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The ECDH secret (32 bytes), or null for a missing or invalid key.
     */
    static byte[] eccSharedSecretWithPublicKey(PublicKey publicKey, PrivateKey privateKey) {
        if (publicKey == null || privateKey == null)
            return null;
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            // true marks this as the last phase, which fits a two-party agreement with one peer
            // key.
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * AES-256/CBC with PKCS#5 padding and a zero IV, keyed by the first 32 bytes of key; null when
     * the data does not decrypt.
     */
    static byte[] aesDecrypt(byte[] data, byte[] key) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A key shorter than 32 bytes makes copyData throw and gives null. A longer one is cut
            // to its first 32 bytes.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(copyData(new byte[32], 0, key, 0, 32), "AES"), new IvParameterSpec(new byte[16]));
            // Data whose length is not a multiple of 16, or whose padding does not check out,
            // throws and gives null.
            return aes.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The portal's 16-byte signature hash: the first 16 bytes of SHA-256.
     */
    static byte[] portalHash(byte[] data) {
        try {
            // SHA-256 gives 32 bytes, and only the first half is kept.
            return copyData(new byte[16], 0, MessageDigest.getInstance("SHA-256").digest(data), 0, 16);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The CRC-32 (as java.util.zip.CRC32) the gateway checks each block with.
     */
    static int calcCrc32Gateway(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue lies between 0 and 2^32 - 1. The cast keeps the same 32 bits, so values from
        // 2^31 up become negative, for example 0xFFFFFFFF gives -1. Null data throws.
        return (int) crc.getValue();
    }
}
