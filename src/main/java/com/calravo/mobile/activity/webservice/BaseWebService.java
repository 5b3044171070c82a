/*
 * Sends JSON requests over HTTPS and hands back the response body as a buffered stream. Every
 * public post, get and put helper funnels into sendRequest, passing null for any token or body it
 * does not take. sendRequest opens the connection, sets headers and timeouts, writes any body,
 * then stores the status code in a field shared by all calls on the instance. Callers get null
 * instead of an exception for IO failures, unlisted status codes or a missing error body.
 */
package com.calravo.mobile.activity.webservice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class BaseWebService{
	String TAG = this.getClass().getSimpleName();
	/**
	 * Status of the latest request; it keeps the previous call's value if a new call throws before
	 * a response arrives.
	 */
	int statusCode;
	
	public enum REQUEST_TYPE{
		POST("POST"),
		GET("GET"),
		PUT("PUT");
		String stringValue;
		REQUEST_TYPE(String value) {
			stringValue = value;
		}
		/**
		 * setRequestMethod receives this text, so it must stay an exact HTTP method name.
		 */
		public String toString(){
			return stringValue;
		}
	}
	
	public BaseWebService() {
		
	}
	
	public InputStream postRequest(String URL, Object data){
		
		return sendRequest(URL, data, null, REQUEST_TYPE.POST);
	}
	
	public InputStream postRequest(String URL, Object data, String token){
		
		return sendRequest(URL, data, token, REQUEST_TYPE.POST);
	}
	
	public InputStream getRequest(String URL){
		
		return sendRequest(URL, null, null, REQUEST_TYPE.GET);
	}
	
	public InputStream getRequest(String URL, String token){
		
		return sendRequest(URL, null, token, REQUEST_TYPE.GET);
	}
	
	public InputStream putRequest(String URL, Object data, String token){
		return sendRequest(URL, data, token, REQUEST_TYPE.PUT);
	}
	
	/**
	 * Request로 부터 데이터를 받아 HTTP로 전송한다.
	 * Connection 객체를 얻어와서 여기에 data를 담아서 리턴시킨다.
	 * @param URL
	 * @param data
	 * @return
	 */
	InputStream sendRequest(String URL, Object data, String token, REQUEST_TYPE request_type){
		URL url = null;
		HttpsURLConnection conn;
		InputStream inputStream = null;
		
		try {
			url = new URL(URL);
			// The URL must use https, because this cast throws for a plain http connection.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(new YAppSSLSocketFactory(conn.getSSLSocketFactory()));
			
			conn.setRequestProperty("Content-Type", "application/json");
			if(token != null)
				conn.setRequestProperty("token", token);
			conn.setRequestMethod(request_type.toString());
			
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			
			// send data first. if data exist
			if(data != null){
				conn.setDoOutput(true);
				// send post request
				OutputStream os = new BufferedOutputStream(conn.getOutputStream());
				// The body is the argument's toString encoded with the platform default charset,
				// so a JSON object or JSON string is expected.
				os.write(data.toString().getBytes());
				os.flush();
				conn.connect();
			}
			
			// get response code
			statusCode = conn.getResponseCode();
			System.out.println( TAG + " Response Code: " + statusCode);
			
			//only inputs success or json parsing error
			if (statusCode == 200 || statusCode == 400 || statusCode == 401 || statusCode == 404 || statusCode == 409 ) { 
				// error responses carry their body in the error stream
				InputStream body = statusCode == 200 ? conn.getInputStream() : conn.getErrorStream();
				// getErrorStream returns null when the server sent no error body, and the caller
				// then gets null.
				if (body != null) {
					inputStream = new BufferedInputStream(body);
				}
			}
			else {
				// failed
				System.out.println("TAG Failed to execute POST");
			}
		} catch (IOException e) {
			System.out.println("TAG " + e.getLocalizedMessage());
		}
		
		
		return inputStream;
	}

}
