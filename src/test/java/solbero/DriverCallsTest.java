/*
 * Calls the reader driver directly on a freshly plugged SimulatedReader and checks each result
 * against the simulator's state. usbreader.Initial opens the device, and its fields hand out the
 * objects for reader hardware, type A cards, ISO 15693 tags, PSAM sockets and the ID card. Calls
 * return a positive number on success and -1 when the simulator refuses the command with status 1.
 * A reply that is too long or has a bad checksum gives -2, and calls that return bytes give null
 * when refused.
 */
package solbero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import readerstub.SimulatedReader;

/** The driver's calls as a caller makes them on a connected usbreader. */
@RunWith(RobolectricTestRunner.class)
public class DriverCallsTest
{
    /**
     * Six 0xFF bytes: the simulator puts this as both key A and key B in every sector trailer.
     */
    private static final byte[] DEFAULT_KEY = {-1, -1, -1, -1, -1, -1};

    private SimulatedReader reader;
    private usbreader usb;
    private readerhardware hw;
    private iso14443A card;

    /**
     * Initial must succeed here because plugIn gives the app permission for the device.
     */
    @Before
    public void connect()
    {
        reader = SimulatedReader.plugIn(RuntimeEnvironment.getApplication());
        usb = new usbreader();
        assertTrue(usb.Initial(RuntimeEnvironment.getApplication()));
        hw = usb.ReaderHardware;
        card = usb.ISO14443A;
    }

    /**
     * Counts up from first, so bytes(4, 90) gives 90, 91, 92, 93.
     */
    private static byte[] bytes(int count, int first)
    {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++)
            bytes[i] = (byte) (first + i);
        return bytes;
    }

    @Test
    public void aReaderNotYetAllowedOpensWhenTheUserAllowsIt()
    {
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Without permission Initial fails and asks for it. ShadowUsbManager grants it and sends
        // the PendingIntent once the main looper runs, which idle() does, and after that the same
        // usbreader can drive the buzzer.
        shadowOf(usbManager).revokePermission(usbManager.getDeviceList().values().iterator().next(), app.getPackageName());
        usbreader asking = new usbreader();
        assertFalse(asking.Initial(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asking.ReaderHardware.YW_Buzzer(1, 1, 1) > 0);
    }

    @Test
    public void readerInfoAndControl()
    {
        assertEquals(1, hw.YW_GetLibVersion());
        // Two version bytes 01 02 give 0x0102, which is 258.
        assertEquals((reader.version[0] << 8) + reader.version[1], hw.YW_GetReaderVersion());
        assertArrayEquals(reader.serial, hw.YW_GetReaderSerial());
        assertArrayEquals(reader.readerNumber, hw.YW_GetReaderNo());

        // 300 arrives as 44, its low byte (300 - 256).
        assertTrue(hw.YW_Buzzer(300, 1, 2) > 0);
        assertArrayEquals(new byte[]{44, 1, 2}, reader.buzzer);
        assertTrue(hw.YW_Led(2, 3, 4, 5, 1) > 0);
        assertArrayEquals(new byte[]{2, 3, 4, 5, 1}, reader.led);

        assertTrue(hw.YW_SearchCardModeEx(hw.SEARCHCARDMODE_15693, (byte) 1) > 0);
        assertEquals('1', reader.searchMode);
        assertTrue(hw.YW_SearchCardMode(hw.SEARCHCARDMODE_14443A) > 0);
        assertTrue(hw.YW_AntennaStatus(false) > 0);
        // answers() needs the antenna on, so a request fails while it is off and works again once
        // it is on.
        assertEquals(-1, card.YW_RequestCard(card.REQUESTMODE_ALL));
        assertTrue(hw.YW_AntennaStatus(true) > 0);
        assertTrue(card.YW_RequestCard(card.REQUESTMODE_ALL) > 0);
    }

    @Test
    public void typeACardSelectionAndHalt()
    {
        byte[] uid = reader.cardUid();
        int atqa = card.YW_RequestCard(card.REQUESTMODE_ACTIVE);
        assertArrayEquals(uid, card.YW_AntiCollide());
        assertTrue(card.YW_CardSelect(uid) > 0);
        assertArrayEquals(uid, card.YW_AntiCollideAndSelect(card.MULTIMODE_ONE));
        assertArrayEquals(uid, card.YW_RequestAntiandSelect(card.REQUESTMODE_ALL, card.MULTIMODE_ONE));
        assertEquals(atqa, card.ATQA);
        assertEquals(card.CardMemery, card.SAK);

        // The simulator clears a halt only on a request with 0x52, so the active-mode request
        // fails and the all-cards request wakes the card with the same ATQA.
        assertTrue(card.YW_CardHalt() > 0);
        assertEquals(-1, card.YW_RequestCard(card.REQUESTMODE_ACTIVE));
        assertEquals(atqa, card.YW_RequestCard(card.REQUESTMODE_ALL));
    }

    @Test
    public void m1KeysAndBlocks()
    {
        assertTrue(card.YW_DownLoadKey(3, DEFAULT_KEY) > 0);
        // Slot 4 holds no key, so the check fails; block 12 is in sector 3, outside the sector 2
        // just opened.
        assertEquals(-1, card.YW_KeyDown_Authorization(card.Key_A, 8, (byte) 4));
        assertTrue(card.YW_KeyDown_Authorization(card.Key_A, 8, (byte) 3) > 0);
        assertTrue(card.YW_WriteaBlock(9, bytes(16, 1)) > 0);
        assertArrayEquals(bytes(16, 1), card.YW_ReadaBlock(9));
        assertEquals(-1, card.YW_WriteaBlock(12, bytes(16, 1)));

        // Three blocks from 8 stay in sector 2. Reading five reaches trailer 11 and block 12,
        // which the same 0xFF key also opens: 5 × 16 = 80 bytes.
        assertTrue(card.YW_WriteM1MultiBlock(8, 3, bytes(48, 20)) > 0);
        byte[] blocks = card.YW_ReadM1MultiBlock(8, 5);
        assertEquals(80, blocks.length);
        assertArrayEquals(bytes(48, 20), Arrays.copyOf(blocks, 48));

        assertTrue(card.YW_UltraLightWrite(10, bytes(4, 90)) > 0);
        // The 4-byte write fills the start of block 10, and the read returns the whole 16-byte
        // block.
        assertArrayEquals(bytes(4, 90), Arrays.copyOf(card.YW_UltraLightRead(10), 4));

        assertTrue(card.YW_KeyAuthorization(card.Key_B, 0, DEFAULT_KEY) > 0);
        // Only this call may write block 0, and its first four bytes become the UID, here 0x40 to
        // 0x43.
        assertTrue(card.YW_WriteaBlock0(0, bytes(16, 0x40)) > 0);
        assertArrayEquals(bytes(4, 0x40), card.YW_AntiCollide());
    }

    @Test
    public void m1Purse()
    {
        assertTrue(card.YW_KeyAuthorization(card.Key_A, 4, DEFAULT_KEY) > 0);
        // An all-zero block fails the value check because bytes 4 to 7 do not hold the inverse, so
        // reading it is refused.
        assertEquals(-1, card.YW_Purse_Read(5));
        assertTrue(card.YW_Purse_Initial(5, 1000) > 0);
        assertTrue(card.YW_Purse_Decrease(5, 300) > 0);
        assertTrue(card.YW_Purse_Charge(5, 50) > 0);
        assertTrue(card.YW_Purse_Read(5) > 0);
        // 1000 - 300 + 50 = 750.
        assertEquals(750, card.ValueBalance);

        // Restore copies block 5's value into the register and transfer writes it to block 6.
        // Zeroing ValueBalance first shows that the read of block 6 sets it.
        assertTrue(card.YW_Restore(5) > 0);
        assertTrue(card.YW_Transfer(6) > 0);
        card.ValueBalance = 0;
        assertTrue(card.YW_Purse_Read(6) > 0);
        assertEquals(750, card.ValueBalance);
    }

    @Test
    public void cpuCardResetAndCos()
    {
        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        // COS is refused until a reset has run; after the reset, eight challenge bytes and 90 00
        // make 10 bytes.
        assertNull(card.YW_TypeA_COS(challenge));
        assertNotNull(card.YW_TypeA_Reset(card.REQUESTMODE_ALL, card.MULTIMODE_ONE));
        byte[] reply = card.YW_TypeA_COS(challenge);
        assertEquals(10, reply.length);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(reply, 8, 10));
    }

    @Test
    public void iso15693Tag()
    {
        iso15693 tag = usb.ISO15693;
        hw.YW_SearchCardMode(hw.SEARCHCARDMODE_15693);
        assertArrayEquals(reader.tagUid, tag.YW_ISO15693_Inventory());
        // A quiet tag skips inventory. Reset To Ready must then address it by UID, since quiet
        // also ends its selection.
        assertTrue(tag.YW_ISO15693_Stay_Quiet() > 0);
        assertNull(tag.YW_ISO15693_Inventory());
        tag.Mode = tag.MODE_UID;
        assertTrue(tag.YW_ISO15693_Reset_To_Ready() > 0);
        assertNotNull(tag.YW_ISO15693_Inventory());
        assertTrue(tag.YW_ISO15693_Select(tag.MODE_SELECT, reader.tagUid) > 0);

        assertTrue(tag.YW_ISO15693_Write((byte) 2, bytes(4, 7)) > 0);
        assertArrayEquals(bytes(4, 7), tag.YW_ISO15693_Read((byte) 2, (byte) 1));
        assertTrue(tag.YW_ISO15693_Lock_Block((byte) 2) > 0);
        assertEquals(-1, tag.YW_ISO15693_Write((byte) 2, bytes(4, 0)));
        // Of blocks 0 to 3, only block 2 is locked.
        assertArrayEquals(new byte[]{0, 0, 1, 0}, tag.YW_ISO15693_Get_Block_Security((byte) 0, (byte) 4));

        assertTrue(tag.YW_ISO15693_Write_AFI((byte) 0x12) > 0);
        assertTrue(tag.YW_ISO15693_Lock_AFI() > 0);
        assertEquals(-1, tag.YW_ISO15693_Write_AFI((byte) 0x13));
        assertTrue(tag.YW_ISO15693_Write_DSFID((byte) 0x34) > 0);
        assertTrue(tag.YW_ISO15693_Lock_DSFID() > 0);
        assertEquals(-1, tag.YW_ISO15693_Write_DSFID((byte) 0x35));
        byte[] info = tag.YW_ISO15693_Get_System_Information();
        // System information holds flags, an 8-byte UID, DSFID 0x34 and AFI 0x12.
        assertArrayEquals(reader.tagUid, Arrays.copyOfRange(info, 1, 9));
        assertArrayEquals(new byte[]{0x34, 0x12}, Arrays.copyOfRange(info, 9, 11));

        // With the AFI flag set, only the tag's AFI 0x12 answers; the reply holds count, DSFID and
        // then the UID.
        assertArrayEquals(reader.tagUid, Arrays.copyOfRange(tag.YW_ISO15693_Multi_Inventory((byte) 1, (byte) 0x12), 2, 10));
        assertNull(tag.YW_ISO15693_Multi_Inventory((byte) 1, (byte) 0x13));
    }

    @Test
    public void idCardNumber()
    {
        assertArrayEquals(reader.idCardNumber, usb.ID2Card.YW_ChinaIDV2_RequestCardNo());
        reader.takeCardsAway();
        assertNull(usb.ID2Card.YW_ChinaIDV2_RequestCardNo());
    }

    @Test
    public void psamSockets()
    {
        PSam sam = usb.PSAM;
        sam.PSamIndex = sam.PSAMINDEX_2;
        // Baud only checks that the code is at most 9, but resets succeed only in the first
        // socket.
        assertTrue(sam.YW_SAM_Baud(sam.SAMBAUD_115200) > 0);
        assertNull(sam.YW_SAM_Reset());

        sam.PSamIndex = sam.PSAMINDEX_1;
        assertEquals(-1, sam.YW_SAM_Baud((byte) 10));
        // PPS needs a prior reset; the protocol byte of the _Ex form must be 0 or 1.
        assertEquals(-1, sam.YW_SAM_PPSBaud(sam.SAMBAUD_38400));
        assertNotNull(sam.YW_SAM_Reset_Ex((byte) 1));
        assertTrue(sam.YW_SAM_PPSBaud(sam.SAMBAUD_38400) > 0);
        assertTrue(sam.YW_SAM_PPSBaud_Ex(sam.SAMBAUD_9600, sam.PROTOCAL_T1) > 0);
        byte[] reply = sam.YW_SAM_COS(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x04});
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(reply, 4, 6));

        sam.PSamIndex = sam.PSAMINDEX_3;
        // The third socket was never reset, so COS is refused.
        assertNull(sam.YW_SAM_COS(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x04}));
    }

    @Test
    public void framesOfExactly63BytesEndWithAnEmptyReport()
    {
        card.YW_TypeA_Reset(card.REQUESTMODE_ALL, card.MULTIMODE_ONE);
        // The frame holds 5 header bytes, 57 data bytes and the checksum, 63 in all. A report
        // counting 63 means more follows, so an empty report must end the frame. The reply to Le
        // 54 is 56 + 7 = 63 bytes and also ends with an empty report.
        byte[] apdu = new byte[57];
        apdu[1] = (byte) 0xa4;
        assertArrayEquals(new byte[]{0x6d, 0x00}, card.YW_TypeA_COS(apdu));
        assertEquals(56, card.YW_TypeA_COS(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 54}).length);
    }

    @Test
    public void repliesThatOverflowAreSpoiledOrRefusedAreErrors()
    {
        assertTrue(card.YW_KeyAuthorization(card.Key_A, 0, DEFAULT_KEY) > 0);
        // 32 blocks of 16 bytes give a 519-byte reply frame, which receiveResponse reports as -2.
        assertTrue(card.sendCommand((byte) 0x35, 2, new byte[]{0, 32}));
        assertEquals(-2, card.receiveResponse());

        reader.spoilNextChecksum();
        // The checksum is spoiled only for the next reply. A refused command then gives -1, and
        // the buzzer works again afterwards.
        assertEquals(-2, hw.YW_Buzzer(1, 1, 1));
        assertEquals(-1, card.YW_KeyAuthorization(card.Key_A, 4, new byte[6]));
        assertTrue(hw.YW_Buzzer(1, 1, 1) > 0);
    }
}
