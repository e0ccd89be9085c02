/*
 * Stand-in for the app's Bluetooth plugin, which is not in this commit and not served. It has only
 * what IntentReceiver and BridgeRunnable use: a main-looper handler, the adapter-state call (it
 * reads the adapter's state into adapterState) and finishBond, which settles the bond attempt for
 * an address and keeps the outcome in bonds. It registers IntentReceiver kind 2 for adapter and
 * bond state broadcasts.
 */
package plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import usb.bridge.IntentReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothBridge {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Map<String, Bond> bonds = new ConcurrentHashMap<>();
    public volatile int adapterState = BluetoothAdapter.ERROR;

    public BluetoothBridge(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(new IntentReceiver(this, 2), filter, Context.RECEIVER_EXPORTED);
    }

    public void onAdapterStateChanged() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        adapterState = adapter == null ? BluetoothAdapter.ERROR : adapter.getState();
    }

    public void finishBond(String address, String message, boolean bonded) {
        bonds.put(address, new Bond(bonded, message));
    }

    /** How a bond attempt ended. */
    public static final class Bond {
        public final boolean bonded;
        public final String message;

        public Bond(boolean bonded, String message) {
            this.bonded = bonded;
            this.message = message;
        }
    }
}
