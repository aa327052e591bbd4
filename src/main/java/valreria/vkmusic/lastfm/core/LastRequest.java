/*
 * Sends one GET request for a Fields query and parses the reply body as a JSON object. The URL is
 * built from the base, method name, key, parameters and the JSON format flag; a gzip-encoded body
 * is unpacked before being read as text.
 */
package valreria.vkmusic.lastfm.core;

import com.perm.utils.Utils;
import com.perm.utils.WrongResponseCodeException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LastRequest {

	private static final String BASE_URL = System.getProperty("lastfm.url", "http://ws.audioscrobbler.com/2.0/?method=");
	private static final String API_KEY = "YOUR_LASTFM_API_KEY";

	public JSONObject sendRequest(Fields fields) throws IOException,
			MalformedURLException, JSONException {
		String url = getSignedUrl(fields);
		String response = "";
		// Allows up to four attempts. Any other IOException propagates on the first try, and on
		// the last attempt the SSL or socket error is rethrown, so the empty response is never
		// parsed.
		int MAX_TRIES = 4;
		// Retry only on SSL and socket errors
		for (int i = 1; i <= MAX_TRIES; ++i) {
			try {
				response = sendRequestInternal(url);
				break;
			} catch (SSLException e) {
				if (i == MAX_TRIES)
					throw e;
				continue;
			} catch (SocketException e) {
				if (i == MAX_TRIES)
					throw e;
				continue;
			}
		}
		return new JSONObject(response);
	}

	private String sendRequestInternal(String url) throws IOException,
			MalformedURLException, WrongResponseCodeException {
		HttpURLConnection connection = null;
		String response;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);

			// HttpURLConnection reports -1 when the reply is not valid HTTP.
			if (connection.getResponseCode() == -1)
				throw new WrongResponseCodeException("Network error");

			InputStream responseStream = new BufferedInputStream(connection
					.getInputStream(), 8192);
			// The body is wrapped in GZIPInputStream only when the server declares gzip encoding.
			String enc = connection.getHeaderField("Content-Encoding");
			if (enc != null && enc.equalsIgnoreCase("gzip"))
				responseStream = new GZIPInputStream(responseStream);
			response = Utils.convertStreamToString(responseStream);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	private String getSignedUrl(Fields fields) {
		String args = fields.getParamsString();
		// For track.getInfo this gives the base followed by
		// "track.getInfo&api_key=…&artist=…&track=…&format=json"; parameters follow the key
		// because getParamsString begins each with "&".
		return BASE_URL + fields.methodName + "&api_key=" + API_KEY + args
				+ "&format=json";
	}

}
