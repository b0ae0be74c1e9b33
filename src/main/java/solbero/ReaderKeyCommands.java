/*
 * Declares a final FrameProtocol subclass with only a private constructor, adding no commands.
 */
package solbero;

public final class ReaderKeyCommands extends FrameProtocol
{
    private ReaderKeyCommands(UsbHidDevice hiddevice)
    {
        super(hiddevice);
    }
}
