package pl.net.cylator.eremiza.events;

import java.util.EventObject;

/**
 * An exception met while talking to the API, with the text to put before it.
 */
public class ExceptionEventObject extends EventObject {
    private final Exception exception;
    private final String customMessage;

    /**
     * EventObject throws IllegalArgumentException for a null source; the other arguments are not
     * checked.
     */
    public ExceptionEventObject(Object source, Exception exception, String customMessage) {
        super(source);
        this.exception = exception;
        this.customMessage = customMessage;
    }

    public Exception getException() {
        return exception;
    }

    public String getCustomMessage() {
        return customMessage;
    }
}
