package pl.net.cylator.eremiza.framework;

/**
 * An API answer with an HTTP status other than 200 or 204.
 */
public class NetworkException extends Exception {
    private final int statusCode;

    /**
     * statusCode can be turned into an ApiSendStatus with fromStatusCode.
     */
    public NetworkException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
