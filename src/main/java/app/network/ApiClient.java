/*
 * Sends JSON to the server in two ways. send queues a Volley POST with the JSON URL-encoded into
 * the query string and reports back through ApiCallback. postJson blocks on an HttpURLConnection,
 * posts the JSON as a form body and returns the parsed reply. One static request queue is created
 * on the first send and shared; the callback and pending request belong to each instance, and
 * getInstance returns a new instance every time.
 */
package app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.StringDecoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	
	public interface ApiCallback{
		void onCompleted(boolean bSuccess, JSONObject jsonObj);
	}

	/**
	 * Set by setCallback before send; a reply that arrives with no callback set is dropped.
	 */
	private ApiCallback callback = null;

	/**
	 * The last request this instance built; send reuses it while the URL, JSON included, stays the
	 * same.
	 */
	Request<String> pendingRequest;
	/**
	 * cancelAll cancels every request in this shared queue, not just this instance's.
	 */
	private static RequestQueue requestQueue;

	/**
	 * Gzips the text and turns the bytes into chars with StringDecoder. Null or empty text is
	 * returned unchanged, and getBytes uses the platform default charset.
	 */
	public static String gzipEncode(String text) throws IOException{
	    if(text != null && text.length() != 0){
	      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	      GZIPOutputStream gzip = new GZIPOutputStream(bytes);
	      gzip.write(text.getBytes());
	      gzip.close();
	      return new String(StringDecoder.encodeToChars(bytes.toByteArray()));
	    }
	    return text;
	}

	/**
	 * Appends "\n" after every line, so a body gains a trailing newline and "\r\n" becomes "\n".
	 * An IOException keeps the lines read so far, and the stream is closed in every case.
	 */
	public static String readStream(InputStream inputStream){

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream),4096);

			StringBuilder responseBuilder = new StringBuilder();

			String line;

		try {
			while ((line = bufferedReader.readLine()) != null) {
				responseBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			// keep what was read so far
		}finally{
			try {
				inputStream.close();

			} catch (IOException e) {
				// ignored
			}
		}
		return responseBuilder.toString();
	}

	public static ApiClient getInstance(){
		return new ApiClient();
	}

	/**
	 * Blocks the calling thread, so it cannot run on the Android main thread. It returns null on
	 * any exception, on a status other than 200, or on an empty body; with bZipped the JSON is
	 * gzipped and encoded before URL-encoding.
	 */
	public static JSONObject postJson(boolean bZipped, String strURL, JSONObject data){

		JSONObject lastResponse = null;

		try {
			String jsonStr = "json="+java.net.URLEncoder.encode(bZipped?ApiClient.gzipEncode(data.toString()):data.toString(), "UTF-8");
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setReadTimeout(20000);
			connection.setConnectTimeout(20000);
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// URL-encoded text is all ASCII, so its char count equals the bytes that writeBytes
			// sends.
			connection.setRequestProperty("Content-Length", "" + Integer.toString(jsonStr.length()));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(jsonStr);
			wr.flush();
			wr.close();
			connection.connect();

			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){


				InputStream inputStream;

				// The body is decompressed only when the server marks it gzip, which the
				// Accept-Encoding header allows.
				if( connection.getHeaderField("Content-Encoding") != null
						&& connection.getHeaderField("Content-Encoding").equalsIgnoreCase("gzip") ){
					inputStream = new GZIPInputStream( connection.getInputStream() );
				}else{
					inputStream = connection.getInputStream();
				}

				if(inputStream != null){

					String body = readStream(inputStream);

					inputStream.close();

					if(body != null && body.length() > 0){
						lastResponse = new JSONObject(body);
					}
				}
			}
			connection.disconnect();
		} catch (Exception e) {
			lastResponse = null;
		}
		return lastResponse;
}

	public void cancelAll(){
		if(requestQueue == null){
			return;
		}
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> req) {
				// Matches every request in the queue.
				return true;
			}
		});
	}

	public void setCallback(ApiCallback callback){
		this.callback = callback;
	}

	/**
	 * The JSON goes in the query string of the POST URL, not in the body. The request is built
	 * once per instance and reused by later calls with the same URL and JSON.
	 */
	public void send(String url, JSONObject jsonObject, Context context){
		try {

			String postURL = url +"?json="+java.net.URLEncoder.encode(jsonObject.toString(), "UTF-8");

			if(requestQueue == null){

				requestQueue = Volley.newRequestQueue(context);
			}

			if(pendingRequest==null || !pendingRequest.getUrl().equals(postURL)){

				pendingRequest = new GzipStringRequest(Request.Method.POST, postURL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							if(callback!=null){
								// The callback reports success only when the body parses as JSON.
								// A parse failure is reported as a failed call.
								JSONObject jsonObj = new JSONObject(response);
								callback.onCompleted(true,jsonObj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onCompleted(false,null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						if(callback!=null){
							callback.onCompleted(false,null);
						}
					}
				}){
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						 Map<String, String> headers = new HashMap<String, String>();
							headers.putAll(super.getHeaders());
							// GzipStringRequest decompresses only bodies marked "gzip" and reads
							// all others as plain text.
							headers.put("Accept-Encoding", "gzip,deflate");
						 return headers;
					};
				};			
				// Add the task to the RequestQueue.
			}
			requestQueue.add(pendingRequest);
		} catch (Exception e) {
			WordSearchBaseActivity.logException(e);
		}
	}
}
