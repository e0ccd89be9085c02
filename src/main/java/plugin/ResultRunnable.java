/*
 * Runs a bridge task on the I/O thread and answers its Reply on the bridge's main handler: the
 * task's value as success, a UsbBridgeException as an error with its code, an
 * IllegalArgumentException as invalid_arguments and anything else as usb_error.
 */
package plugin;

import fn.Action0;
import reply.Reply;
import usb.bridge.UsbBridgeException;
import usb.bridge.UsbCdcBridge;

public final class ResultRunnable implements Runnable {
    public final Action0 task;
    public final UsbCdcBridge bridge;
    public final Reply result;
    public final int mode;

    public ResultRunnable(Action0 task, UsbCdcBridge bridge, Reply result, int mode) {
        this.task = task;
        this.bridge = bridge;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            Object value = task.invoke();
            bridge.mainHandler.post(() -> result.success(value));
        } catch (Throwable error) {
            String code;
            if (error instanceof UsbBridgeException) {
                code = ((UsbBridgeException) error).code;
            } else if (error instanceof IllegalArgumentException) {
                code = "invalid_arguments";
            } else {
                code = "usb_error";
            }
            bridge.mainHandler.post(() -> result.error(code, error.getMessage(), null));
        }
    }
}
