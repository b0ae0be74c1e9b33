/*
 * Holds one UsbHidDevice that every protocol object shares. Initial creates all five objects even
 * when initialize fails and returns that result, while TryUSB only initializes the device and
 * discards the result.
 */
package solbero;

import android.content.Context;

public class usbreader
{
    private UsbHidDevice hidDevice = new UsbHidDevice();
    public readerhardware ReaderHardware;
    public iso14443A ISO14443A;
    public iso15693 ISO15693;
    public id2card ID2Card;
    public PSam PSAM;

    public void TryUSB(Context context)
    {
        hidDevice.initialize(context);
    }

    public boolean Initial(Context context)
    {
        boolean rt = hidDevice.initialize(context);

        ReaderHardware = new readerhardware(hidDevice);
        ISO14443A = new iso14443A(hidDevice);
        ISO15693 = new iso15693(hidDevice);
        ID2Card = new id2card(hidDevice);
        PSAM = new PSam(hidDevice);

        return rt;
    }
}
