/*
 * Checked exception carrying a short error code alongside its message.
 */
package usb.bridge;

public final class UsbBridgeException extends Exception {
  public final String code;

  public UsbBridgeException(String code, String message) {
    super(message);
    this.code = code;
  }
}
