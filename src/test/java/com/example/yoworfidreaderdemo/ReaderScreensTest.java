/*
 * Drives each reader screen the way a user reaches it. Before every test a fresh SimulatedReader
 * is plugged in and DemoList is launched. tap clicks a DemoList entry and builds whatever activity
 * that click started, and the small helpers type into, click and read views on that screen.
 * Assertions then compare the screen's texts and dialogs with the state the simulator recorded
 * from the commands it received: search mode, buzzer and LED bytes, card numbers and block
 * contents.
 */
package com.example.yoworfidreaderdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import readerstub.SimulatedReader;

/** Each reader screen reached as a user reaches it: DemoList's entry, then the screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest
{
    /**
     * The screens reach this simulator through ShadowUsbDeviceConnection, and tests read its
     * public fields to see which commands arrived.
     */
    private SimulatedReader reader;
    private DemoList demoList;

    /**
     * Plugging in comes first, so the device is already listed in UsbManager, with permission,
     * when DemoList is set up.
     */
    @Before
    public void plugInAndLaunch()
    {
        reader = SimulatedReader.plugIn(RuntimeEnvironment.getApplication());
        demoList = Robolectric.buildActivity(DemoList.class).setup().get();
    }

    /**
     * Assumes DemoList's content view holds the ListView as its first child; the cast fails
     * otherwise.
     */
    private ListView list()
    {
        return (ListView) ((ViewGroup) demoList.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns null when the click started no activity, as happens when no reader is plugged in.
     */
    @SuppressWarnings("unchecked")
    private Activity tap(int entry) throws ClassNotFoundException
    {
        shadowOf(list()).performItemClick(entry);
        Intent started = shadowOf(demoList).getNextStartedActivity();
        if (started == null)
            return null;
        // The started intent names its target class, so the screen is built from that intent and
        // gets its extras; setup runs it through create, start and resume.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text)
    {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
    }

    /**
     * Gives the message of the latest AlertDialog, or null when none has been shown.
     */
    private static String dialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Uses the screens' own formatter, so expected texts match what they display, for example
     * uppercase "00112233..." as checked in the M1 test.
     */
    private static String hex(byte[] bytes)
    {
        return DemoList.bytesToHexString(bytes);
    }

    @Test
    public void demoListSetsTheSearchModeAndOpensEachScreen() throws Exception
    {
        // The three arrays pair each DemoList position with the screen it opens and the search
        // mode byte the simulator stores from command 0x20. The simulator reads 'A' as type A, 'B'
        // as ID card and '1' as ISO 15693. assertEquals widens both the char and the byte to long,
        // so 'B' matches the byte 66.
        assertEquals(7, list().getCount());
        int[] entries = {3, 0, 1, 4, 6, 2, 5};
        Class<?>[] screens = {ID2Card.class, Hard.class, ReadCard.class, ISO15693Card.class, SAM.class, M1.class, CPU.class};
        char[] modes = {'B', 'B', 'A', '1', '1', 'A', 'A'};
        for (int i = 0; i < entries.length; i++)
        {
            assertEquals(screens[i], tap(entries[i]).getClass());
            assertEquals(modes[i], reader.searchMode);
        }
    }

    @Test
    public void hardSendsTheBuzzerAndLedCommands() throws Exception
    {
        Activity hard = tap(0);
        click(hard, R.id.btnBeep);
        // The simulator keeps the first three data bytes of command 0x06 and the first five of
        // 0x07.
        assertArrayEquals(new byte[]{2, 2, 1}, reader.buzzer);
        click(hard, R.id.btnLED);
        assertArrayEquals(new byte[]{1, 2, 2, 1, 0}, reader.led);
    }

    @Test
    public void readCardAppendsTheNumberInHexThenInDecimalAndBeeps() throws Exception
    {
        Activity readCard = tap(1);
        click(readCard, R.id.btnreadCardNo);
        ((RadioButton) readCard.findViewById(R.id.rbdec)).setChecked(true);
        click(readCard, R.id.btnreadCardNo);

        // The decimal line reads the four UID bytes little-endian as an unsigned 32-bit number,
        // padded to width 10. UID 01 00 00 00 gives 1, shown as nine spaces and "1"; each read
        // adds its own line ending in a newline.
        long number = ByteBuffer.wrap(reader.cardUid()).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
        assertEquals(hex(reader.cardUid()) + "\n" + String.format("%10d", number) + "\n", text(readCard, R.id.txtcard));
        assertArrayEquals(new byte[]{5, 5, 1}, reader.buzzer);
    }

    @Test
    public void cardLogsKeepEveryNumberInView() throws Exception
    {
        // Each row holds a DemoList entry, its read button and its log view. Idling the main
        // looper after each read runs any work the screen posted. The log must still sit at its
        // top after three lines.
        int[][] screens = {{1, R.id.btnreadCardNo, R.id.txtcard}, {3, R.id.btnreadIDCardUID, R.id.txtIDcardUID}};
        for (int[] s : screens)
        {
            Activity screen = tap(s[0]);
            for (int read = 0; read < 3; read++)
            {
                click(screen, s[1]);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(0, screen.findViewById(s[2]).getScrollY());
        }
    }

    @Test
    public void m1WritesABlockThatALaterReadShows() throws Exception
    {
        // Block 6 lies in sector 1, whose trailer holds six 0xFF bytes as both key A and key B.
        // That lets the later read with key B open the block that key A wrote.
        Activity m1 = tap(2);
        type(m1, R.id.edtblock, "6");
        type(m1, R.id.edtdata, "00112233445566778899AABBCCDDEEFF");
        click(m1, R.id.btnwritedata);
        assertEquals("数据写入成功", dialog());

        ((RadioButton) m1.findViewById(R.id.rbkeyb)).setChecked(true);
        click(m1, R.id.btnreadCard);
        assertEquals("00112233445566778899AABBCCDDEEFF", text(m1, R.id.edtdata));
        assertEquals("卡号：" + hex(reader.cardUid()), text(m1, R.id.txtcardno));
    }

    @Test
    public void m1ShowsADialogForBadInputAWrongKeyAndARefusedWrite() throws Exception
    {
        Activity m1 = tap(2);
        // Each row gives block, key, data and the expected dialog: a block past 63, a 5-byte key,
        // 15 data bytes, a key no trailer holds, and block 0. The simulator's plain block write
        // refuses block 0.
        String[][] cases = {
                {"64", "FFFFFFFFFFFF", "11111111111111112222222222222222", "块号必须是0-63"},
                {"1", "FFFFFFFFFF", "11111111111111112222222222222222", "密钥必须是6字节16进制"},
                {"1", "FFFFFFFFFFFF", "111111111111111122222222222222", "数据必须是16字节16进制"},
                {"1", "A0A1A2A3A4A5", "11111111111111112222222222222222", "密钥认证错误"},
                {"0", "FFFFFFFFFFFF", "11111111111111112222222222222222", "数据写入失败"},
        };
        for (String[] c : cases)
        {
            type(m1, R.id.edtblock, c[0]);
            type(m1, R.id.edtkey, c[1]);
            type(m1, R.id.edtdata, c[2]);
            click(m1, R.id.btnwritedata);
            assertEquals(c[3], dialog());
        }
        type(m1, R.id.edtkey, "A0A1A2A3A4A5");
        click(m1, R.id.btnreadCard);
        assertEquals("密钥认证错误", dialog());
    }

    @Test
    public void id2CardAppendsTheCardNumber() throws Exception
    {
        Activity id2 = tap(3);
        click(id2, R.id.btnreadIDCardUID);
        // The number comes from command 0x5F, then 0xC2, and is appended as hex with a newline.
        assertEquals(hex(reader.idCardNumber) + "\n", text(id2, R.id.txtIDcardUID));
    }

    @Test
    public void iso15693WritesABlockThatALaterReadShows() throws Exception
    {
        // ISO 15693 blocks hold 4 bytes, so the data is 8 hex digits; the read also shows the
        // tag's UID.
        Activity iso = tap(4);
        type(iso, R.id.edtblockiso15693, "9");
        type(iso, R.id.edtdataiso15693, "A1B2C3D4");
        click(iso, R.id.btnwritedataiso15693);
        assertEquals("数据写入成功", dialog());

        click(iso, R.id.btnreadCardiso15693);
        assertEquals("A1B2C3D4", text(iso, R.id.edtdataiso15693));
        assertEquals(hex(reader.tagUid), text(iso, R.id.txtcardUID));
    }

    @Test
    public void iso15693ShowsADialogForABadBlockOrData() throws Exception
    {
        Activity iso = tap(4);
        // 64 is one past the last block; later, "A1B2C3" is only 3 bytes.
        type(iso, R.id.edtblockiso15693, "64");
        click(iso, R.id.btnreadCardiso15693);
        assertEquals("块号必须是0-63", dialog());

        type(iso, R.id.edtblockiso15693, "1");
        type(iso, R.id.edtdataiso15693, "A1B2C3");
        click(iso, R.id.btnwritedataiso15693);
        assertEquals("数据必须是4字节16进制", dialog());
    }

    @Test
    public void cpuResetsTheCardThenRunsCos() throws Exception
    {
        // Reset (0x31) returns the ATS, so the reply text is not empty.
        Activity cpu = tap(5);
        click(cpu, R.id.btncpureset);
        assertEquals("卡号：" + hex(reader.cardUid()), text(cpu, R.id.txtcpuUID));
        assertTrue(text(cpu, R.id.txtcpuback).length() > 0);

        click(cpu, R.id.btncpucos);
        // Without typing, the preset command yields 16 hex digits, eight challenge bytes, followed
        // by 9000. Any instruction other than GET CHALLENGE gets 6D00.
        assertTrue(text(cpu, R.id.txtcpuback).matches("[0-9A-F]{16}9000"));
        type(cpu, R.id.edtcpucos, "00A4000000");
        click(cpu, R.id.btncpucos);
        assertEquals("6D00", text(cpu, R.id.txtcpuback));
    }

    @Test
    public void samResetsThePsamCardThenRunsCos() throws Exception
    {
        Activity sam = tap(6);
        click(sam, R.id.btnsamreset);
        assertTrue(text(sam, R.id.txtsamback).length() > 0);

        // GET CHALLENGE with Le 4 returns four bytes, so 8 hex digits then 9000.
        type(sam, R.id.edtsamcos, "0084000004");
        click(sam, R.id.btnsamcos);
        assertTrue(text(sam, R.id.txtsamback).matches("[0-9A-F]{8}9000"));
    }

    @Test
    public void cosScreensRefuseAnOddOrNonHexCommandAndReportAFailure() throws Exception
    {
        // Entries 5 and 6 are the CPU and SAM screens. "008400000" has an odd digit count and "GG"
        // is not hex. The third command is well formed, but no reset has run on this screen, so
        // the simulator refuses it with status 1.
        for (int entry : new int[]{5, 6})
        {
            Activity screen = tap(entry);
            int edit = entry == 5 ? R.id.edtcpucos : R.id.edtsamcos;
            int run = entry == 5 ? R.id.btncpucos : R.id.btnsamcos;
            type(screen, edit, "008400000");
            click(screen, run);
            assertEquals("COS指令必须是16进制字节,确认字节是否完整", dialog());
            type(screen, edit, "00840000GG");
            click(screen, run);
            assertEquals("COS指令必须是16进制字节", dialog());
            type(screen, edit, "0084000008");
            click(screen, run);
            assertEquals(entry == 5 ? "CPU卡执行COS失败" : "SAM卡执行COS失败", dialog());
        }
    }

    @Test
    public void withoutAReaderATapShowsTheDialogAndOpensNothing() throws Exception
    {
        // unplug removes the device from UsbManager and clears the simulator the connection uses.
        reader.unplug();
        assertNull(tap(1));
        assertEquals("NFC读写器连接失败", dialog());
    }

    @Test
    public void withNoCardInTheFieldTheScreensShowNothing() throws Exception
    {
        // With the cards away, every card kind stops answering and each command is refused. The
        // screens leave their texts empty and show no dialog.
        reader.takeCardsAway();
        Activity readCard = tap(1);
        click(readCard, R.id.btnreadCardNo);
        Activity m1 = tap(2);
        click(m1, R.id.btnreadCard);
        Activity id2 = tap(3);
        click(id2, R.id.btnreadIDCardUID);
        Activity iso = tap(4);
        click(iso, R.id.btnreadCardiso15693);
        Activity cpu = tap(5);
        click(cpu, R.id.btncpureset);

        assertEquals("", text(readCard, R.id.txtcard) + text(m1, R.id.txtcardno) + text(id2, R.id.txtIDcardUID)
                + text(iso, R.id.txtcardUID) + text(cpu, R.id.txtcpuUID) + text(cpu, R.id.txtcpuback));
        assertNull(dialog());
    }
}
