/*
 * Stand-in for the USB HID card reader device (vendor 0x0471, product 0x114a), which cannot be had
 * here. A caller plugs it into Robolectric's UsbManager; ShadowUsbDeviceConnection hands it the
 * app's 64-byte reports. It reassembles each request frame, runs the command against the reader and
 * the cards it holds, and queues the reply frame as 64-byte reports.
 *
 * Cards: one type A card (M1 memory, CPU commands), one ID card, one ISO 15693 tag, all in the field
 * until takeCardsAway; a PSAM card in socket 1 of 3.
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
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

public final class SimulatedReader
{
    /** The reader that ShadowUsbDeviceConnection talks to; null when none is plugged in. */
    static SimulatedReader plugged;

    private static final byte[] DONE = new byte[0];
    private static final byte SAK = 0x08;
    private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};

    private final UsbManager usbManager;
    private final UsbDevice device;
    private final Random random = new Random();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
    private boolean spoilChecksum;

    public byte searchMode = 'A';
    public byte[] buzzer;
    public byte[] led;
    private boolean cardsInField = true;

    // type A card: block 0 holds the UID, each sector's last block key A, access bits, key B
    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;
    private boolean cpuReset;

    public final byte[] idCardNumber = randomBytes(8);
    private boolean idCardAttributed;

    public final byte[] tagUid = randomBytes(8);
    private final byte[][] tagBlocks = new byte[64][4];
    private boolean tagSelected;

    private final byte[] samAtr = randomBytes(6);
    private final boolean[] samReset = new boolean[3];

    private SimulatedReader(UsbManager usbManager, UsbDevice device)
    {
        this.usbManager = usbManager;
        this.device = device;
        System.arraycopy(randomBytes(4), 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (blocks[0][0] ^ blocks[0][1] ^ blocks[0][2] ^ blocks[0][3]);
        blocks[0][5] = SAK;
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
            case 0x06:
                buzzer = Arrays.copyOf(d, 3);
                return DONE;
            case 0x07:
                led = Arrays.copyOf(d, 5);
                return DONE;
            case 0x20:
                searchMode = d[0];
                return DONE;
            case 0x22:
                return typeA() ? new byte[]{blocks[0][7], blocks[0][6]} : null;
            case 0x24:
                return typeA() ? concat(new byte[]{SAK}, cardUid()) : null;
            case 0x28:
                return authenticate(d[0], d[1] & 0xff, Arrays.copyOfRange(d, 2, 8));
            case 0x29:
                return authorized(d[0] & 0xff) ? blocks[d[0]].clone() : null;
            case 0x2a:
                return writeBlock(d[0] & 0xff, d, 16, d[0] != 0);
            case 0x31:
                cpuReset = typeA();
                return cpuReset ? ATS.clone() : null;
            case 0x32:
                return cpuReset && typeA() ? cos(d) : null;
            case 0x11:
                samReset[0] = true;
                return samAtr.clone();
            case 0x12:
                return samReset[0] ? cos(d) : null;
            case 0x5f:
                idCardAttributed = idCard();
                return idCardAttributed ? new byte[2] : null;
            case 0xc2:
                return idCardAttributed && idCard() ? idCardNumber.clone() : null;
            case 0x70:
                return tag() ? concat(new byte[1], tagUid) : null;
            case 0x72:
                tagSelected = tag() && Arrays.equals(Arrays.copyOfRange(d, 1, 9), tagUid);
                return tagSelected ? DONE : null;
            case 0x74:
                return readTag(d, tagBlocks);
            case 0x75:
                if (!addressed(d) || d.length != 14)
                    return null;
                System.arraycopy(d, 10, tagBlocks[d[9]], 0, 4);
                return DONE;
            default:
                return null;
        }
    }

    private boolean typeA()
    {
        return cardsInField && searchMode == 'A';
    }

    private boolean idCard()
    {
        return cardsInField && searchMode == 'B';
    }

    private boolean tag()
    {
        return cardsInField && searchMode == '1';
    }

    /** Key A (0x60) or key B (0x61) of the block's sector; a wrong key ends any authentication. */
    private byte[] authenticate(byte keyMode, int block, byte[] key)
    {
        byte[] trailer = blocks[block / 4 * 4 + 3];
        int at = keyMode == 0x60 ? 0 : keyMode == 0x61 ? 10 : -1;
        boolean match = typeA() && at >= 0 && Arrays.equals(key, Arrays.copyOfRange(trailer, at, at + 6));
        authSector = match ? block / 4 : -1;
        return match ? DONE : null;
    }

    private boolean authorized(int block)
    {
        return typeA() && block / 4 == authSector;
    }

    /** d: block, then size bytes; block 0 only through its own command. */
    private byte[] writeBlock(int block, byte[] d, int size, boolean allowed)
    {
        if (!allowed || !authorized(block) || d.length != size + 1)
            return null;
        System.arraycopy(d, 1, blocks[block], 0, size);
        return DONE;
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

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte xor(byte[] bytes, int count)
    {
        byte x = 0;
        for (int i = 0; i < count; i++)
            x ^= bytes[i];
        return x;
    }
}
