/*
 * Declares a final FrameProtocol subclass with only a private constructor, adding no commands.
 */
package solbero;

public final class ReaderStatusCommands extends FrameProtocol
{
    private ReaderStatusCommands(UsbHidDevice hiddevice)
    {
        super(hiddevice);
    }
}
