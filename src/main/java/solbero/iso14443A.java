/*
 * Drives contactless type A card operations over FrameProtocol, one frame and one reply per
 * method, with command codes from 0x22 to 0x3f. Methods returning int give the reply length, -1
 * for a failed send or nonzero status, or -2 for an overflowing or corrupt reply; YW_RequestCard
 * instead returns two reply bytes as a number. Methods returning byte[] give reply data, or null
 * on failure or on a reply with fewer than two data bytes (three for YW_RequestAntiandSelect).
 * Some results also land in public fields: ValueBalance from YW_Purse_Read, ATQA and SAK from
 * YW_RequestAntiandSelect, CardMemery and DebugInt from YW_AntiCollideAndSelect.
 */
package solbero;

import java.util.Arrays;

public class iso14443A extends FrameProtocol
{
    /**
     * Set only by a successful YW_Purse_Read; a failed read leaves the previous value.
     */
    public int ValueBalance;
    /**
     * Set by YW_RequestAntiandSelect from the first two data bytes, low byte first.
     */
    public short ATQA;
    public byte SAK;
    public byte CardMemery;
    public short CardType;
    /**
     * Holds the raw receiveResponse result of the latest YW_AntiCollideAndSelect, negative codes
     * included; it is left unchanged when the send fails.
     */
    public int DebugInt;

    public final byte REQUESTMODE_ALL = (byte) 0x52;        // 所有卡
    public final byte REQUESTMODE_ACTIVE = (byte) 0x26;        // 未进入休眠状态的卡

    public final byte Key_A = (byte) 0x60;
    public final byte Key_B = (byte) 0x61;

    public final byte MULTIMODE_ONE = 0x00;                // 0.一张卡
    public final byte MULTIMODE_ERR = 0x01;                // 1.多张卡

    public iso14443A(UsbHidDevice hiddevice)
    {
        super(hiddevice);
    }

    public int YW_RequestCard(byte requestMode)  /* 寻卡*/
    {
        byte[] Data =new byte[]{
                requestMode
        };
        boolean b = sendCommand((byte) 0x22,1, Data);
        int rt;
        if (!b)
        {
            return -1;
        }
        rt=receiveResponse();
        if (rt>=0)
        {
            byte[] BackData = getResponseData();
            if (BackData==null) rt = -1;
            else
            {
                // High byte first: data 0x00 0x04 gives 4, and masking keeps a byte such as 0x84
                // from going negative; rt now holds this value, not the reply length.
                rt = ((BackData[0] & 0xFF) << 8) + (BackData[1] & 0xFF);
            }
        }
        return rt;
    }

    public byte[] YW_AntiCollide( ) /* 防冲突检阅 */
    {
        byte[] rt = null;
        byte[] Data = new byte[1];
        // No data goes into the frame; the one-byte array only serves the copy with count 0.
        boolean b = sendCommand((byte) 0x23,0, Data);
        if (b)
        {
            b = (receiveResponse() >= 0);
            if (b)
                rt = getResponseData();
            else
                rt = null;
        }
        return rt;
    }

    public int YW_CardSelect(byte[] CardNo ) /* 选择卡 */
    {
        int rt;
        // CardNo is sent as given, and its length sets the frame length.
        boolean b = sendCommand((byte) 0x25,CardNo.length, CardNo);
        if (!b)
        {
            return -1;
        }
        rt=receiveResponse();
        return rt;
    }

    public byte[] YW_AntiCollideAndSelect(byte MultiMode) /* 防冲突检阅 */
    {
        byte[] rt = null;
        byte[] Data = new byte[]{
                MultiMode
        };
        boolean b = sendCommand((byte) 0x24,1, Data);
        if (b)
        {
            int responseLen = receiveResponse();
            DebugInt = responseLen;
            if (responseLen >= 0)
            {
                // A short reply makes getResponseData return null, and null is returned.
                byte[] BackData = getResponseData();
                if (BackData != null)
                {
                    // The first data byte goes to CardMemery and the rest is returned, at least
                    // one byte since getResponseData needs two.
                    CardMemery = BackData[0];
                    rt = Arrays.copyOfRange(BackData, 1, BackData.length);
                }
            }
        }
        return rt;
    }

    public int YW_CardHalt( )                               /*暂停*/
    {
        int rt;
        byte[] Data = new byte[1];
        boolean b = sendCommand((byte) 0x26, 0, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_DownLoadKey(int KeyIndex, byte[] Key) /* 下载密匙 */
    {
        int rt;
        int KeyLen = Key.length;

        byte[] Data = new byte[KeyLen + 1];
        // The index is cut to one byte, so 256 is sent as 0.
        Data[0] = (byte) KeyIndex;
        System.arraycopy(Key, 0, Data, 1, KeyLen);
        // A 6-byte key gives a 7-byte payload and a 13-byte frame.
        boolean b = sendCommand((byte) 0x37, KeyLen + 1, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_KeyDown_Authorization(byte KeyMode,int BlockAddr,byte KeyIndex) /* 密码下载验证 */
    {
        int rt;
        // Sends a key index rather than key bytes, unlike YW_KeyAuthorization.
        byte[] Data = new byte[]{
                KeyMode, (byte) BlockAddr, KeyIndex
        };
        boolean b = sendCommand((byte) 0x27, 3, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_KeyAuthorization(byte KeyMode, int BlockAddr, byte[] Key) /* 密码验证 */
    {
        int rt;
        byte[] Data = new byte[Key.length + 2];
        Data[0] = KeyMode;
        // Only BlockAddr's low 8 bits are sent.
        Data[1] = (byte) BlockAddr;
        System.arraycopy(Key, 0, Data, 2, Key.length);
        boolean b = sendCommand((byte) 0x28, Data.length, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public byte[] YW_ReadaBlock(int BlockAddr)  /* 读块 */
    {
        byte[] rt = null;
        byte[] Data = new byte[]{
                (byte) BlockAddr
        };
        boolean b = sendCommand((byte) 0x29, Data.length, Data);
        if (b)
        {
            b = (receiveResponse() >= 0);
            if (b)
                rt = getResponseData();
            else
                rt = null;
        }
        return rt;
    }

    public int YW_WriteaBlock(int BlockAddr, byte[] BlockData)  /* 写块 */
    {
        int rt;
        byte[] Data = new byte[BlockData.length + 1];
        Data[0] = (byte) BlockAddr;
        System.arraycopy(BlockData, 0, Data, 1, BlockData.length);
        boolean b = sendCommand((byte) 0x2a, Data.length, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_Purse_Initial(int BlockAddr, int Value)
    {
        int rt;
        // Value goes low byte first: 1000 (0x3E8) is sent as E8 03 00 00, and a negative value
        // sends its two's-complement bytes; >>> gives the same top byte as >> would.
        byte[] Data = new byte[]{
                (byte) BlockAddr, (byte) Value, (byte) (Value >> 8), (byte) (Value >> 16), (byte) (Value >>> 24)
        };
        boolean b = sendCommand((byte) 0x2b, 5, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_Purse_Read(int BlockAddr)
    {
        int rt;
        byte[] Data = new byte[]{
                (byte) BlockAddr
        };
        boolean b;
        b = sendCommand((byte) 0x2c, 1, Data);

        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        if (rt >= 0)
        {
            byte[] ValueBytes = getResponseData();
            // little-endian 32-bit value; a reply without its four bytes is a failure
            if (ValueBytes == null || ValueBytes.length < 4) rt = -1;
            else
                ValueBalance = ValueBytes[0] & 0x000000FF | ValueBytes[1] << 8 & 0x0000FF00 | ValueBytes[2] << 16 & 0x00FF0000 | ValueBytes[3] << 24 & 0xFF000000;
        }
        return rt;
    }

    public int YW_Purse_Decrease(int BlockAddr, int Value)
    {
        int rt;
        boolean b;
        // Same five-byte layout as YW_Purse_Initial, under command 0x2d.
        byte[] Data = new byte[]{
                (byte) BlockAddr, (byte) Value, (byte) (Value >> 8), (byte) (Value >> 16), (byte) (Value >>> 24)
        };
        b = sendCommand((byte) 0x2d, 5, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_Purse_Charge(int BlockAddr, int Value)
    {
        int rt;
        // Same five-byte layout as YW_Purse_Initial, under command 0x2e.
        byte[] Data = new byte[]{
                (byte) BlockAddr, (byte) Value, (byte) (Value >> 8), (byte) (Value >> 16), (byte) (Value >>> 24)
        };
        boolean b = sendCommand((byte) 0x2e, 5, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_Transfer(int BlockAddr)
    {
        int rt;
        byte[] Data = new byte[]{
                (byte) BlockAddr
        };
        // One block byte under command 0x30; YW_Restore sends the same layout under 0x2f.
        boolean b = sendCommand((byte) 0x30, 1, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_Restore(int BlockAddr)
    {
        int rt;
        byte[] Data = new byte[]{
                (byte) BlockAddr
        };
        boolean b = sendCommand((byte) 0x2f, 1, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public byte[]YW_RequestAntiandSelect(byte requestMode,byte MultiMode)
    {
        byte[] rt = null;
        byte[] Data = new byte[]{
                requestMode, MultiMode
        };
        boolean b = sendCommand((byte) 0x38, 2, Data);
        if (b)
        {
            b = (receiveResponse() >= 0);
            if (b)
            {
                byte[] BackData = getResponseData();
                // A reply without ATQA and SAK returns null.
                if (BackData != null && BackData.length >= 3)
                {
                    // Low byte first: data 04 00 08 gives ATQA 0x0004 and SAK 0x08, and exactly
                    // three data bytes return an empty array.
                    ATQA = (short) (BackData[0] & 0x000000FF | BackData[1] << 8 & 0x0000FF00);
                    SAK = BackData[2];
                    rt=Arrays.copyOfRange(BackData,3, BackData.length);
                }
            }
        }
        return rt;
    }

    public byte[] YW_TypeA_Reset( byte requestMode, byte MultiMode)
    {
        byte[] rt=null;
        byte[] Data =new byte[]{
                requestMode, MultiMode
        };
        boolean b = sendCommand((byte) 0x31,2, Data);
        if (b)
        {
            b = (receiveResponse() >= 0);
            if (b)
                rt = getResponseData();
            else
                rt = null;
        }
        return rt;
    }

    public byte[] YW_TypeA_COS(byte[] COS)
    {
        byte[] rt;
        // COS is sent whole; reply data can't exceed 493 bytes, since recvBuffer holds 500 and the
        // header and check byte take 7.
        boolean b = sendCommand((byte) 0x32,COS.length, COS);
        if (b)
        {
            b = (receiveResponse() >= 0);
            if (b)
                rt = getResponseData();
            else
                rt = null;
        }
        else
            rt = null;
        return rt;
    }

    public byte[] YW_UltraLightRead( int BlockID)
    {
        // Same command 0x29 and reply handling as YW_ReadaBlock.
        return YW_ReadaBlock(BlockID);
    }

    public int YW_UltraLightWrite( int blockAddr, byte[] BlockData)
    {
        int rt;
        byte[] Data=new byte[BlockData.length + 1];
        Data[0] = (byte) blockAddr;
        System.arraycopy(BlockData, 0, Data, 1, BlockData.length);
        // Command 0x34, with the address-then-data layout of YW_WriteaBlock.
        boolean b = sendCommand((byte) 0x34, Data.length, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }

    public int YW_WriteM1MultiBlock(int StartBlock,int BlockNums,byte[] AllData)
    {
        int rt;
        // The payload is start block, block count, then all of AllData; 48 data bytes make a
        // 56-byte frame in one report, and 64 bytes a 72-byte frame sent as 63 and 9.
        byte[] Data=new byte[AllData.length+2];
        Data[0]=(byte)StartBlock;
        Data[1]=(byte)BlockNums;
        System.arraycopy(AllData,0,Data,2,AllData.length);
        boolean b= sendCommand((byte)0x36,Data.length,Data);
        if (!b) {return  -1;}
        rt=receiveResponse();
        return rt;
    }

    public byte[] YW_ReadM1MultiBlock(int StartBlock,int BlockNums)
    {
        byte[] rt;
        byte[] Data=new byte[]{(byte)StartBlock, (byte)BlockNums};  //起始空间, 读取块空间
        // Only two bytes go out; the returned data is whatever the reply holds, up to 493 bytes.
        boolean b = sendCommand((byte) 0x35, 2, Data);
        if (b)
        {
            b = (receiveResponse() >= 0);
            if (b)
                rt = getResponseData();
            else
                rt = null;
        }
        else  rt=null;
        return rt;
    }

    public int YW_WriteaBlock0(int BlockAddr, byte[] BlockData) /* 写块0 */
    {
        int rt;
        byte[] Data = new byte[BlockData.length + 1];
        Data[0] = (byte) BlockAddr;
        System.arraycopy(BlockData, 0, Data, 1, BlockData.length);
        // Command 0x3f, with the address-then-data layout of YW_WriteaBlock.
        boolean b = sendCommand((byte) 0x3f, Data.length, Data);
        if (!b)
        {
            return -1;
        }
        rt = receiveResponse();
        return rt;
    }


}
