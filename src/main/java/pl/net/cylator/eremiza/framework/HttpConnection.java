/*
 * Wraps one HTTP request made through an OkHttp-backed HttpURLConnection. Callers open a URL with
 * a method and may set headers. They then call execute for an empty body or send for a UTF-8 body;
 * both record the status code and return true only for 200 or 204. getResponse reads the body once
 * and caches it, and close disconnects. The static user-agent prefix applies to every connection
 * opened after it is set.
 */
package pl.net.cylator.eremiza.framework;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class HttpConnection {
	private HttpURLConnection conn;
	private static String userAgentVersion;
	private String response;
	private int statusCode=503; //jesli nie zostanie wywołane execute, odpowiedź http będzie nieprawidłowa
	
	public enum RequestMethod {
		GET, POST, OPTIONS, HEAD, PUT, DELETE, TRACE
	}

	public static void setUserAgentVersion(String userAgentVersion) {
		HttpConnection.userAgentVersion = userAgentVersion;
	}
	
	public void open(String url, RequestMethod method) throws IOException {
		open(url, method, Constants.SOCKET_TIMEOUT_MS);
	}

	public void open(String url, RequestMethod method, int timeout) throws IOException {
		OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());
		conn=urlFactory.open(new URL(url));
		conn.setReadTimeout(timeout);
		conn.setConnectTimeout(timeout);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// Only GET leaves output disabled; send needs output enabled to write its body.
		conn.setDoOutput(method!=RequestMethod.GET);
		conn.setRequestMethod(method.toString());
		conn.setRequestProperty("Connection", "close");
		if(!Utils.isStringNullOrEmpty(userAgentVersion)){
			conn.setRequestProperty("User-Agent", userAgentVersion+" "+System.getProperty("http.agent"));
		}
	}

	public boolean execute() throws IOException {
		boolean result=false;
		if (conn!=null) {
			// A fixed length of zero sends the request with an empty body. It has to be set before
			// connect.
			conn.setFixedLengthStreamingMode(0);
			conn.connect();
			// getResponseCode blocks until the response headers arrive; any status other than 200
			// or 204 is still stored but yields false.
			statusCode=conn.getResponseCode();
			result = (statusCode==200 || statusCode==204);
		}		
		return result;
	}
	
	public void close(){
		if(conn!=null){
			try {
				conn.disconnect();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setHeader(String name, String value) {
		if(conn!=null) {
			conn.setRequestProperty(name, value);
		}
	}

	public int getResponseCode() {
		return statusCode;
	}

	public String getResponse() throws IOException {
		// The body is read only once, and later calls return the cached string.
		if(conn!=null && response==null) {
			// For error statuses the error stream is read, because getInputStream throws an
			// IOException for those.
			response=Utils.convertStreamToString((statusCode!=200 && statusCode!=204) ? conn.getErrorStream() : conn.getInputStream());
		}
		return response;
	}
	
	public boolean send(String data) throws IOException {
		boolean result=false;
		if (conn!=null && data!=null) {
			// The fixed length is the UTF-8 byte count, not the character count; for example "zł"
			// is 2 characters but 3 bytes.
			byte[] bytes = data.getBytes("UTF-8");
			
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.connect();
			
	        OutputStream out = conn.getOutputStream();
	        try {
	            OutputStream os = new BufferedOutputStream(out);
	            os.write(bytes);
	            os.flush();
	            os.close();
	        } finally {
	        	try {
	        		// The underlying stream is closed again here, so it is released even if
	        		// writing through the buffer fails.
	        		out.close();
		        } catch(Exception e) {
		        	e.printStackTrace();
		        }
	        }
	        statusCode=conn.getResponseCode();
			result = (statusCode==200 || statusCode==204);
		}
		return result;
	}
}
