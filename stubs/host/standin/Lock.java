/*
 * Stand-in for a lock (piSmart-Lock 0x0302): speaks the encrypted scheme (a salt and PIN key, a
 * nonce handshake on F003, AES-CTR session), refuses a wrong key, takes a new salt or PIN, moves
 * its bolt (status F00B) when the lock control F00A asks, keeps the auto-close bit of config byte
 * 14, or stays put when stuck.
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

public class Lock extends Device {
    static final UUID NAME = uuid("2A00");
    static final UUID CONTROL = uuid("F001");
    static final UUID STATUS = uuid("F002");
    static final UUID AUTH = uuid("F003");
    static final UUID LOCK_CONTROL = uuid("F00A");
    static final UUID LOCK_STATUS = uuid("F00B");

    public int type = 0x0302;
    /** Hex, empty from the factory. */
    public String salt = "";
    public String pin = "0000";
    /** True: the bolt is closed. */
    public boolean closed = true;
    /** True: the bolt does not move. */
    public boolean stuck = false;
    /** The 16 config bytes of the control characteristic; bit 0x40 of byte 14 is auto close. */
    public final byte[] config = new byte[16];
    /** The last lock command's timestamp, in s. */
    public long commandTime;

    private byte[] nonce;
    private byte[] session;
    private final Map<UUID, byte[]> plain = new HashMap<>();

    public Lock(String address, String name) {
        super(address, name);
        config[0] = 0x08;
    }

    @Override
    byte[] manufacturerData() {
        return new byte[]{(byte) (type >> 8), (byte) type};
    }

    @Override
    void characteristics() {
        session = null;
        nonce = new byte[16];
        new Random().nextBytes(nonce);
        add(NAME, name.getBytes(StandardCharsets.UTF_8));
        add(AUTH, nonce);
        add(CONTROL, new byte[0]);
        add(STATUS, new byte[0]);
        add(LOCK_STATUS, new byte[0]);
        add(LOCK_CONTROL, new byte[0]);
        show();
    }

    /** Puts the current values into the characteristics, encrypted once the session runs. */
    private void show() {
        plain.put(CONTROL, config.clone());
        plain.put(STATUS, new byte[]{70, 0, 0});
        plain.put(LOCK_STATUS, new byte[]{(byte) (closed ? 1 : 0), 0});
        for (Map.Entry<UUID, byte[]> value : plain.entrySet())
            set(value.getKey(), crypt(value.getValue()));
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

    private static byte[] first16(byte[] data) {
        return Arrays.copyOf(data, 16);
    }

    private byte[] key() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < salt.length(); i += 2)
            sha.update((byte) Integer.parseInt(salt.substring(i, i + 2), 16));
        sha.update(pin.getBytes(StandardCharsets.UTF_8));
        return first16(sha.digest());
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts)
            mac.update(part);
        return first16(mac.doFinal());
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
                show();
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
            } else if (AUTH.equals(uuid) && data[0] == 2) {
                pin = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
                events.add("new pin");
            } else if (CONTROL.equals(uuid)) {
                System.arraycopy(data, 0, config, 0, Math.min(data.length, config.length));
                show();
            } else if (LOCK_CONTROL.equals(uuid)) {
                commandTime = u32(data, 1);
                events.add(data[0] == 2 ? "close" : data[0] == 3 ? "open with auto close" : "open");
                if (!stuck) {
                    closed = data[0] == 2;
                    show();
                }
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
