/*
 * listDevices' sort keys. The key built with the bridge ranks supported devices first (false
 * before true); mode 10 orders by device name.
 */
package plugin;

import android.hardware.usb.UsbDevice;

import fn.Action1;
import usb.bridge.UsbCdcBridge;

public final class DeviceSortKey implements Action1 {
    public final UsbCdcBridge bridge;
    public final int mode;

    public DeviceSortKey(UsbCdcBridge bridge) {
        this.bridge = bridge;
        this.mode = 0;
    }

    public DeviceSortKey(int mode) {
        this.bridge = null;
        this.mode = mode;
    }

    @Override
    public Object invoke(Object value) {
        UsbDevice device = (UsbDevice) value;
        if (mode == 10) {
            return device.getDeviceName();
        }
        return !UsbCdcBridge.isSupportedDevice(device);
    }
}
