/*
 * One BroadcastReceiver type serves three broadcast streams. onReceive switches on kind and casts
 * target to the bridge that kind expects. Kind 0 forwards USB attach and detach intents to
 * UsbCdcBridge.onUsbDeviceEvent. Kind 1 settles the bridge's single pending USB permission
 * request. Every other kind turns Bluetooth adapter-state and bond-state broadcasts into calls on
 * a BluetoothBridge. The receiver keeps no state of its own; the pending request and the handler
 * live on the target.
 */
package usb.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import plugin.BluetoothBridge;
import plugin.BondState;
import plugin.PluginLog;

import java.util.Objects;

/** Routes USB and Bluetooth broadcasts to their bridge, selected by {@code kind}. */
public final class IntentReceiver extends BroadcastReceiver {
  public static final int DEFAULT_KIND = 0;
  /**
   * Fixed at construction and must agree with the runtime type of target, or the cast in onReceive
   * throws ClassCastException.
   */
  public final int kind;
  public final Object target;

  public IntentReceiver(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    switch (kind) {
      case 0:
        this.handleUsbDeviceEvent((UsbCdcBridge) target, context, intent);
        break;
      case 1:
        this.handlePermissionResult((UsbCdcBridge) target, context, intent);
        break;
      default:
        this.handleBluetoothEvent((BluetoothBridge) target, context, intent);
        break;
    }
  }

  private final void handleUsbDeviceEvent(UsbCdcBridge bridge, Context context, Intent intent) {
    bridge.onUsbDeviceEvent(intent);
  }

  private final void handlePermissionResult(UsbCdcBridge bridge, Context context, Intent intent) {
    if (Objects.equals(intent.getAction(), bridge.permissionAction)) {
      UsbDevice device;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
      } else {
        device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      }
      PendingPermissionRequest pending = bridge.pendingPermission;
      // Only a broadcast whose device name matches the pending request's deviceId settles it.
      // pendingPermission is cleared before replying, so a repeated broadcast for the same device
      // finds null and does nothing.
      if (pending != null && device != null && Objects.equals(device.getDeviceName(), pending.deviceId)) {
        bridge.pendingPermission = null;
        // A missing permission extra counts as denied.
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        pending.result.success(granted);
        bridge.sendStatus(granted ? "permissionGranted" : "permissionDenied", device);
      }
    }
  }

  private final void handleBluetoothEvent(BluetoothBridge bluetooth, Context context, Intent intent) {
    if (Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)) {
      Handler handler = bluetooth.handler;
      // With no handler on the Bluetooth bridge, adapter state changes are dropped.
      if (handler != null) {
        handler.post(new BridgeRunnable(bluetooth, 2));
      }
    } else if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
      BondState bondState;
      if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        BluetoothDevice device;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
          device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }
        if (device != null) {
          int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
          bondState = new BondState(device, state);
        } else {
          bondState = null;
        }
      } else {
        bondState = null;
      }
      // A bond broadcast without a device extra is logged and ignored.
      if (bondState == null) {
        PluginLog.warn("No device found in ACTION_BOND_STATE_CHANGED intent");
        return;
      }
      BluetoothDevice bondDevice = bondState.device;
      // Integer.MIN_VALUE marks a missing bond state extra.
      if (bondState.state == Integer.MIN_VALUE) {
        String address = bondDevice.getAddress();
        bluetooth.finishBond(address, "Failed to Pair", false);
        return;
      }
      // 10 ends the bond attempt as not bonded with no message, 11 only logs progress, and 12
      // finishes it as bonded; any other value is ignored.
      switch (bondState.state) {
        case BluetoothDevice.BOND_NONE:
          PluginLog.warn(bondDevice.getAddress() + " BOND_NONE");
          String address = bondDevice.getAddress();
          bluetooth.finishBond(address, null, false);
          break;
        case BluetoothDevice.BOND_BONDING:
          PluginLog.debug(bondDevice.getAddress() + " BOND_BONDING");
          break;
        case BluetoothDevice.BOND_BONDED:
          String bondedAddress = bondDevice.getAddress();
          bluetooth.finishBond(bondedAddress, null, true);
          break;
        default:
          break;
      }
    }
  }
}
