/*
 * Builds command frames for a device reached through UsbHidDevice, splits them into 64-byte
 * reports, and reassembles and checks the reply. A frame is two length bytes, two sequence bytes,
 * a command byte, the data and an XOR check byte; each report carries a count in byte 0 and up to
 * 63 frame bytes after it. Subclasses call sendCommand, then receiveResponse, and only then
 * getResponseData, because the reply lives in the recvBuffer and recvLength fields of the shared
 * UsbHidDevice instance.
 */
package solbero;

import java.util.Arrays;

public class FrameProtocol
{
    /**
     * Sent big-endian in bytes 2 and 3 of every frame.
     */
    private int sequence = 1;
    private UsbHidDevice hidDevice;

    protected FrameProtocol(UsbHidDevice hiddevice)
    {
        hidDevice = hiddevice;
    }

    private boolean writeDevicePacket(byte[] buffer)
    {
        return hidDevice.writePacket(buffer);
    }

    private int readDevicePacket()
    {
        return hidDevice.readPacket();
    }

    private boolean sendShortFrame(int DataCount, byte[] Data)
    {
        boolean rt = false;
        if (DataCount <= 63)
        {
            byte[] Dataready = new byte[64];
            Arrays.fill(Dataready, (byte) 0);
            Dataready[0] = (byte) DataCount;
            System.arraycopy(Data, 0, Dataready, 1, DataCount);
            rt = hidDevice.writePacket(Dataready);
        }
        return rt;
    }

    private boolean sendLongFrames(int DataCount, byte[] Data)
    {
        boolean rt = false;
        int PackNums = DataCount / 63 + 1;
        for (int i = 0; i < PackNums; i++)
        {
            int PackBytes;
            if (i < PackNums - 1)
                PackBytes = 63;
            else
                PackBytes = DataCount - i * 63;
            byte[] bs = Arrays.copyOfRange(Data, i * 63, i * 63 + PackBytes);
            boolean TransState;
            if (PackBytes > 63)
                TransState = false;
            else
            {
                byte[] bs1 = new byte[64];
                Arrays.fill(bs1, (byte) 0);
                bs1[0] = (byte) PackBytes;
                System.arraycopy(bs, 0, bs1, 1, PackBytes);
                TransState = hidDevice.writePacket(bs1);
            }
            if (!TransState)
                return rt;
        }
        rt = true;
        return rt;
    }

    protected final boolean sendCommand(byte CMD, int DataCount, byte[] Data)
    {
        boolean rt = false;
        // Six bytes of overhead (length, sequence, command and check byte), so one data byte gives
        // a 7-byte frame.
        int NewDataLen = DataCount + 6;
        byte[] NewData = new byte[NewDataLen];
        NewData[0] = (byte) (NewDataLen >> 8);
        NewData[1] = (byte) NewDataLen;
        NewData[2] = (byte) (sequence >> 8);
        NewData[3] = (byte) sequence;
        NewData[4] = CMD;
        System.arraycopy(Data, 0, NewData, 5, DataCount);
        // The check byte is the XOR of every byte before it, so the XOR of the whole frame is
        // zero, which is what receiveResponse tests on replies.
        byte chk = NewData[0];
        for (int i = 1; i < NewDataLen - 1; i++)
        {
            chk ^= NewData[i];
        }
        NewData[NewDataLen - 1] = chk;
        // A 7-byte frame gives one report; a 63-byte frame gives two, the second with count 0, so
        // the last report always holds fewer than 63 bytes, the rule receiveResponse stops on.
        int PackNums = NewDataLen / 63 + 1;
        for (int i = 0; i < PackNums; i++)
        {
            int PackBytes;
            if (i < PackNums - 1)
                PackBytes = 63;
            else
                PackBytes = NewDataLen - i * 63;
            byte[] bs = Arrays.copyOfRange(NewData, i * 63, i * 63 + PackBytes);
            boolean TransState;
            if (PackBytes > 63)
                TransState = false;
            else
            {
                byte[] bs1 = new byte[64];
                Arrays.fill(bs1, (byte) 0);
                bs1[0] = (byte) PackBytes;
                System.arraycopy(bs, 0, bs1, 1, PackBytes);
                TransState = hidDevice.writePacket(bs1);
            }
            // A failed report ends the frame with false; reports already written stay sent.
            if (!TransState)
            {
                return false;
            }
        }
        rt = true;
        return rt;
    }

    private int receiveFrame(int FrameIndex)
    {
        int rt = hidDevice.readPacket();
        if (rt > 0)
        {
            if (!fitsReceiveBuffer(FrameIndex * 63, rt))
                return -1;
            System.arraycopy(hidDevice.recvPacket, 1, hidDevice.recvBuffer, FrameIndex * 63, rt);
            hidDevice.recvLength += rt;
        }
        return rt;
    }

    protected final int receiveResponse()
    {
        // Reset so the length counts only this reply.
        hidDevice.recvLength = 0;
        // Report i lands at offset i*63; reading goes on while each report carries a full 63
        // bytes, and a short, empty or failed read ends the reply.
        for (int i = 0, readBytes; ; i++)
        {
            readBytes = hidDevice.readPacket();
            if (readBytes > 0)
            {
                if (!fitsReceiveBuffer(i * 63, readBytes))
                    return -2;
                System.arraycopy(hidDevice.recvPacket, 1, hidDevice.recvBuffer, i * 63, readBytes);
                hidDevice.recvLength += readBytes;
            }
            if (readBytes != 63)
                break;
        }
        int rt;

        // The XOR over the whole reply, check byte included, must be zero; otherwise -2, the same
        // code as an overflow.
        byte CheckByte = hidDevice.recvBuffer[0];
        for (int ii = 1; ii < hidDevice.recvLength; ii++)
            CheckByte ^= hidDevice.recvBuffer[ii];
        if (CheckByte != 0x00)
            return -2;

        // Byte 5, the first after the five header bytes, is treated as a status: zero returns the
        // reply length, anything else -1.
        if (hidDevice.recvBuffer[5] == 0x00)
            rt = hidDevice.recvLength;
        else
            rt = -1;

        return rt;
    }

    /**
     * The count must fit in one report's 63 payload bytes and end within the 500-byte recvBuffer;
     * at offset 441 a count of 59 fits and 63 does not.
     */
    private boolean fitsReceiveBuffer(int offset, int count)
    {
        return count <= hidDevice.recvPacket.length - 1
                && offset >= 0
                && offset <= hidDevice.recvBuffer.length - count;
    }

    protected final byte[] getResponseData()
    {
        // Needs 9 bytes: six of header and status, the check byte and at least two data bytes; a
        // 10-byte reply yields bytes 6 to 8, with the check byte left off.
        int DataLen = hidDevice.recvLength;
        if (DataLen < 9)
            return null;
        return Arrays.copyOfRange(hidDevice.recvBuffer, 6, DataLen - 1);
    }
}
