/*
 * Immutable value holding the four indices chosen when connecting a USB CDC device: the control
 * and data interface positions on the device, and the bulk IN and bulk OUT endpoint positions
 * within the data interface. It compares, hashes and prints by exactly those four numbers.
 */
package usb.bridge;

public final class CdcDescriptorSelection {
    public final int controlInterfaceIndex;
    public final int dataInterfaceIndex;
    /**
     * Endpoint indices count within the data interface, not across the whole device.
     */
    public final int bulkInEndpointIndex;
    public final int bulkOutEndpointIndex;

    public CdcDescriptorSelection(int controlInterfaceIndex, int dataInterfaceIndex, int bulkInEndpointIndex,
            int bulkOutEndpointIndex) {
        this.controlInterfaceIndex = controlInterfaceIndex;
        this.dataInterfaceIndex = dataInterfaceIndex;
        this.bulkInEndpointIndex = bulkInEndpointIndex;
        this.bulkOutEndpointIndex = bulkOutEndpointIndex;
    }

    /**
     * The class is final, so the instanceof test amounts to an exact type check; all four indices
     * must match for equality.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CdcDescriptorSelection)) {
            return false;
        }
        CdcDescriptorSelection selection = (CdcDescriptorSelection) other;
        if (controlInterfaceIndex != selection.controlInterfaceIndex) {
            return false;
        }
        if (dataInterfaceIndex != selection.dataInterfaceIndex) {
            return false;
        }
        if (bulkInEndpointIndex != selection.bulkInEndpointIndex) {
            return false;
        }
        return bulkOutEndpointIndex == selection.bulkOutEndpointIndex;
    }

    @Override
    public final int hashCode() {
        // The fields are folded in declaration order with multiplier 31; for example, indices 0,
        // 1, 2, 3 give ((0*31+1)*31+2)*31+3 = 1026.
        int hash = Integer.hashCode(controlInterfaceIndex) * 31;
        hash = (Integer.hashCode(dataInterfaceIndex) + hash) * 31;
        hash = (Integer.hashCode(bulkInEndpointIndex) + hash) * 31;
        return Integer.hashCode(bulkOutEndpointIndex) + hash;
    }

    @Override
    public final String toString() {
        return "CdcDescriptorSelection(controlInterfaceIndex=" + controlInterfaceIndex + ", dataInterfaceIndex="
                + dataInterfaceIndex + ", bulkInEndpointIndex=" + bulkInEndpointIndex + ", bulkOutEndpointIndex="
                + bulkOutEndpointIndex + ")";
    }
}
