package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * A StringRequest that inflates gzip bodies itself, choosing the path from the Content-Encoding
 * header.
 */
public class GzipStringRequest extends StringRequest{

    public GzipStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener){
        super(method, url, listener, errorListener);
    }
    private Response<String> parseGzipResponse(NetworkResponse response) {

        StringBuilder buf ;

        try {
            InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(response.data));
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader in = new BufferedReader(reader);
            buf = new StringBuilder("");
            // The body is read character by character, so line breaks are kept as sent. The
            // bytes are decoded with the default charset, not the response charset.
            int ch;
            while ((ch = in.read()) != -1) {
                buf.append((char) ch);
            }

            reader.close();
            in.close();
            inputStream.close();

        } catch (IOException e) {
            // A corrupt gzip stream reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }

        // Cache headers are still parsed, so Volley's caching rules apply to the inflated text.
        return Response.success(buf.toString(), HttpHeaderParser.parseCacheHeaders(response));
    }

    private Response<String> parsePlainResponse(NetworkResponse response) {
        StringBuilder buf ;
        try {
            InputStream inputStream = new ByteArrayInputStream(response.data);
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader in = new BufferedReader(reader);
            buf = new StringBuilder("");
            int ch;
            while ((ch = in.read()) != -1) {
                buf.append((char) ch);
            }
            reader.close();
            in.close();
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }

        return Response.success(buf.toString(), HttpHeaderParser.parseCacheHeaders(response));
    }

    /**	 * Subclasses must implement this to parse the raw network response	 * and return an appropriate response type. This method will be	 * called from a worker thread.  The response will not be delivered	 * if you return null.	 * @param response Response from the network	 * @return The parsed response, or null in the case of an error	 */

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String encoding = response.headers.get("Content-Encoding");
        // The match is exact and case-sensitive. Any other value, including "GZIP" or "deflate",
        // is read as plain text.
        if (encoding != null && encoding.equals("gzip")) {
            return parseGzipResponse(response);
        } else {
            return parsePlainResponse(response);
        }
    }
}
