/*
 * Declares a final FrameProtocol subclass with only a private constructor, adding no commands.
 */
package solbero;

public final class ReaderUtilCommands extends FrameProtocol
{
    private ReaderUtilCommands(UsbHidDevice hiddevice)
    {
        super(hiddevice);
    }
}
