package com.pelmerio.pironexdeviceapi;

import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the SDK: hex and numbers, byte arrays, delayed work, hashes.
 */
class PiTools {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Parses hex digits, e.g. "09030000" gives 0x09030000; anything else gives 0.
     */
    static int hexToInt(String hex) {
        try {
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
        return hex.substring(hex.length() - digits);
    }

    static String hexStringFromData(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reads hex digits into bytes; null for an odd length or a character that is no hex digit.
     */
    static byte[] dataFromHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            return null;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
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
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
        return dst;
    }

    /**
     * 0 when both arrays hold the same bytes; otherwise the sign tells which one is greater.
     */
    static int compareData(byte[] a, byte[] b) {
        int length = Math.min(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int diff = (a[i] & 0xff) - (b[i] & 0xff);
            if (diff != 0)
                return diff;
        }
        return a.length - b.length;
    }

    /**
     * Runs the task once after the given seconds on a timer thread; cancelling the timer drops it.
     */
    static Timer doInFuture(float seconds, Runnable task) {
        Timer timer = new Timer(true);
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
            private boolean done = false;

            @Override
            public synchronized void onActionDone(com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE state, String message) {
                if (done)
                    return;
                done = true;
                if (callback != null)
                    callback.onActionDone(state, message);
            }
        };
    }

    static String randomStringWithLength(int length) {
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
            return hexStringFromData(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    static int eccPublicKeySize() {
        throw new UnsupportedOperationException("issue 7");
    }

    static int eccSecretSize() {
        throw new UnsupportedOperationException("issue 7");
    }

    static java.security.PrivateKey getPrivateAppKey() {
        throw new UnsupportedOperationException("issue 7");
    }

    static java.security.PublicKey publicKeyFromBytes(byte[] data) {
        throw new UnsupportedOperationException("issue 7");
    }

    static byte[] eccSharedSecretWithPublicKey(java.security.PublicKey publicKey, java.security.PrivateKey privateKey) {
        throw new UnsupportedOperationException("issue 7");
    }

    static byte[] aesDecrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("issue 7");
    }

    static byte[] portalHash(byte[] data) {
        throw new UnsupportedOperationException("issue 7");
    }

    static int calcCrc32Gateway(byte[] data) {
        throw new UnsupportedOperationException("issue 7");
    }
}
