/*
 * Declares a final FrameProtocol subclass with only a private constructor, adding no commands.
 */
package solbero;

public final class ReaderConfigCommands extends FrameProtocol
{
    private ReaderConfigCommands(UsbHidDevice hiddevice)
    {
        super(hiddevice);
    }
}
