/*
 * A Bluetooth device with the bond state a broadcast reported for it.
 */
package plugin;

import android.bluetooth.BluetoothDevice;

public final class BondState {
    public final BluetoothDevice device;
    public final int state;

    public BondState(BluetoothDevice device, int state) {
        this.device = device;
        this.state = state;
    }
}
