/*
 * The keys CdcTask ranks its control/data pairs by. Each pair has the shape
 * Duo(Duo(control, Trio(data, bulkIn, bulkOut)), distance): mode 6 gives the distance between the
 * two interfaces, mode 7 the control interface's position and mode 8 the data interface's.
 */
package sort;

import tuple.Duo;
import tuple.Trio;
import usb.bridge.UsbInterfaceDescriptor;

import fn.Action1;

public final class CandidateSelector implements Action1 {
    public final int mode;

    public CandidateSelector(int mode) {
        this.mode = mode;
    }

    @Override
    public Object invoke(Object value) {
        Duo ranked = (Duo) value;
        Duo pair = (Duo) ranked.first;
        switch (mode) {
            case 6:
                return ranked.second;
            case 7:
                return ((UsbInterfaceDescriptor) pair.first).index;
            default:
                return ((UsbInterfaceDescriptor) ((Trio) pair.second).first).index;
        }
    }
}
