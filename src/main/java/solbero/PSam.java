/*
 * Sends smart-card commands to one of three PSAM sockets on the reader, picked by PSamIndex, over
 * FrameProtocol. Each method maps the socket to its own command code, the codes for socket 2 and
 * socket 3 lying 4 and 8 above those for socket 1, then sends one frame and reads one reply. A
 * PSamIndex other than 1, 2 or 3 keeps the socket 1 code each method starts with. Methods
 * returning int give the reply length, -1 for a failed send or a nonzero status, or -2 for an
 * overflowing or corrupt reply; methods returning byte[] give the reply data or null.
 */
package solbero;

public class PSam extends FrameProtocol
{
    private byte VoltageLevel;
    private byte BaudRate;
    private byte ProtocolType;
    private byte ClockDivisor;
    private byte ResetMode;
    private byte PPSFlag;
    private byte GuardTime;
    private byte RetryCount;
    private byte TimeoutCode;
    private byte CardClass;
    private byte SpeedMode;
    private byte FiDi;

    public final byte PSAMINDEX_1 = 0x01;      // First PSAM socket on the RFID device
    public final byte PSAMINDEX_2 = 0x02;      // Second PSAM socket on the RFID device
    public final byte PSAMINDEX_3 = 0x03;      // Third PSAM socket on the RFID device

    public final byte SAMBAUD_9600 = 0x00;     // Baud rate for serial PSAM communications
    public final byte SAMBAUD_19200 = 0x01;    // Baud rate for serial PSAM communications
    public final byte SAMBAUD_38400 = 0x02;    // Baud rate for serial PSAM communications
    public final byte SAMBAUD_55800 = 0x03;    // Baud rate for serial PSAM communications
    public final byte SAMBAUD_57600 = 0x04;    // Baud rate for serial PSAM communications
    public final byte SAMBAUD_115200 = 0x05;   // Baud rate for serial PSAM communications
    public final byte SAMBAUD_223200 = 0x06;   // Baud rate for serial PSAM communications
    public final byte SAMBAUD_230400 = 0x07;   // Baud rate for serial PSAM communications
    public final byte SAMBAUD_446400 = 0x08;   // Baud rate for serial PSAM communications
    public final byte SAMBAUD_460800 = 0x09;   // Baud rate for serial PSAM communications

    public final byte PROTOCAL_T0 = 0x00;
    public final byte PROTOCAL_T1 = 0x01;

    /**
     * Read by every command when it is called, so changing it sends later commands to another
     * socket; the constructor sets it to socket 1.
     */
    public int PSamIndex;

    public PSam (UsbHidDevice hiddevice)
    {
        super(hiddevice);
        PSamIndex = PSAMINDEX_1;
    }

    public int YW_SAM_Baud ( byte BaudIndex)/*设置波特率*/
    {
        int rt;
        byte CMD = (byte)0x10;
        byte[] Data = new byte[1];
        switch (PSamIndex)
        {
            case PSAMINDEX_1:
                CMD = (byte)0x10;
                break;
            case PSAMINDEX_2:
                CMD = (byte)0x14;
                break;
            case PSAMINDEX_3:
                CMD = (byte)0x18;
                break;
        }
        // The index goes out as one byte as given, e.g. SAMBAUD_115200 sends 0x05, making a 7-byte
        // frame.
        Data[0]=BaudIndex;
        boolean b = sendCommand(CMD, 1, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public byte[] YW_SAM_Reset( )/*SAMReset*/
    {
        byte[] rt = null;
        byte CMD = (byte) 0x11;
        byte[] Data = new byte[1];
        boolean b = false;
        switch (PSamIndex)
        {
            case PSAMINDEX_1:
                CMD = (byte) 0x11;
                break;
            case PSAMINDEX_2:
                CMD = (byte) 0x15;
                break;
            case PSAMINDEX_3:
                CMD = (byte) 0x19;
                break;
        }
        // The reset frame carries no data and is 6 bytes long; Data is never read because the
        // count is 0.
        b = sendCommand(CMD, 0, Data);
        if (!b)
        {
            return null;
        }
        b = (receiveResponse() >= 0);
        if (b)
        {
            // A reply with fewer than two data bytes gives null here even though its status was
            // zero.
            rt = getResponseData();
            return rt;
        }
        return null;
    }

    public byte[] YW_SAM_Reset_Ex(byte SAMVoltage)/*SAMReset*/
    {
        byte[] rt = null;
        byte CMD = (byte) 0x11;
        byte[] Data = new byte[1];
        boolean b = false;
        switch (PSamIndex)
        {
            case PSAMINDEX_1:
                CMD = (byte) 0x11;
                break;
            case PSAMINDEX_2:
                CMD = (byte) 0x15;
                break;
            case PSAMINDEX_3:
                CMD = (byte) 0x19;
                break;
        }
        // Same command code as YW_SAM_Reset; only the added voltage byte tells the two apart in
        // the frame.
        Data[0]=SAMVoltage;
        b = sendCommand(CMD, 1, Data);
        if (!b)
        {
            return null;
        }
        b = (receiveResponse() >= 0);
        if (b)
        {
            rt = getResponseData();
            return rt;
        }
        return null;
    }

    public byte[] YW_SAM_COS(byte[] COS)/*SAM COS*/
    {
        byte[] rt = null;
        byte CMD = (byte)0x12;
        boolean b = false;
        
        switch (PSamIndex)
        {
            case PSAMINDEX_1:
                CMD = (byte)0x12;
                break;
            case PSAMINDEX_2:
                CMD = (byte)0x16;
                break;
            case PSAMINDEX_3:
                CMD = (byte)0x1a;
                break;
        }
        // The whole COS array is the frame data; from 57 bytes on, the frame needs more than one
        // report, e.g. 100 bytes make a 106-byte frame sent as 63 and 43.
        b = sendCommand(CMD, COS.length, COS);
        if (!b)
        {
            return null;
        }
        // Only the status and check byte decide success; the data is then cut from recvBuffer.
        b = (receiveResponse() >= 0);
        if (b)
        {
            rt = getResponseData();
            return rt;
        }
        return null;
    }

    public int YW_SAM_PPSBaud(byte BaudIndex)/*设置PPS波特率*/
    {
        int rt;
        byte CMD = (byte)0x13;
        byte[] Data = new byte[1];
        switch (PSamIndex)
        {
            case PSAMINDEX_1:
                CMD = (byte)0x13;
                break;
            case PSAMINDEX_2:
                CMD = (byte)0x17;
                break;
            case PSAMINDEX_3:
                CMD = (byte)0x1b;
                break;
        }
        Data[0]=BaudIndex;
        boolean b = sendCommand(CMD, 1, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_SAM_PPSBaud_Ex(byte BaudIndex, byte Protocol)/*设置PPS波特率*/
    {      
        int rt;
        byte CMD = (byte) 0x13;
        byte[] Data = new byte[2];
        switch (PSamIndex)
        {
            case PSAMINDEX_1:
                CMD = (byte) 0x13;
                break;
            case PSAMINDEX_2:
                CMD = (byte) 0x17;
                break;
            case PSAMINDEX_3:
                CMD = (byte) 0x1b;
                break;
        }
        // Two data bytes, baud index then protocol, make an 8-byte frame; YW_SAM_PPSBaud sends the
        // same code with the index alone.
        Data[0]=BaudIndex;
        Data[1]=Protocol;
        boolean b = sendCommand(CMD, 2, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }
}
