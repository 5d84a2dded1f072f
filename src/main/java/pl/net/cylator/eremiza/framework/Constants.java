/*
 * Holds the app's shared constants: intent keys, a JSON date pattern, refresh and download counts,
 * network timeout, log upload endpoint and log size cap. There is no behaviour here.
 */
package pl.net.cylator.eremiza.framework;

public class Constants {
	public static final String SINGLE_MAP_INTENT = "single_map";
	public static final String FCM_INTENT = "fcm";
	public static final String ALARM_INTENT = "alarm";
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String DEFAULT_NOTIFICATION_CHANNEL="default";
	public static final int MIN_SIS_REFRESH_INTERVAL = 10;
	public static final int ALARM_DOWNLOAD_COUNT = 5;
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * 30000 ms is 30 seconds. HttpConnection.open uses it for both the read and connect timeouts
	 * when no timeout is passed.
	 */
	public static final int SOCKET_TIMEOUT_MS = 30000;
	public static final String LOG_SERVER_URL = "https://logserver.example/rupload/term_err/up1.php";
	/**
	 * 5 * 1024 * 1024 is 5,242,880 bytes. It is computed as an int before widening to long.
	 */
	public static final long MAX_LOG_FILE_SIZE = 5 * 1024 * 1024;
}
