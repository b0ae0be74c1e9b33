/*
 * Builds and sends ISO 15693 tag commands through the inherited sendCommand, receiveResponse and
 * getResponseData calls, one command byte per method from 0x70 to 0x7d. Most addressed commands
 * share one payload layout: the Mode byte, then the 8 bytes of UID, then any command arguments.
 * Inventory and Select are the only methods that write UID, and Select is the only one that writes
 * Mode, so one of them should run before the addressed commands. Stay_Quiet sends UID without
 * Mode, and Multi_Inventory sends neither. Each call is one send followed by one receive, and a
 * failed send returns -1 or null.
 */
package solbero;

public class iso15693 extends FrameProtocol {
    public byte Flag;
    /**
     * Java's default of 0 equals MODE_SELECT, so addressed commands issued before any Select send
     * 0 as their first byte.
     */
    public byte Mode;
    private byte reserved1;
    private byte reserved2;
    private byte reserved3;
    private byte reserved4;
    private byte reserved5;
    private byte reserved6;
    private byte reserved7;
    private byte reserved8;
    private byte reserved9;
    private byte reserved10;
    private byte reserved11;
    private byte reserved12;
    private byte reserved13;
    private byte reserved14;
    public final byte MODE_SELECT = 0;
    public final byte MODE_UID = 2;

    /**
     * Its length of 8 sets the UID part of every payload, and it is overwritten in place, so an
     * array returned by Inventory changes when a later Inventory or Select updates it.
     */
    public byte[] UID = new byte[8];

    public iso15693(UsbHidDevice hidDevice) {
        super(hidDevice);
    }

    /**
     * Sends the inventory command with an empty payload, then stores the first response byte in
     * Flag and the next eight bytes in UID. Returns the shared UID array itself, not a copy, or
     * null if sending or receiving fails or the response is shorter than nine bytes.
     */
    public byte[] YW_ISO15693_Inventory() {
        byte[] rt = null;
        byte[] Data = new byte[1];

        // Passes a length of 0, so the single byte of Data is not counted as payload.
        if (sendCommand((byte)0x70, 0, Data))//YW_ISO15693_CMD_INVENTORY
            if (receiveResponse() >= 0) {
                byte[] BackData = getResponseData();

                // Nine bytes means one flag byte plus the 8 UID bytes. A shorter or null response
                // leaves Flag and UID as they were.
                if (BackData != null && BackData.length >= 9) {
                    Flag = BackData[0];
                    System.arraycopy(BackData, 1, UID, 0, UID.length);

                    rt = UID;
                }
            }
        return rt;
    }

    public int YW_ISO15693_Stay_Quiet() {
        // Unlike the other addressed commands, no Mode byte comes first, so the payload is exactly
        // the 8 UID bytes.
        if (!sendCommand((byte)0x71, UID.length, UID))//YW_ISO15693_CMD_STAY_QUIET
            return -1;
        return receiveResponse();
    }

    /**
     * Mode and UID are updated before sending, so they keep the new values even when the send
     * fails. The uid argument needs at least 8 bytes. For example, mode 2 builds a 9-byte payload
     * of 2 followed by the first 8 bytes of uid.
     */
    public int YW_ISO15693_Select(byte mode, byte[] uid) {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 1];

        Mode = mode;
        Data[0] = Mode;//ModeSelect
        // UID is copied first, and the payload is then built from UID rather than from uid.
        System.arraycopy(uid, 0, this.UID, 0, UIDLen);
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        if (!sendCommand((byte)0x72, UIDLen + 1, Data))//YW_ISO15693_CMD_SELECT
            return -1;
        return receiveResponse();
    }

    public int YW_ISO15693_Reset_To_Ready() {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 1];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        if (!sendCommand((byte)0x73, UIDLen + 1, Data))//YW_ISO15693_CMD_RESET_TO_READY
            return -1;
        return receiveResponse();
    }

    /**
     * Returns the raw response data without parsing it.
     */
    public byte[] YW_ISO15693_Read(byte StartBlockID, byte BlockNums) {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 3];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        // For example, StartBlockID 4 and BlockNums 2 give an 11-byte payload with 4 at index 9
        // and 2 at index 10.
        Data[UIDLen + 1] = StartBlockID;
        Data[UIDLen + 2] = BlockNums;//ReadNums
        if (!sendCommand((byte) 0x74, Data.length, Data))//YW_ISO15693_CMD_READ
            return null;
        if (receiveResponse() >= 0)
            return getResponseData();
        else return null;
    }

    public int YW_ISO15693_Write(byte BlockID, byte[] BlockData) {
        int UIDLen = UID.length;//8
        int BlockLen = BlockData.length;

        // For example, a 4-byte block gives 14 bytes: Mode at index 0, UID at 1..8, BlockID at 9,
        // and the block bytes at 10..13.
        byte[] Data = new byte[UIDLen + 2 + BlockLen];
        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        Data[UIDLen + 1] = BlockID;
        System.arraycopy(BlockData, 0, Data, UIDLen + 2, BlockLen);

        if (!sendCommand((byte)0x75, UIDLen + 2 + BlockLen, Data))//YW_ISO15693_CMD_WRITE
            return -1;
        return receiveResponse();
    }

    /**
     * The payload is 10 bytes, with BlockID at index 9.
     */
    public int YW_ISO15693_Lock_Block(byte BlockID) {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 2];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        Data[UIDLen + 1] = BlockID;

        if (!sendCommand((byte)0x76, Data.length, Data))//YW_ISO15693_CMD_LOCK_BLOCK
            return -1;
        return receiveResponse();
    }

    /**
     * The AFI value goes at index 9, after Mode and UID.
     */
    public int YW_ISO15693_Write_AFI(byte AFI) {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 2];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        Data[UIDLen + 1] = AFI;

        if (!sendCommand((byte)0x77, Data.length, Data))//YW_ISO15693_CMD_WRITE_AFI
            return -1;
        return receiveResponse();
    }

    /**
     * Only Mode and UID are sent, 9 bytes in all.
     */
    public int YW_ISO15693_Lock_AFI() {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 1];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);

        if (!sendCommand((byte)0x78, Data.length, Data))//YW_ISO15693_CMD_LOCK_AFI
            return -1;
        return receiveResponse();
    }

    /**
     * Same 10-byte layout as Write_AFI, with DSFID at index 9.
     */
    public int YW_ISO15693_Write_DSFID(byte DSFID) {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 2];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        Data[UIDLen + 1] = DSFID;

        if (!sendCommand((byte)0x79, Data.length, Data))//YW_ISO15693_CMD_WRITE_DSFID
            return -1;
        return receiveResponse();
    }

    public int YW_ISO15693_Lock_DSFID() {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 1];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);

        if (!sendCommand((byte)0x7a, UIDLen + 1, Data))//YW_ISO15693_CMD_LOCK_DSFID
            return -1;
        return receiveResponse();
    }

    /**
     * The 9-byte Mode-plus-UID payload is sent, and the unparsed response is returned.
     */
    public byte[] YW_ISO15693_Get_System_Information() {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 1];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);

        if (!sendCommand((byte) 0x7b, Data.length, Data))//YW_ISO15693_CMD_GET_SYSTEM_INFORMATION
            return null;
        if (receiveResponse() >= 0)
            return getResponseData();
        else return null;
    }

    /**
     * Uses the same 11-byte layout as Read, under command 0x7c.
     */
    public byte[] YW_ISO15693_Get_Block_Security(byte StartBlockID, byte BlockNums) {
        int UIDLen = UID.length;
        byte[] Data = new byte[UIDLen + 3];

        Data[0] = Mode;//ModeSelect
        System.arraycopy(UID, 0, Data, 1, UIDLen);
        Data[UIDLen + 1] = StartBlockID;
        Data[UIDLen + 2] = BlockNums;//ReadNums
        if (!sendCommand((byte) 0x7c, Data.length, Data))//YW_ISO15693_CMD_GET_BLOCK_SECURITY
            return null;
        if (receiveResponse() >= 0)
            return getResponseData();
        else return null;
    }

    /**
     * No Mode or UID is sent, and the unparsed response leaves Flag and UID unchanged.
     */
    public byte[] YW_ISO15693_Multi_Inventory(byte AFIEnable, byte AFI) {
        byte[] Data = {AFIEnable,AFI};

        if (!sendCommand((byte) 0x7d, 2, Data))//YW_ISO15693_CMD_MULTIINVENTORY
            return null;
        if (receiveResponse() >= 0) {
            return getResponseData();
        }
        else return null;
    }

}
