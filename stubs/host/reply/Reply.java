/*
 * Stand-in for the host's reply to one method call. It takes one answer (a success value, an
 * error or not implemented), refuses a second one as the host does, and keeps the answer for the
 * caller to read.
 */
package reply;

public final class Reply {
    public volatile boolean answered;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public void success(Object value) {
        answer();
        this.value = value;
    }

    public void error(String code, String message, Object details) {
        answer();
        this.errorCode = code;
        this.errorMessage = message;
    }

    public void notImplemented() {
        answer();
        this.notImplemented = true;
    }

    private synchronized void answer() {
        if (answered) {
            throw new IllegalStateException("Reply already submitted");
        }
        answered = true;
    }

    @Override
    public String toString() {
        if (!answered) {
            return "no answer yet";
        }
        if (notImplemented) {
            return "not implemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
    }
}
