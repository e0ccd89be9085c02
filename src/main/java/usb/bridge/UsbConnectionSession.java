/*
 * Holds the connection, both claimed interfaces, the two endpoints and the reader thread of one
 * open device. close tears all of them down once.
 */
package usb.bridge;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An open device connection; closing it releases both interfaces and interrupts the reader thread.
 */
public final class UsbConnectionSession implements AutoCloseable {
  public final String deviceName;
  public final UsbDeviceConnection connection;
  public final UsbInterface controlInterface;
  public final UsbInterface dataInterface;
  public final UsbEndpoint inEndpoint;
  public final UsbEndpoint outEndpoint;
  public final ReadResultHandler onData;
  public final ReadResultHandler onError;
  /**
   * Assigned after construction; close interrupts it and then clears the field.
   */
  public Thread readerThread;
  public final AtomicBoolean closed = new AtomicBoolean(false);

  public UsbConnectionSession(String deviceName, UsbDeviceConnection connection,
      UsbInterface controlInterface, UsbInterface dataInterface,
      UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, ReadResultHandler onData, ReadResultHandler onError) {
    this.deviceName = deviceName;
    this.connection = connection;
    this.controlInterface = controlInterface;
    this.dataInterface = dataInterface;
    this.inEndpoint = inEndpoint;
    this.outEndpoint = outEndpoint;
    this.onData = onData;
    this.onError = onError;
  }

  @Override
  public final void close() {
    // The flag makes any later close return at once.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    // Each release sits in its own try, so a failure in one still lets the rest run, in order:
    // data interface, then control interface, then the connection itself.
    try {
      connection.releaseInterface(dataInterface);
    } catch (Throwable ignored) {
    }
    try {
      connection.releaseInterface(controlInterface);
    } catch (Throwable ignored) {
    }
    try {
      connection.close();
    } catch (Throwable ignored) {
    }
    // The reader is interrupted only after the connection is closed.
    Thread thread = readerThread;
    if (thread != null) {
      thread.interrupt();
    }
    readerThread = null;
  }
}
