/*
 * Uploads one file as a multipart/form-data POST with a Basic Authorization header, and implements
 * Runnable so it can run on another thread. The constructors store the target URL, file, form
 * filename and callback, and one also prepares the credential string. run writes an opening
 * boundary, the part header, the file in chunks of up to 1 MiB, then the closing boundary. It
 * passes the HTTP status, or -1 on failure, to the callback together with the file.
 */
package pl.net.cylator.eremiza.framework;

import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class HttpFileUpload implements Runnable {
	private URL connectURL;
	private File file;
	private String fileName; 
	private final static String delimiter = "--"; 
	/**
	 * Body lines are "--*****" before the part and "--*****--" after it, and these must match the
	 * boundary given in Content-Type.
	 */
	private final static String boundary =  "*****"; 
	private final static int MaxBufferSize = 1024 * 1024;
	private HttpFileUploadResponse response;
	private String auth;

	public HttpFileUpload(String urlString, File file, String fileName, HttpFileUploadResponse callback) {
		try {  
			this.file = file;
			this.fileName = fileName;
			this.response = callback;
			connectURL = new URL(urlString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public HttpFileUpload(String urlString, File file, String fileName, String username, String password, HttpFileUploadResponse callback) {
		this(urlString, file, fileName, callback);
		// Credentials are joined as user:password and Base64-encoded without line breaks; for
		// example "a" and "b" give "YTpi".
		auth = username+":"+password;
		auth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
	}
	
	public void run() {
		FileInputStream fileInputStream = null;  
		DataOutputStream outputStream = null;
		try {  
			
			fileInputStream = new FileInputStream(file);
			OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());
			HttpURLConnection conn=urlFactory.open(connectURL);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			conn.setRequestProperty("Authorization", "Basic "+auth);
			outputStream = new DataOutputStream( conn.getOutputStream() );
			outputStream.writeBytes(delimiter + boundary + "\r\n");
			// The form field is named userfile and carries the given fileName, which can differ
			// from the file's own name.
			outputStream.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\""+fileName +"\"\r\n");
			outputStream.writeBytes("\r\n");
			int bytesAvailable = fileInputStream.available();  
			// The buffer is sized once from the first available() value. A 2.5 MiB file goes out
			// as 1 MiB, 1 MiB, then 0.5 MiB; an empty file gives a zero-size read and an empty
			// part.
			int bufferSize = Math.min(bytesAvailable, MaxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			// The loop ends when available() reports 0, which makes the next read return 0. Only
			// the bytes read are written.
			while (bytesRead > 0)  {
				outputStream.write(buffer, 0, bytesRead);  
				bytesAvailable = fileInputStream.available();  
				bufferSize = Math.min(bytesAvailable, MaxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);   
			}
			outputStream.writeBytes("\r\n");
			outputStream.writeBytes(delimiter + boundary + delimiter + "\r\n");
			
			// Reading the response code completes the request; the status is passed on without
			// checking it.
			int responseCode = conn.getResponseCode();
			response.uploadResponse(responseCode, file);
		} catch(MalformedURLException e) {
			// For this exception the callback is not called; the error is only logged.
			Utils.log(e, "Send exception log URL error: ");
		} catch(Exception e) {
			// Any other failure reports -1 to the callback, then logs the error.
			response.uploadResponse(-1, file);
			Utils.log(e, "Send exception log IO error: ");
		} finally {
			if(fileInputStream!=null) {
				try {
					fileInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(outputStream!=null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
