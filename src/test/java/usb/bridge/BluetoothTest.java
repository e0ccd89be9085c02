/*
 * Checks, under Robolectric, how the Bluetooth bridge reacts to system broadcasts. Bond-state
 * changes are expected to fill its bonds map keyed by device address, and an adapter state change
 * to refresh adapterState. Each broadcast is followed by one idle of the main looper, so receivers
 * have run before the asserts.
 */
package usb.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.BluetoothBridge;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    final Host host = new Host();
    final BluetoothBridge bluetooth = host.start.bluetooth;
    final BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();

    /**
     * Builds a bond-state broadcast; a null address or state leaves that extra out, so tests can
     * send incomplete broadcasts.
     */
    void bond(String address, Integer state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (address != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
        }
        if (state != null) {
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        }
        host.app.sendBroadcast(intent);
        // A condition that is already true still idles the main looper once, which delivers the
        // broadcast before returning.
        Host.waitFor(() -> true);
    }

    @Test
    public void bondBroadcastsFinishTheBond() {
        bond("00:11:22:33:44:01", BluetoothDevice.BOND_BONDED);
        bond("00:11:22:33:44:02", BluetoothDevice.BOND_NONE);
        bond("00:11:22:33:44:03", null);
        bond("00:11:22:33:44:04", BluetoothDevice.BOND_BONDING);
        bond(null, BluetoothDevice.BOND_BONDED);

        assertTrue(bluetooth.bonds.get("00:11:22:33:44:01").bonded);
        assertFalse(bluetooth.bonds.get("00:11:22:33:44:02").bonded);
        assertNull(bluetooth.bonds.get("00:11:22:33:44:02").message);
        // With no bond-state extra, 03 is expected to record the failure message, while 02 with
        // BOND_NONE has none.
        assertEquals("Failed to Pair", bluetooth.bonds.get("00:11:22:33:44:03").message);
        // Five broadcasts but three entries: the BONDING one and the one without a device are
        // expected to leave nothing.
        assertEquals(3, bluetooth.bonds.size());
    }

    @Test
    public void adapterStateChangeReadsTheAdapterOnTheHandler() {
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Host.waitFor(() -> true);

        assertEquals(adapter.getState(), bluetooth.adapterState);
    }
}
