package pl.net.cylator.eremiza.framework;

import com.google.gson.GsonBuilder;

/**
 * One request queued for sending to the API. apiUri is the full address.
 */
public class Datagram {
    /**
     * Receives this datagram and its answer; the answer's JSON may be null.
     */
    public interface OnProcessedListener {
        void onProcessed(Datagram datagram, ApiSendResponse response);
    }

    private final HttpConnection.RequestMethod requestMethod;
    private final String apiUri;
    private final Object data;
    private final String successText;
    private final String errorText;
    private final OnProcessedListener processedListener;

    /**
     * Nothing is checked here; data may be null, meaning no body.
     */
    public Datagram(HttpConnection.RequestMethod requestMethod, String apiUri, Object data, String successText, String errorText, OnProcessedListener processedListener) {
        this.requestMethod = requestMethod;
        this.apiUri = apiUri;
        this.data = data;
        this.successText = successText;
        this.errorText = errorText;
        this.processedListener = processedListener;
    }

    public HttpConnection.RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public String getApiUri() {
        return apiUri;
    }

    /**
     * The data as the request body, or null when there is none.
     */
    public String getJsonData() {
        if (data == null) {
            return null;
        }
        // Serialized anew on each call, with the same date format as the stored JSON.
        return new GsonBuilder().setDateFormat(Constants.JSON_DATE_FORMAT).create().toJson(data);
    }

    public String getSuccessText() {
        return successText;
    }

    public String getErrorText() {
        return errorText;
    }

    public OnProcessedListener getProcessedListener() {
        return processedListener;
    }
}
