/*
 * An immutable triple.
 */
package tuple;

/**
 * Fields are final and set once; CandidateSelector's default branch reads first as a
 * UsbInterfaceDescriptor.
 */
public final class Trio {
    public final Object first;
    public final Object second;
    public final Object third;

    public Trio(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
