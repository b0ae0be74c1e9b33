/*
 * Stand-in for Android's USB permission handling, which Robolectric's own shadow leaves out: as on a
 * device, openDevice gives no connection to a device that the app may not use yet, and
 * requestPermission plays the system's dialog, which the user answers "allow" once the main looper
 * runs: it grants the device and sends the caller's PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED. Named in robolectric.properties.
 */
package readerstub;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbManager.class)
public class ShadowUsbManager extends org.robolectric.shadows.ShadowUsbManager
{
    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device)
    {
        return hasPermission(device) ? super.openDevice(device) : null;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi)
    {
        // This always grants once the looper runs. On a device the user may deny, and the intent
        // then carries EXTRA_PERMISSION_GRANTED false.
        new Handler(Looper.getMainLooper()).post(() -> {
            grantPermission(device);
            try
            {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            }
            catch (PendingIntent.CanceledException e)
            {
                throw new IllegalStateException(e);
            }
        });
    }
}
