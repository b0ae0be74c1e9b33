/*
 * Stand-in for the link to the USB HID card reader device: a Robolectric shadow of
 * UsbDeviceConnection that hands every OUT report to the plugged-in SimulatedReader and fills every
 * IN read from its replies. Named in robolectric.properties, it replaces Robolectric's own shadow.
 */
package readerstub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection
{
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force)
    {
        // Here every claim succeeds and force is ignored; on a device the claim can fail and
        // return false.
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
    {
        SimulatedReader reader = SimulatedReader.plugged;
        if (reader == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            return reader.write(buffer, offset, length);
        return reader.read(buffer, offset, length);
    }

    @Resetter
    public static void reset()
    {
        SimulatedReader.plugged = null;
    }
}
