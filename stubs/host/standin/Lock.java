/*
 * Stand-in for a lock (piSmart-Lock 0x0302), on the encrypted scheme of Secured: moves its bolt
 * (status F00B) when the lock control F00A asks, keeps the auto-close bit of config byte 14 (F001),
 * or stays put when stuck.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Lock extends Secured {
    static final UUID NAME = uuid("2A00");
    static final UUID CONTROL = uuid("F001");
    static final UUID STATUS = uuid("F002");
    static final UUID LOCK_CONTROL = uuid("F00A");
    static final UUID LOCK_STATUS = uuid("F00B");

    public int type = 0x0302;
    /** True: the bolt is closed. */
    public boolean closed = true;
    /** True: the bolt does not move. */
    public boolean stuck = false;
    /** The 16 config bytes of the control characteristic; bit 0x40 of byte 14 is auto close. */
    public final byte[] config = new byte[16];
    /** The last lock command's timestamp, in s. */
    public long commandTime;

    public Lock(String address, String name) {
        super(address, name);
        config[0] = 0x08;
    }

    @Override
    byte[] manufacturerData() {
        return new byte[]{(byte) (type >> 8), (byte) type};
    }

    @Override
    void encryptedCharacteristics() {
        add(NAME, name.getBytes(StandardCharsets.UTF_8));
        show(CONTROL, config.clone());
        show(STATUS, new byte[]{(byte) batteryPercent, (byte) charger, 0});
        show(LOCK_CONTROL, new byte[0]);
        show(LOCK_STATUS, new byte[]{(byte) (closed ? 1 : 0), 0});
    }

    @Override
    boolean command(UUID uuid, byte[] data) {
        if (CONTROL.equals(uuid)) {
            System.arraycopy(data, 0, config, 0, Math.min(data.length, config.length));
            show(CONTROL, config.clone());
        } else if (LOCK_CONTROL.equals(uuid)) {
            commandTime = u32(data, 1);
            events.add(data[0] == 2 ? "close" : data[0] == 3 ? "open with auto close" : "open");
            if (!stuck) {
                closed = data[0] == 2;
                show(LOCK_STATUS, new byte[]{(byte) (closed ? 1 : 0), 0});
            }
        }
        return true;
    }
}
