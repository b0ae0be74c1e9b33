/*
 * Stand-in for the USB HID card reader device (vendor 0x0471, product 0x114a), which cannot be had
 * here. A caller plugs it into Robolectric's UsbManager; ShadowUsbDeviceConnection hands it the
 * app's 64-byte reports. It reassembles each request frame, runs the command against the reader and
 * the cards it holds, and queues the reply frame as 64-byte reports.
 *
 * Cards: one type A card (M1 memory, CPU commands), one ID card, one ISO 15693 tag, all in the field
 * until takeCardsAway; a PSAM card in socket 1 of 3. Refused commands answer with status 1.
 */
package readerstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

public final class SimulatedReader
{
    /** The reader that ShadowUsbDeviceConnection talks to; null when none is plugged in. */
    static SimulatedReader plugged;

    private static final byte[] DONE = new byte[0];
    private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};

    private final UsbManager usbManager;
    private final UsbDevice device;
    private final Random random = new Random();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
    private boolean spoilChecksum;

    public final byte[] version = {0x01, 0x02};
    public final byte[] serial = randomBytes(8);
    public final byte[] readerNumber = randomBytes(4);
    public byte searchMode = 'A';
    public byte[] buzzer;
    public byte[] led;
    private boolean antennaOn = true;
    private boolean cardsInField = true;

    // type A card: block 0 holds the UID, each sector's last block key A, access bits, key B
    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;
    private byte authKeyMode;
    private byte[] authKey;
    private final byte[][] downloadedKeys = new byte[256][];
    private Integer purseRegister;
    private boolean halted;
    private boolean cpuReset;

    public final byte[] idCardNumber = randomBytes(8);
    private boolean idCardAttributed;

    public final byte[] tagUid = randomBytes(8);
    private final byte[][] tagBlocks = new byte[64][4];
    private final byte[][] tagBlockLocks = new byte[64][1];
    private final byte[] tagAfiAndDsfid = new byte[2];
    private final boolean[] tagAfiAndDsfidLocked = new boolean[2];
    private boolean tagSelected;
    private boolean tagQuiet;

    private final byte[] samAtr = randomBytes(6);
    private final boolean[] samReset = new boolean[3];

    private SimulatedReader(UsbManager usbManager, UsbDevice device)
    {
        this.usbManager = usbManager;
        this.device = device;
        System.arraycopy(randomBytes(4), 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (blocks[0][0] ^ blocks[0][1] ^ blocks[0][2] ^ blocks[0][3]);
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
        for (int sector = 0; sector < 16; sector++)
        {
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xff);
            System.arraycopy(new byte[]{(byte) 0xff, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
        }
        tagUid[0] = (byte) 0xe0;
    }

    /** Adds a reader 0471:114a with one HID interface (endpoint 0 IN, 1 OUT), with permission. */
    public static SimulatedReader plugIn(Context context)
    {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface intf = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0471, 0x114a, 0, 0, 0,
                "maker", "reader", "1.00", new UsbConfiguration[]{config}, "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        plugged = new SimulatedReader(usbManager, device);
        return plugged;
    }

    public void unplug()
    {
        shadowOf(usbManager).removeUsbDevice(device);
        plugged = null;
    }

    public void takeCardsAway()
    {
        cardsInField = false;
    }

    public void spoilNextChecksum()
    {
        spoilChecksum = true;
    }

    public byte[] cardUid()
    {
        return Arrays.copyOf(blocks[0], 4);
    }

    /** An OUT report: byte 0 counts the frame bytes that follow; one under 63 ends the frame. */
    int write(byte[] buffer, int offset, int length)
    {
        int count = buffer[offset] & 0xff;
        if (count > 63 || count > length - 1)
            return -1;
        request.write(buffer, offset + 1, count);
        if (count != 63)
        {
            byte[] frame = request.toByteArray();
            request.reset();
            reply(frame, run(frame));
        }
        return length;
    }

    /** An IN read: the next report of the last reply, -1 when none is left. */
    int read(byte[] buffer, int offset, int length)
    {
        byte[] report = reports.poll();
        if (report == null)
            return -1;
        int count = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, count);
        return count;
    }

    /** Returns the reply payload, or null when the frame is bad or the command refused. */
    private byte[] run(byte[] frame)
    {
        int length = frame.length;
        if (length < 6 || ((frame[0] & 0xff) << 8 | frame[1] & 0xff) != length || xor(frame, length) != 0)
            return null;
        try
        {
            return handle(frame[4] & 0xff, Arrays.copyOfRange(frame, 5, length - 1));
        }
        catch (IndexOutOfBoundsException tooFewDataBytes)
        {
            return null;
        }
    }

    /** Reply frame: length, the request's sequence and command, status (0 done), payload, XOR. */
    private void reply(byte[] frame, byte[] payload)
    {
        byte[] header = Arrays.copyOf(frame, 5);
        int length = (payload == null ? 0 : payload.length) + 7;
        byte[] out = new byte[length];
        out[0] = (byte) (length >> 8);
        out[1] = (byte) length;
        System.arraycopy(header, 2, out, 2, 3);
        out[5] = (byte) (payload == null ? 1 : 0);
        if (payload != null)
            System.arraycopy(payload, 0, out, 6, payload.length);
        out[length - 1] = xor(out, length - 1);
        if (spoilChecksum)
            out[length - 1] ^= 0x01;
        spoilChecksum = false;
        reports.clear();
        for (int i = 0; i <= length / 63; i++)
        {
            int count = Math.min(63, length - i * 63);
            byte[] report = new byte[64];
            report[0] = (byte) count;
            System.arraycopy(out, i * 63, report, 1, count);
            reports.add(report);
        }
    }

    private byte[] handle(int cmd, byte[] d)
    {
        switch (cmd)
        {
            case 0x04:
                return version.clone();
            case 0x05:
                return serial.clone();
            case 0x08:
                return readerNumber.clone();
            case 0x06:
                buzzer = Arrays.copyOf(d, 3);
                return DONE;
            case 0x07:
                led = Arrays.copyOf(d, 5);
                return DONE;
            case 0x20:
                searchMode = d[0];
                return DONE;
            case 0x21:
                antennaOn = d[0] != 0;
                return DONE;
            case 0x22:
                halted &= d[0] != 0x52;
                return typeA() ? new byte[]{blocks[0][7], blocks[0][6]} : null;
            case 0x23:
                return typeA() ? cardUid() : null;
            case 0x24:
                return typeA() ? concat(new byte[]{blocks[0][5]}, cardUid()) : null;
            case 0x25:
                return typeA() && Arrays.equals(d, cardUid()) ? new byte[]{blocks[0][5]} : null;
            case 0x26:
                if (!typeA())
                    return null;
                halted = true;
                return DONE;
            case 0x38:
                halted &= d[0] != 0x52;
                return typeA() ? concat(Arrays.copyOfRange(blocks[0], 6, 8), new byte[]{blocks[0][5]}, cardUid()) : null;
            case 0x37:
                if (d.length != 7)
                    return null;
                downloadedKeys[d[0] & 0xff] = Arrays.copyOfRange(d, 1, 7);
                return DONE;
            case 0x27:
                return authenticate(d[0], d[1] & 0xff, downloadedKeys[d[2] & 0xff]);
            case 0x28:
                return authenticate(d[0], d[1] & 0xff, Arrays.copyOfRange(d, 2, 8));
            case 0x29:
                // Reading a sector trailer here returns the stored key A. A real MIFARE Classic
                // card never reveals key A and reads it back as zeros.
                return authorized(d[0] & 0xff) ? blocks[d[0]].clone() : null;
            case 0x2a:
                return writeBlock(d[0] & 0xff, d, 16, d[0] != 0);
            case 0x3f:
                // This command writes block 0; on a standard MIFARE Classic card block 0 is
                // read-only.
                return writeBlock(d[0] & 0xff, d, 16, d[0] == 0);
            case 0x34:
                return writeBlock(d[0] & 0xff, d, 4, d[0] != 0);
            case 0x35:
                return reachable(d[0] & 0xff, d[1] & 0xff) ? join(blocks, d[0] & 0xff, d[1] & 0xff) : null;
            case 0x36:
                if (!reachable(d[0] & 0xff, d[1] & 0xff) || d[0] == 0 || d.length != 2 + 16 * d[1])
                    return null;
                for (int i = 0; i < d[1]; i++)
                    System.arraycopy(d, 2 + 16 * i, blocks[d[0] + i], 0, 16);
                return DONE;
            case 0x2b:
                return valueBlock(d[0] & 0xff) ? setValue(d[0], littleEndian(d, 1)) : null;
            case 0x2c:
                return value(d[0] & 0xff) == null ? null : Arrays.copyOf(blocks[d[0]], 4);
            case 0x2d: // decrease, charge: applied to the block and kept in the register
            case 0x2e:
            case 0x2f: // restore: the block's value into the register, for a transfer
                Integer balance = value(d[0] & 0xff);
                if (balance == null)
                    return null;
                purseRegister = cmd == 0x2f ? balance : balance + (cmd == 0x2d ? -1 : 1) * littleEndian(d, 1);
                return cmd == 0x2f ? DONE : setValue(d[0], purseRegister);
            case 0x30:
                return valueBlock(d[0] & 0xff) && purseRegister != null ? setValue(d[0], purseRegister) : null;
            case 0x31:
                cpuReset = typeA();
                return cpuReset ? ATS.clone() : null;
            case 0x32:
                return cpuReset && typeA() ? cos(d) : null;
            case 0x5f:
                idCardAttributed = idCard();
                return idCardAttributed ? new byte[2] : null;
            case 0xc2:
                return idCardAttributed && idCard() ? idCardNumber.clone() : null;
            case 0x70:
                return tag() && !tagQuiet ? concat(new byte[1], tagUid) : null;
            case 0x71:
                if (!tag() || !Arrays.equals(d, tagUid))
                    return null;
                tagQuiet = true;
                tagSelected = false;
                return DONE;
            case 0x72:
                tagSelected = tag() && Arrays.equals(Arrays.copyOfRange(d, 1, 9), tagUid);
                tagQuiet &= !tagSelected;
                return tagSelected ? DONE : null;
            case 0x73:
                if (!addressed(d))
                    return null;
                tagQuiet = tagSelected = false;
                return DONE;
            case 0x74:
                return readTag(d, tagBlocks);
            case 0x75:
                if (!addressed(d) || d.length != 14 || tagBlockLocks[d[9]][0] != 0)
                    return null;
                System.arraycopy(d, 10, tagBlocks[d[9]], 0, 4);
                return DONE;
            case 0x76:
                if (!addressed(d) || d.length != 10)
                    return null;
                tagBlockLocks[d[9]][0] = 1;
                return DONE;
            case 0x77:
            case 0x78:
            case 0x79:
            case 0x7a:
                return tagAfiOrDsfid((cmd - 0x77) / 2, (cmd & 1) == 1, d);
            case 0x7b: // info flags, UID, DSFID, AFI, block count - 1, block size - 1
                if (!addressed(d))
                    return null;
                return concat(new byte[]{0x07}, tagUid, new byte[]{tagAfiAndDsfid[1], tagAfiAndDsfid[0], 63, 3});
            case 0x7c:
                return readTag(d, tagBlockLocks);
            case 0x7d: // tag count, DSFID, UID; with AFI enabled only a tag of that AFI answers
                if (!tag() || tagQuiet || d[0] != 0 && d[1] != tagAfiAndDsfid[0])
                    return null;
                return concat(new byte[]{1, tagAfiAndDsfid[1]}, tagUid);
            default:
                if (cmd >= 0x10 && cmd <= 0x1b)
                    return psam((cmd - 0x10) / 4, (cmd - 0x10) % 4, d);
                return null;
        }
    }

    private boolean answers(char mode)
    {
        return cardsInField && antennaOn && searchMode == mode;
    }

    /** A halted card answers nothing until a request for all cards (0x52) wakes it. */
    private boolean typeA()
    {
        return answers('A') && !halted;
    }

    private boolean idCard()
    {
        return answers('B');
    }

    private boolean tag()
    {
        return answers('1');
    }

    /** Key A (0x60) or key B (0x61) of the block's sector; a wrong key ends any authentication. */
    private byte[] authenticate(byte keyMode, int block, byte[] key)
    {
        boolean match = typeA() && block < 64 && keyOpens(keyMode, key, block);
        authSector = match ? block / 4 : -1;
        authKeyMode = keyMode;
        authKey = key;
        return match ? DONE : null;
    }

    private boolean keyOpens(byte keyMode, byte[] key, int block)
    {
        // The access bits are never consulted here: a matching key A or key B opens every block of
        // its sector. A real MIFARE Classic card allows each operation only as those bits grant.
        byte[] trailer = blocks[block / 4 * 4 + 3];
        int at = keyMode == 0x60 ? 0 : keyMode == 0x61 ? 10 : -1;
        return at >= 0 && Arrays.equals(key, Arrays.copyOfRange(trailer, at, at + 6));
    }

    private boolean authorized(int block)
    {
        return typeA() && block / 4 == authSector;
    }

    /** Multi-block commands start in the authenticated sector and open each next one with its key. */
    private boolean reachable(int start, int count)
    {
        if (count == 0 || start + count > 64 || !authorized(start))
            return false;
        for (int block = start; block < start + count; block++)
            if (!keyOpens(authKeyMode, authKey, block))
                return false;
        return true;
    }

    /** A purse can live in any authenticated data block but block 0. */
    private boolean valueBlock(int block)
    {
        return authorized(block) && block != 0 && block % 4 != 3;
    }

    /** Value block: value, its inverse, value (4 bytes each, low first), address, inverse, twice. */
    private Integer value(int block)
    {
        if (!valueBlock(block))
            return null;
        byte[] b = blocks[block];
        int value = littleEndian(b, 0);
        boolean valid = littleEndian(b, 4) == ~value && littleEndian(b, 8) == value
                && b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
        return valid ? value : null;
    }

    private byte[] setValue(int block, int value)
    {
        ByteBuffer.wrap(blocks[block]).order(ByteOrder.LITTLE_ENDIAN).putInt(value).putInt(~value).putInt(value)
                .put(new byte[]{(byte) block, (byte) ~block, (byte) block, (byte) ~block});
        return DONE;
    }

    private static int littleEndian(byte[] bytes, int at)
    {
        return ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** d: block, then size bytes; block 0 only through its own command. */
    private byte[] writeBlock(int block, byte[] d, int size, boolean allowed)
    {
        if (!allowed || !authorized(block) || d.length != size + 1)
            return null;
        System.arraycopy(d, 1, blocks[block], 0, size);
        return DONE;
    }

    /** AFI (register 0) or DSFID (1): write (d: mode, UID, value) unless locked, or lock. */
    private byte[] tagAfiOrDsfid(int register, boolean write, byte[] d)
    {
        if (!addressed(d) || tagAfiAndDsfidLocked[register])
            return null;
        if (write)
            tagAfiAndDsfid[register] = d[9];
        else
            tagAfiAndDsfidLocked[register] = true;
        return DONE;
    }

    /** Operations 0 baud, 1 reset (optional voltage byte), 2 COS, 3 PPS (baud, optional protocol). */
    private byte[] psam(int socket, int operation, byte[] d)
    {
        switch (operation)
        {
            case 0:
                return (d[0] & 0xff) <= 9 ? DONE : null;
            case 1:
                samReset[socket] = socket == 0 && d.length <= 1;
                return samReset[socket] ? samAtr.clone() : null;
            case 2:
                return samReset[socket] ? cos(d) : null;
            default:
                boolean valid = (d[0] & 0xff) <= 9 && (d.length == 1 || d.length == 2 && (d[1] & 0xfe) == 0);
                return samReset[socket] && valid ? DONE : null;
        }
    }

    /** GET CHALLENGE (00 84 00 00 Le) gets Le random bytes and 90 00; other instructions 6D 00. */
    private byte[] cos(byte[] apdu)
    {
        if (apdu.length == 5 && apdu[0] == 0 && apdu[1] == (byte) 0x84)
            return concat(randomBytes(apdu[4] & 0xff), new byte[]{(byte) 0x90, 0x00});
        return new byte[]{0x6d, 0x00};
    }

    /** d: mode (0 the selected tag, else by UID), the UID, then the command's own bytes. */
    private boolean addressed(byte[] d)
    {
        return tag() && Arrays.equals(Arrays.copyOfRange(d, 1, 9), tagUid) && (d[0] != 0 || tagSelected);
    }

    /** d: mode, UID, start block, block count. */
    private byte[] readTag(byte[] d, byte[][] from)
    {
        int start = d[9] & 0xff;
        int count = d[10] & 0xff;
        if (!addressed(d) || count == 0 || start + count > 64)
            return null;
        return join(from, start, count);
    }

    private static byte[] join(byte[][] from, int start, int count)
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = start; i < start + count; i++)
            data.write(from[i], 0, from[i].length);
        return data.toByteArray();
    }

    private byte[] randomBytes(int count)
    {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts)
    {
        return join(parts, 0, parts.length);
    }

    private static byte xor(byte[] bytes, int count)
    {
        byte x = 0;
        for (int i = 0; i < count; i++)
            x ^= bytes[i];
        return x;
    }
}
