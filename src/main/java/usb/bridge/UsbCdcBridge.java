/*
 * Exposes supported USB CDC devices over a method channel and an event channel, with m dispatching
 * incoming calls by name. Work that touches an open device is queued on one single-thread
 * executor, so those calls run one after another in arrival order. The current
 * UsbConnectionSession is the shared state; it is read and swapped under lock, and
 * releaseConnection detaches it and bumps generation in one locked step. Two IntentReceivers
 * registered in the constructor feed attach, detach and permission broadcasts back into
 * onUsbDeviceEvent and pendingPermission. Status and error events are posted to the main looper,
 * and close undoes all of this once.
 */
package usb.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.t_2;

import channel.CallHandler;
import channel.NamedChannel;
import collect.IterableSupport;
import collect.MapSupport;
import fn.Action1;
import message.ChannelCall;
import plugin.DeviceSortKey;
import plugin.ResultRunnable;
import reply.PostedEvent;
import reply.Reply;
import sort.KeyComparator;
import tuple.Duo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges supported USB CDC devices to a method channel and an event channel.
 */
public final class UsbCdcBridge implements CallHandler, v0.h_2, AutoCloseable {
  public final Context context;
  public final UsbManager usbManager;
  /**
   * Status and error events are posted here, so they leave on the main thread whatever thread
   * raised them.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so connect, write, setLineCoding and disconnect tasks never overlap and run
   * in submission order.
   */
  public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(0));
  public final NamedChannel methodChannel;
  public final NamedChannel eventChannel;
  public final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * Guards connection and generation; describeDevice, g, onUsbDeviceEvent and releaseConnection
   * all read or swap the session under it.
   */
  public final Object lock = new Object();
  /**
   * Built from the package name, so a package pkg gives pkg.USB_PERMISSION; the PendingIntent and
   * permissionReceiver's filter must share it for results to come back.
   */
  public final String permissionAction;
  public final IntentReceiver permissionReceiver = new IntentReceiver(this, 1);
  public final IntentReceiver attachReceiver = new IntentReceiver(this, 0);
  public boolean receiversRegistered;
  public v0.g_2 eventSink;
  public UsbConnectionSession connection;
  /**
   * At most one outstanding request. It is cleared by the permission broadcast, by a detach of the
   * same device, by close, or when the request call throws.
   */
  public PendingPermissionRequest pendingPermission;
  /**
   * Incremented each time releaseConnection detaches a session.
   */
  public long generation;

  public UsbCdcBridge(Context context, t_2 messenger) {
    this.context = context;
    this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    this.methodChannel = new NamedChannel(messenger, "com.uvl15w.uvl_15w_mobile/usb_cdc/methods", 1);
    this.eventChannel = new NamedChannel(messenger, "com.uvl15w.uvl_15w_mobile/usb_cdc/events", 0);
    this.permissionAction = context.getPackageName() + ".USB_PERMISSION";
    methodChannel.setHandler(this);
    eventChannel.setStreamHandler(this);
    if (!receiversRegistered) {
      // API 33 and later name whether the receiver is exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction), Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction));
      }
      IntentFilter attachFilter = new IntentFilter();
      attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(attachReceiver, attachFilter, Context.RECEIVER_EXPORTED);
      } else {
        context.registerReceiver(attachReceiver, attachFilter);
      }
      receiversRegistered = true;
    }
  }

  @Override
  public final void handleRequest(ChannelCall call, Reply result) {
    // After close the executor has been shut down, so every call is refused up front.
    if (closed.get()) {
      result.error("closed", "USB CDC bridge is closed", null);
      return;
    }
    try {
      String method = call.method;
      // Switching on hashCode and then calling equals keeps a hash collision from running the
      // wrong branch; a name that matches no branch falls through to result.notImplemented().
      switch (method.hashCode()) {
        case -173482368:
          if (method.equals("setLineCoding")) {
            Integer num = (Integer) call.argument("baudRate");
            if (num == null) {
              throw new IllegalArgumentException("Missing baudRate");
            }
            int requestedBaudRate = num.intValue();
            ioExecutor.execute(new ResultRunnable(new BaudRateTask(this, requestedBaudRate), this, result, 1));
            return;
          }
          break;
        case 113399775:
          if (method.equals("write")) {
            byte[] data = (byte[]) call.argument("data");
            if (data == null) {
              throw new IllegalArgumentException("Missing data");
            }
            // The queued task writes this copy, so later changes to the argument array cannot
            // reach it; an empty payload is answered with 0 without queueing anything.
            byte[] bytes = Arrays.copyOf(data, data.length);
            if (bytes.length == 0) {
              result.success(0);
              return;
            }
            ioExecutor.execute(new ResultRunnable(new CdcTask(this, bytes, 0), this, result, 1));
            return;
          }
          break;
        case 530405532:
          if (method.equals("disconnect")) {
            ioExecutor.execute(new ResultRunnable(new CloseAction(this), this, result, 1));
            return;
          }
          break;
        case 746581438:
          if (method.equals("requestPermission")) {
            requestPermission(getDeviceId(call), result);
            return;
          }
          break;
        case 951351530:
          if (method.equals("connect")) {
            String deviceId = getDeviceId(call);
            UsbDevice device = usbManager.getDeviceList().get(deviceId);
            if (device == null) {
              result.error("device_not_found", "USB device is no longer attached", null);
              // Clearing device after an error reply makes the block below skip, so the call is
              // answered exactly once.
              device = null;
            } else if (!isSupportedDevice(device)) {
              result.error("unsupported_device", "Expected UVL-15W USB CDC (28E9:018A or 2E3C:9900)", null);
              device = null;
            }
            if (device != null) {
              if (usbManager.hasPermission(device)) {
                // connecting is announced before the task is queued. A device without permission
                // is reported as permission_required rather than requested here.
                sendStatus("connecting", device);
                ioExecutor.execute(new ResultRunnable(new CdcTask(this, device, 1), this, result, 1));
                return;
              }
              result.error("permission_required", "USB permission has not been granted", null);
              return;
            }
            return;
          }
          break;
        case 1871857247:
          if (method.equals("listDevices")) {
            result.success(listDevices());
            return;
          }
          break;
      }
      result.notImplemented();
    } catch (IllegalArgumentException e) {
      result.error("invalid_arguments", e.getMessage(), null);
    }
  }

  @Override
  public final void g(v0.g_2 events) {
    // A new listener immediately gets the current state: connected with the session's device, or
    // disconnected. If the connected device has left getDeviceList, the lookup yields null and
    // connected is sent without a device.
    this.eventSink = events;
    UsbConnectionSession current;
    synchronized (lock) {
      current = connection;
    }
    if (current != null) {
      UsbDevice device = usbManager.getDeviceList().get(current.deviceName);
      sendStatus("connected", device);
    } else {
      sendStatus("disconnected", null);
    }
  }

  @Override
  public final void i() {
    eventSink = null;
  }

  @Override
  public final void close() {
    // compareAndSet makes teardown run once even if close is called again or from two threads.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    methodChannel.setHandler(null);
    eventChannel.setStreamHandler(null);
    eventSink = null;
    if (receiversRegistered) {
      context.unregisterReceiver(permissionReceiver);
      context.unregisterReceiver(attachReceiver);
      receiversRegistered = false;
    }
    // A caller still waiting for permission is answered closed so it is not left without a reply.
    PendingPermissionRequest pending = pendingPermission;
    if (pending != null) {
      pending.result.error("closed", "USB CDC bridge was closed", null);
    }
    pendingPermission = null;
    // notify is false, so close sends no disconnected event.
    releaseConnection(false);
    // shutdownNow runs last, after the session is closed, and interrupts a task still running.
    ioExecutor.shutdownNow();
  }

  public final void requestPermission(String deviceId, Reply result) {
    UsbDevice device = usbManager.getDeviceList().get(deviceId);
    UsbDevice usbDevice = null;
    if (device == null) {
      result.error("device_not_found", "USB device is no longer attached", null);
    } else if (!isSupportedDevice(device)) {
      result.error("unsupported_device", "Expected UVL-15W USB CDC (28E9:018A or 2E3C:9900)", null);
    } else {
      usbDevice = device;
    }
    if (usbDevice == null) {
      return;
    }
    // When permission is already granted, the call replies true and announces it without calling
    // UsbManager.requestPermission.
    if (usbManager.hasPermission(usbDevice)) {
      result.success(true);
      sendStatus("permissionGranted", usbDevice);
      return;
    }
    if (pendingPermission != null) {
      result.error("permission_busy", "Another USB permission request is pending", null);
      return;
    }
    Intent basePermissionIntent = new Intent(permissionAction);
    basePermissionIntent.setPackage(context.getPackageName());
    // FLAG_IMMUTABLE on API 31+, combined with FLAG_UPDATE_CURRENT.
    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 21, basePermissionIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    // pendingPermission is set before the request so a broadcast that arrives quickly still finds
    // it; if the request throws, it is cleared and the error returned instead.
    PendingPermissionRequest pending = new PendingPermissionRequest(usbDevice.getDeviceName(), result);
    pendingPermission = pending;
    try {
      usbManager.requestPermission(usbDevice, permissionIntent);
    } catch (Throwable t) {
      pendingPermission = null;
      result.error("permission_request_failed", t.getMessage(), null);
    }
  }

  public final void releaseConnection(boolean notify) {
    UsbConnectionSession closing;
    synchronized (lock) {
      // generation changes in the same locked step that detaches the session, so the two are
      // always updated together.
      generation++;
      closing = connection;
      connection = null;
    }
    // The session is closed outside the lock so USB teardown does not block describeDevice or g
    // waiting on it.
    if (closing != null) {
      closing.close();
    }
    if (notify) {
      sendStatus("disconnected", null);
    }
  }

  public final ArrayList<Map<String, Object>> listDevices() {
    Collection<UsbDevice> devices = usbManager.getDeviceList().values();
    KeyComparator comparator = new KeyComparator(new Action1[] {new DeviceSortKey(this), new DeviceSortKey(10)});
    Iterable<UsbDevice> sorted;
    // Zero or one device skips sorting. Otherwise the array is sorted by the two DeviceSortKey
    // keys in order, and Arrays.sort is stable for objects, so ties keep getDeviceList order.
    if (devices.size() <= 1) {
      sorted = new ArrayList<>(devices);
    } else {
      UsbDevice[] array = devices.toArray(new UsbDevice[0]);
      if (array.length > 1) {
        Arrays.sort(array, comparator);
      }
      sorted = Arrays.asList(array);
    }
    ArrayList<Map<String, Object>> arrayList = new ArrayList<>(IterableSupport.sizeOrDefault(sorted));
    for (UsbDevice device : sorted) {
      arrayList.add(describeDevice(device));
    }
    return arrayList;
  }

  public final Map<String, Object> describeDevice(UsbDevice device) {
    // Manufacturer, product and serial strings are read only with permission. A SecurityException
    // leaves that field null instead of failing the whole listing.
    boolean permission = usbManager.hasPermission(device);
    String connectedName;
    // The session is read once under lock so connected reflects a single consistent state.
    synchronized (lock) {
      UsbConnectionSession current = connection;
      connectedName = current != null ? current.deviceName : null;
    }
    String manufacturerName = null;
    if (permission) {
      try {
        manufacturerName = device.getManufacturerName();
      } catch (SecurityException ignored) {
      }
    }
    String productName = null;
    if (permission) {
      try {
        productName = device.getProductName();
      } catch (SecurityException ignored) {
      }
    }
    String serialNumber = null;
    if (permission) {
      try {
        serialNumber = device.getSerialNumber();
      } catch (SecurityException ignored) {
      }
    }
    // connected is derived from the current session's deviceName and this device's name; with no
    // session, connectedName is null.
    return MapSupport.mapOfPairs(new Duo("deviceId", device.getDeviceName()), new Duo("vendorId", device.getVendorId()), new Duo("productId", device.getProductId()), new Duo("manufacturerName", manufacturerName), new Duo("productName", productName), new Duo("serialNumber", serialNumber), new Duo("hasPermission", permission), new Duo("supported", isSupportedDevice(device)), new Duo("connected", Objects.equals(connectedName, device.getDeviceName())));
  }

  public final void sendStatus(String status, UsbDevice device) {
    // Built from the type and status pairs; a device description is added only for a non-null
    // device, so sendStatus("disconnected", null) has no device entry.
    LinkedHashMap event = new LinkedHashMap<>(MapSupport.capacityFor(2));
    MapSupport.putAll(event, new Duo[] {new Duo("type", "status"), new Duo("status", status)});
    if (device != null) {
      event.put("device", describeDevice(device));
    }
    mainHandler.post(new PostedEvent(this, event, 5));
  }

  /**
   * Errors take the same main-looper path, built from type error, code and message pairs.
   */
  public final void sendError(String code, String message) {
    Map event = MapSupport.mapOfPairs(new Duo("type", "error"), new Duo("code", code), new Duo("message", message));
    mainHandler.post(new PostedEvent(this, event, 5));
  }

  public void onUsbDeviceEvent(Intent intent) {
    if (intent == null) {
      return;
    }
    UsbDevice device;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    } else {
      device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }
    // Broadcasts for missing or unsupported devices are dropped before the action is read.
    if (device == null || !isSupportedDevice(device)) {
      return;
    }
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    switch (action.hashCode()) {
      case -2114103349:
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
          sendStatus("attached", device);
          return;
        }
        return;
      case -1608292967:
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
          // A permission request waiting on the detached device is answered with detached.
          PendingPermissionRequest pending = pendingPermission;
          if (Objects.equals(pending != null ? pending.deviceId : null, device.getDeviceName())) {
            pendingPermission = null;
            pending.result.error("detached", "USB device was detached", null);
          }
          boolean wasConnected;
          synchronized (lock) {
            UsbConnectionSession current = connection;
            wasConnected = Objects.equals(current != null ? current.deviceName : null, device.getDeviceName());
          }
          // releaseConnection runs without notify, so the only event for a connected device that
          // leaves is detached.
          if (wasConnected) {
            releaseConnection(false);
            sendStatus("detached", device);
            return;
          } else {
            sendStatus("detached", device);
            return;
          }
        }
        return;
      default:
        return;
    }
  }

  /** Accepts 28E9:018A and 2E3C:9900 (vendor id : product id). */
  public static boolean isSupportedDevice(UsbDevice device) {
    // 10473 and 394 are 0x28E9 and 0x018A; 11836 and 39168 are 0x2E3C and 0x9900.
    return (device.getVendorId() == 10473 && device.getProductId() == 394) || (device.getVendorId() == 11836 && device.getProductId() == 39168);
  }

  /** Reads the non-blank "deviceId" argument of a call. */
  public static String getDeviceId(ChannelCall call) {
    String deviceId = (String) call.argument("deviceId");
    if (deviceId != null && !deviceId.isBlank()) {
      return deviceId;
    }
    throw new IllegalArgumentException("Missing deviceId");
  }
}
