/*
 * Value type for an interface's index, class and endpoint list, with equality and hash covering
 * the list.
 */
package usb.bridge;

import java.util.ArrayList;

public final class UsbInterfaceDescriptor {
  public final int index;
  public final int interfaceClass;
  public final ArrayList<UsbEndpointDescriptor> endpoints;

  public UsbInterfaceDescriptor(int index, int interfaceClass, ArrayList<UsbEndpointDescriptor> endpoints) {
    this.index = index;
    this.interfaceClass = interfaceClass;
    // The list is stored as passed, not copied, so changing it afterwards changes hashCode and
    // equals.
    this.endpoints = endpoints;
  }

  @Override
  public final String toString() {
    return "UsbInterfaceDescriptor(index=" + this.index + ", interfaceClass=" + this.interfaceClass + ", endpoints=" + this.endpoints + ")";
  }

  @Override
  public final int hashCode() {
    int result = Integer.hashCode(this.index);
    return (((result * 31) + Integer.hashCode(this.interfaceClass)) * 31) + this.endpoints.hashCode();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof UsbInterfaceDescriptor)) {
      return false;
    }
    UsbInterfaceDescriptor usbInterfaceDescriptor = (UsbInterfaceDescriptor) other;
    if (this.index != usbInterfaceDescriptor.index) {
      return false;
    }
    if (this.interfaceClass != usbInterfaceDescriptor.interfaceClass) {
      return false;
    }
    // ArrayList equality compares endpoints pairwise in order, so the same endpoints in a
    // different order make two interfaces unequal.
    return this.endpoints.equals(usbInterfaceDescriptor.endpoints);
  }
}
