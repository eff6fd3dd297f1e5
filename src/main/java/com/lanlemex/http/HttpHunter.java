/*
 * Both public calls share request: a null body means GET, and any other body means a POST of JSON.
 * The reply is read only on 200 and decoded through charsetOf. The stream and connection are
 * released on every path.
 */
package com.lanlemex.http;

import com.lanlemex.util.IOUtil;
import com.lanlemex.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Blocking HTTP calls with the house client settings. Each returns the reply text, decoded with
 * the charset the reply names (UTF-8 otherwise), or null when the call fails or the reply is not
 * 200 OK.
 */
public class HttpHunter {

	private static final String USER_AGENT = "PacificHttpClient";
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 20000;

	public static String get(String url) {
		return request(url, null);
	}

	/**
	 * Posts body as is (UTF-8).
	 */
	public static String postString(String url, String body) {
		return request(url, body);
	}

	private static String request(String url, String body) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			// Any non-null body, even an empty one, turns the call into a POST.
			if (null != body) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request; any other status, 204 included, returns null
			// without reading the body.
			if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
				return null;
			}
			in = connection.getInputStream();
			byte[] data = IOUtil.convertInputStreamToBytes(in);
			return null == data ? null : new String(data, charsetOf(connection.getContentType()));
		} catch (Exception e) {
			LogUtil.x(e);
			return null;
		} finally {
			// This also runs on the early return for a non-200 status, so an opened connection is
			// disconnected on every path.
			IOUtil.closeQuietly(in);
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Example: "text/plain; charset=\"ISO-8859-1\"" splits on ';', the second part starts with the
	 * 8-character "charset=", and stripping the quotes leaves ISO-8859-1. An unknown name is
	 * logged and the scan goes on, ending in UTF-8.
	 */
	private static Charset charsetOf(String contentType) {
		if (null != contentType) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (Exception e) {
						LogUtil.x(e);
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}
