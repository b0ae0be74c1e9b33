/*
 * Finds the reader on the Android USB bus, opens and claims its HID interface, and moves 64-byte
 * reports to and from it by bulk transfers. initialize runs the steps in order, each using the
 * field set by the step before: device, then interface, then connection, then endpoints;
 * writePacket and readPacket rely on the connection and endpoints being set. The public
 * recvPacket, recvBuffer and recvLength fields are shared with FrameProtocol, which fills
 * recvBuffer from recvPacket and sets recvLength. A broadcast receiver finishes opening the
 * connection if USB permission is granted after initialize has returned.
 */
package solbero;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public final class UsbHidDevice
{
    private Context context;
    /**
     * Action of the permission broadcast; the same string labels the PendingIntent and the
     * IntentFilter, so the answer reaches permissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static PendingIntent permissionIntent;// 用于获取设备权限广播
    private BroadcastReceiver permissionReceiver;// 用于接收获去设备权限吧广播
    private UsbManager usbManager;
    private UsbDevice device;// 找到的USB设备
    private UsbInterface usbInterface;// 定义的一个接口
    private UsbDeviceConnection connection;// USB连接
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private int outEndpointNumber;
    private int inEndpointNumber;


    /**
     * The report from the latest read; byte 0 holds the payload count.
     */
    public byte[] recvPacket = new byte[64];
    /**
     * Holds one reassembled reply; a reply longer than 500 bytes makes receiveResponse return -2.
     */
    public byte[] recvBuffer = new byte[500];
    /**
     * Byte count of the reply in recvBuffer, reset by receiveResponse at the start of each reply.
     */
    public int recvLength;

    public final boolean initialize(Context context)
    {
        this.context = context;
        // 获取usb设备
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 获取权限
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered before the device search, so a grant that arrives later can still open the
        // connection and bind the endpoints.
        permissionReceiver = new BroadcastReceiver()
        {
            private UsbHidDevice hidDevice;

            @Override
            public final void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action))
                {
                    synchronized (this)
                    {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            // The answer to the request in openDeviceConnection: the connection
                            // that failed there for want of permission is opened now.
                            if (openDeviceConnection())
                                bindEndpoints();
                        }
                    }
                }
            }
        };
        context.registerReceiver(permissionReceiver, filter);

        // Stops at the first failed step; when only the connection step fails for want of
        // permission, this false can still be followed by a working connection once
        // permissionReceiver handles the grant.
        if (!findDevice())
            return false;
        else if (!findInterface())
            return false;
        else if (openDeviceConnection() == false)
            return false;
        else
            bindEndpoints();

        return true;
    }

    private boolean findDevice()
    {
        if (usbManager != null)
        {
            // The first device in the map's iteration order whose vendor and product ids both
            // match is taken; all others are skipped.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (!deviceList.isEmpty())
                for (UsbDevice usbDevice : deviceList.values())
                {
                    if (usbDevice.getVendorId() != 0x0471 || usbDevice.getProductId() != 0x114a)
                    {
                        continue;
                    }
                    device = usbDevice;
                    return true;
                }
        }
        return false;
    }

    private boolean findInterface()
    {
        if (device != null)
        {
            for (int ii = 0; ii < device.getInterfaceCount(); ii++)
            {
                UsbInterface intf = device.getInterface(ii);
                // Takes the first HID-class interface whose subclass and protocol are both 0.
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                        && intf.getInterfaceSubclass() == 0
                        && intf.getInterfaceProtocol() == 0)
                {
                    usbInterface = intf;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean openDeviceConnection()
    {
        boolean rt = false;
        if (usbInterface != null)
        {
            // Permission is requested without waiting for the answer, so openDevice can return
            // null on first use; permissionReceiver opens the connection once it is granted.
            if (!usbManager.hasPermission(device))
            {
                usbManager.requestPermission(device, permissionIntent);
            }
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn != null)
            {
                // With force true, claimInterface detaches a kernel driver holding the interface;
                // a connection that can't be claimed is closed rather than kept.
                if (conn.claimInterface(usbInterface, true))
                {
                    // A connection opened by an earlier initialize is released as this one
                    // replaces it.
                    if (connection != null)
                        connection.close();
                    connection = conn;
                    rt = true;
                }
                else
                {
                    conn.close();
                }
            }
        }
        return rt;
    }

    private void bindEndpoints()
    {
        // Endpoint 1 is the one written to and endpoint 0 the one read from.
        if (usbInterface.getEndpoint(1) != null)
        {
            outEndpoint = usbInterface.getEndpoint(1);
        }
        if (usbInterface.getEndpoint(0) != null)
        {
            inEndpoint = usbInterface.getEndpoint(0);
        }
    }

    /**
     * Needs initialize to have set connection and outEndpoint; FrameProtocol passes full 64-byte
     * reports.
     */
    public final boolean writePacket(byte[] buffer)
    {
        boolean rt = false;
        // Sends through outEndpoint with a 2000 ms timeout; any positive count counts as success.
        final int value = connection.bulkTransfer(outEndpoint, buffer, buffer.length, 2000);
        if (value > 0)
            rt = true;
        return rt;
    }

    public final int readPacket()
    {
        int RecBytes = 0;
        // Reads through inEndpoint; the count returned is the first byte of the report, as a
        // signed byte, not the transfer size.
        if (connection.bulkTransfer(inEndpoint, recvPacket, recvPacket.length, 2000) > 0)
        {
            RecBytes += recvPacket[0];
        }
        // 0 when the transfer failed or timed out, which ends the read loop in receiveResponse
        // just as a short report would.
        return RecBytes;
    }
}
