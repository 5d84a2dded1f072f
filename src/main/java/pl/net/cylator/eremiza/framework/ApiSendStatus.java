package pl.net.cylator.eremiza.framework;

public enum ApiSendStatus {
    OK, NETWORK_ERROR, API_ERROR, API_PRECON_FAILED;

    /**
     * 503 is also what the code uses for "not sent" (offline, no user, no HTTP answer).
     */
    public static ApiSendStatus fromStatusCode(int statusCode) {
        // Other 2xx codes such as 201 are not OK; they fall to API_ERROR.
        switch (statusCode) {
            case 200:
            case 204:
                return OK;
            case 503:
                return NETWORK_ERROR;
            case 412:
                return API_PRECON_FAILED;
            default:
                return API_ERROR;
        }
    }
}
