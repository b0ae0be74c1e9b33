/*
 * Sends commands to the reader device itself, each packed into a short byte payload with its own
 * command byte and sent through the inherited frame calls. These cover the version, serial,
 * number, buzzer, LEDs, antenna and search mode. The class keeps no state between calls, so they
 * can run in any order. The int methods return -1 when sending fails and otherwise pass on the
 * receiveResponse result.
 */
package solbero;

public class readerhardware extends FrameProtocol {
    private int reserved15;
    private byte  reserved16;
    private byte  reserved17;
    private byte  reserved18;
    private byte  reserved19;
    private byte  reserved20;
    private byte  reserved21;
    private byte  reserved22;

    public final byte SEARCHCARDMODE_14443A = (byte)'A';
    /**
     * It carries the same byte as SEARCHCARDMODE_14443A, so selecting either one sends an
     * identical mode.
     */
    public final byte SEARCHCARDMODE_NTAG = (byte)'A';
    public final byte SEARCHCARDMODE_14443B = (byte)'B';
    public final byte SEARCHCARDMODE_15693 = (byte)'1';
    public final byte SEARCHCARDMODE_ST = (byte)'S';
    public final byte SEARCHCARDMODE_AT88RF020 = (byte)'R';
    public final byte SEARCHCARDMODE_TOPAZ = (byte)'T';
    public final byte SEARCHCARDMODE_FELICA = (byte)'F';

    public readerhardware(UsbHidDevice hidDevice) {
        super(hidDevice);
    }

    /**
     * Returns a constant without contacting the device.
     */
    public int YW_GetLibVersion() {
        return 1;
    }

    /**
     * A negative receive result is passed through unchanged, and -1 is returned when the send
     * fails or there is no response data.
     */
    public int YW_GetReaderVersion() {
        int rt=1;
        byte[] Data = new byte[1];

        if (!sendCommand((byte)4, 0, Data))//YW_READER_CMD_GET_READER_VERSION
            rt=-1;
        else
        {
            rt=receiveResponse();
            if (rt>=0)
            {
                byte[] BackData=getResponseData();
                if (BackData!=null)
                    rt=((BackData[0]&0xFF)<<8)+(BackData[1]&0xFF);
                else
                    rt=-1;
            }
        }
        return rt;
    }

    /**
     * Returns null when the send fails or receiveResponse is negative.
     */
    public byte[] YW_GetReaderSerial() {
        byte[] rt=null;
        byte[] Data = new byte[1];

        if (!sendCommand((byte)5, 0, Data))//YW_READER_CMD_GET_READER_SERIAL
            return null;
        if (receiveResponse() >= 0) {
            rt=getResponseData();
        }
        return rt;
    }

    /**
     * Follows the same null rules as YW_GetReaderSerial, under command 8.
     */
    public byte[] YW_GetReaderNo() {
        byte[] rt=null;
        byte[] Data = new byte[1];

        if (!sendCommand((byte)8, 0, Data))//YW_READER_CMD_GET_READER_NO
            return null;
        if (receiveResponse() >= 0) {
            rt=getResponseData();
        }
        return rt;
    }

    public int YW_Buzzer(int Time_ON, int Time_OFF, int Cycle) {
        // Each int is narrowed to a byte, so only its low 8 bits are sent. For example, a Time_ON
        // of 300 goes out as 44.
        byte[] Data = {(byte)Time_ON,(byte)Time_OFF,(byte)Cycle};

        if (!sendCommand((byte)6, 3, Data))//YW_READER_CMD_BUZZER
            return -1;
        else
            return receiveResponse();
    }

    public int YW_Led(int LEDIndex, int Time_ON, int Time_OFF, int Cycle, int LedIndexOn) {
        // Five bytes are sent in parameter order, each keeping only its low 8 bits.
        byte[] Data = {(byte)LEDIndex,(byte)Time_ON,(byte)Time_OFF,(byte)Cycle,(byte)LedIndexOn};

        if (!sendCommand((byte)7, 5, Data))//YW_READER_CMD_LED
            return -1;
        else
            return receiveResponse();
    }

    public int YW_AntennaStatus(boolean ATStatus) {
        byte[] Data = {0};

        // true is sent as 1 and false as 0.
        if (ATStatus)
            Data[0] = 1;
        if (!sendCommand((byte)33, 1, Data))//YW_READER_CMD_ANTENNA_STATUS
            return -1;
        else
            return receiveResponse();
    }

    public int YW_SearchCardMode(byte Mode) {
        byte[] Data = {Mode};

        if (!sendCommand((byte)32, 1, Data))//YW_READER_CMD_SEARCH_CARD_MODE
            return -1;
        else
            return receiveResponse();
    }

    /**
     * Same command byte as YW_SearchCardMode, but with a two-byte payload that adds Param.
     */
    public int YW_SearchCardModeEx(byte Mode,byte Param) {
        byte[] Data = {Mode,Param};

        if (!sendCommand((byte)32, 2, Data))//YW_READER_CMD_SEARCH_CARD_MODE
            return -1;
        else
            return receiveResponse();
    }
}
