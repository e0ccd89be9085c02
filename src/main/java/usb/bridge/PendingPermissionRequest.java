/*
 * Value pairing a device identifier with the Reply waiting on it, compared, hashed and printed by
 * both fields. Equality relies on Reply.equals, so two requests for the same device are equal only
 * when their replies are equal.
 */
package usb.bridge;

import reply.Reply;

public final class PendingPermissionRequest {
    public final String deviceId;
    public final Reply result;

    public PendingPermissionRequest(String deviceId, Reply result) {
        this.deviceId = deviceId;
        this.result = result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PendingPermissionRequest) {
                PendingPermissionRequest request = (PendingPermissionRequest) other;
                if (deviceId.equals(request.deviceId) && result.equals(request.result)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null, because hashCode and equals dereference them.
        int hash = deviceId.hashCode() * 31;
        return result.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "PendingPermissionRequest(deviceId=" + deviceId + ", result=" + result + ")";
    }
}
