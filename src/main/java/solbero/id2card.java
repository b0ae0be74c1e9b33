/*
 * Reads the number of a second-generation ID card in three frames: command 0x20 with byte 0x42,
 * command 0x5f with 0x01 and four attribute bytes, then command 0xc2 with byte 0x00. A failure at
 * any step stops the sequence with null, and the card number is the data of the last reply.
 */
package solbero;

public class id2card extends FrameProtocol
{
    private byte statusFlag;
    private byte sensorFlag;
    private byte modeFlag;

    public id2card(UsbHidDevice hiddevice)
    {
        super(hiddevice);
    }

    private byte[] sendAttributeCommand(byte flag, byte[] Attrib)
    {
        byte[] Data = new byte[5];
        Data[0] = 0x01;
        // Only Attrib's first four bytes follow the leading 0x01, so Attrib needs at least four.
        System.arraycopy(Attrib, 0, Data, 1, 4);
        boolean b = sendCommand((byte) 0x5f, 5, Data);
        if (!b)
        {
            return null;
        }
        b = (receiveResponse() >= 0);
        byte[] rt;
        if (b)
            rt = getResponseData();
        else
            rt = null;
        return rt;
    }

    private byte[] readCardInfo(byte flag)
    {
        byte[] rt;
        byte[] Data = new byte[]{
                0x00
        };
        boolean b = sendCommand((byte) 0xc2, 1, Data);
        if (!b)
        {
            return null;
        }
        b = (receiveResponse() >= 0);
        if (b)
            rt = getResponseData();
        else
            rt = null;
        return rt;
    }

    private int sendRequestCommand(int index)
    {
        byte[] Data = new byte[]{
                0x42
        };
        int rt;
        if (!sendCommand((byte) 0x20, 1, Data))
            rt = -1;
        else
            rt = receiveResponse();
        return rt;
    }

    public byte[] YW_ChinaIDV2_RequestCardNo()
    {
        byte[] rt = null;
        byte[] Attrib = new byte[4];
        int result = sendRequestCommand(1);
        // Any nonnegative reply length, meaning a zero status and a good check byte, goes on to
        // the next step.
        if (result >= 0)
        {
            Attrib[0] = 0;
            Attrib[1] = 0x08;
            Attrib[2] = 0x01;
            Attrib[3] = 0x08;
            byte status = 0;

            byte[] b1 = sendAttributeCommand(status, Attrib);
            if (b1 == null)
                return rt;

            b1 = readCardInfo(status);
            if (b1 == null)
                return rt;
            // recvBuffer still holds the readCardInfo reply, so rt gets the same bytes as b1.
            rt = getResponseData();
            return rt;
        }
        return rt;
    }

}
