/*
 * Value type for an endpoint's index, direction and type; two descriptors are equal when all three
 * fields match.
 */
package usb.bridge;

public final class UsbEndpointDescriptor {
  public final int index;
  public final int direction;
  public final int type;

  public UsbEndpointDescriptor(int index, int direction, int type) {
    this.index = index;
    this.direction = direction;
    this.type = type;
  }

  @Override
  public final String toString() {
    return "UsbEndpointDescriptor(index=" + this.index + ", direction=" + this.direction + ", type=" + this.type + ")";
  }

  @Override
  public final int hashCode() {
    int result = Integer.hashCode(this.index);
    // The fields combine with multiplier 31, and Integer.hashCode returns the value itself. For
    // index 1, direction 2 and type 3 this gives (1*31+2)*31+3 = 1026.
    return (((result * 31) + Integer.hashCode(this.direction)) * 31) + Integer.hashCode(this.type);
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof UsbEndpointDescriptor)) {
      return false;
    }
    UsbEndpointDescriptor usbEndpointDescriptor = (UsbEndpointDescriptor) other;
    if (this.index != usbEndpointDescriptor.index) {
      return false;
    }
    if (this.direction != usbEndpointDescriptor.direction) {
      return false;
    }
    return this.type == usbEndpointDescriptor.type;
  }
}
