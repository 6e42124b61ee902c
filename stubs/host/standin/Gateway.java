/*
 * Stand-in for the piSmart gateway II (0x0605), on the encrypted scheme of Secured: answers the
 * OTA characteristic F004 as the firmware update reads it (status {2, flags, portion size}, flags
 * 0x01 unlocked, 0x02 started, 0x04 busy, 0x08 error, 0x10 erased, 0x20 validated), checks each
 * block's CRC-32 and the whole image, and keeps the image on the end command.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

public class Gateway extends Secured {
    static final UUID CONTROL = uuid("F001");
    static final UUID STATUS = uuid("F002");
    static final UUID OTA = uuid("F004");

    public String updateKey = "gateway-update-key";
    public int portionSize = 128;
    /** The block (by its offset) whose CRC the gateway finds wrong, or -1. */
    public int rejectBlockAt = -1;
    /** The image the gateway installed. */
    public byte[] image;

    private int flags;
    private long length;
    private long crc;
    private ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ByteArrayOutputStream block = new ByteArrayOutputStream();
    private long blockOffset;

    public Gateway(String address, String name) {
        super(address, name);
    }

    @Override
    byte[] manufacturerData() {
        return new byte[]{0x06, 0x05};
    }

    @Override
    void encryptedCharacteristics() {
        show(CONTROL, new byte[16]);
        show(STATUS, new byte[]{(byte) batteryPercent, (byte) charger, 0});
        status();
    }

    private void status() {
        byte[] status = new byte[6];
        status[0] = 2;
        status[1] = (byte) flags;
        putInt(status, 2, portionSize, 4);
        show(OTA, status);
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /** The erase that 0x05 starts is busy at the first status read and done at the next. */
    @Override
    void read(UUID uuid) {
        if (OTA.equals(uuid) && (flags & 0x04) != 0) {
            flags = (flags & ~0x04) | 0x10;
            status();
        }
    }

    @Override
    boolean command(UUID uuid, byte[] data) {
        if (!OTA.equals(uuid))
            return true;
        switch (data[0]) {
            case 0x01:
                if (!new String(data, 1, data.length - 1, StandardCharsets.UTF_8).equals(updateKey))
                    return false;
                flags = 0x01;
                break;
            case 0x02:
                break;
            case 0x03:
                length = u32(data, 10);
                crc = u32(data, 14);
                break;
            case 0x05:
                if ((flags & 0x01) == 0)
                    return false;
                flags |= 0x02 | 0x04;
                received = new ByteArrayOutputStream();
                events.add("erase");
                break;
            case 0x06:
                blockOffset = u32(data, 1);
                block = new ByteArrayOutputStream();
                break;
            case 0x07:
                block.write(data, 1, data.length - 1);
                break;
            case 0x08:
                if (data.length == 2) {
                    events.add("cancel");
                    flags = 0;
                    break;
                }
                if (blockOffset == rejectBlockAt || crc32(block.toByteArray()) != u32(data, 1) || blockOffset != received.size()) {
                    events.add("block rejected " + blockOffset);
                    return false;
                }
                received.write(block.toByteArray(), 0, block.size());
                break;
            case 0x09:
                boolean good = received.size() == length && crc32(received.toByteArray()) == crc;
                flags |= 0x20 | (good ? 0 : 0x08);
                events.add(good ? "validated" : "invalid");
                break;
            case 0x0a:
                image = received.toByteArray();
                events.add("installed");
                break;
        }
        status();
        return true;
    }
}
