/*
 * The start: the host calls it with a Context and its messenger. It creates the USB CDC bridge,
 * the function support, app language and remembered device channels and the Bluetooth bridge, and
 * detach closes the USB bridge when the host lets go.
 */
package usb.bridge;

import android.content.Context;

import androidx.lifecycle.t_2;

import plugin.BluetoothBridge;

public final class BridgeStart {
    public final UsbCdcBridge usb;
    public final FunctionSupportPreferences functionSupport;
    public final LanguagePreferences language;
    public final LanguagePreferences rememberedDevice;
    public final BluetoothBridge bluetooth;

    public BridgeStart(Context context, t_2 messenger) {
        usb = new UsbCdcBridge(context, messenger);
        functionSupport = new FunctionSupportPreferences(context, messenger);
        language = new LanguagePreferences(context, messenger, 0);
        rememberedDevice = new LanguagePreferences(context, messenger, 1);
        bluetooth = new BluetoothBridge(context);
    }

    public void detach() {
        usb.close();
    }
}
