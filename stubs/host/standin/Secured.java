/*
 * Stand-in for a device with the encrypted scheme (locks, gateway): a key from salt and PIN, the
 * nonce handshake on F003 (a wrong key is refused), an AES-CTR session for the other
 * characteristics, and the new salt and new PIN commands.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class Secured extends Device {
    static final UUID AUTH = uuid("F003");

    /** Hex, empty from the factory. */
    public String salt = "";
    public String pin = "0000";

    private byte[] nonce;
    private byte[] session;
    private final Map<UUID, byte[]> plain = new HashMap<>();

    Secured(String address, String name) {
        super(address, name);
    }

    /** Adds the device's own characteristics with show(). */
    abstract void encryptedCharacteristics();

    /** The app wrote the (decrypted) data to a characteristic; false refuses the write. */
    abstract boolean command(UUID uuid, byte[] data);

    @Override
    void characteristics() {
        session = null;
        nonce = new byte[16];
        new Random().nextBytes(nonce);
        add(AUTH, nonce);
        plain.clear();
        encryptedCharacteristics();
    }

    /** Gives the characteristic a new value, encrypted once the session runs. */
    void show(UUID uuid, byte[] value) {
        if (!characteristics.containsKey(uuid))
            add(uuid, value);
        plain.put(uuid, value);
        set(uuid, crypt(value));
    }

    private byte[] crypt(byte[] data) {
        if (session == null)
            return data;
        try {
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session, "AES"), new IvParameterSpec(new byte[16]));
            return aes.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] key() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < salt.length(); i += 2)
            sha.update((byte) Integer.parseInt(salt.substring(i, i + 2), 16));
        sha.update(pin.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(sha.digest(), 16);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts)
            mac.update(part);
        return Arrays.copyOf(mac.doFinal(), 16);
    }

    @Override
    boolean written(UUID uuid, byte[] value) {
        try {
            if (AUTH.equals(uuid) && session == null) {
                if (!Arrays.equals(value, hmac(key(), nonce))) {
                    events.add("wrong key");
                    return false;
                }
                session = hmac(key(), "session".getBytes(StandardCharsets.UTF_8), nonce);
                for (Map.Entry<UUID, byte[]> entry : plain.entrySet())
                    set(entry.getKey(), crypt(entry.getValue()));
                return true;
            }
            if (session == null)
                return false;
            byte[] data = crypt(value);
            if (AUTH.equals(uuid) && data[0] == 1) {
                StringBuilder hex = new StringBuilder();
                for (int i = 1; i < 17; i++)
                    hex.append(String.format("%02x", data[i]));
                salt = hex.toString();
                events.add("new salt");
                return true;
            }
            if (AUTH.equals(uuid) && data[0] == 2) {
                pin = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
                events.add("new pin");
                return true;
            }
            return command(uuid, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
