/*
 * A small HTTP layer over HttpURLConnection. RequestBuilder collects URL-encoded query parameters
 * and turns a base URL into an HttpClient. HttpClient sends GET or POST with 20-second timeouts
 * and wraps the connection in an HttpResponse that holds the status code. doRequestGet and post
 * catch failures and copy status and body into an HttpResult. HttpResponse owns the connection,
 * and its close disconnects it.
 */
package com.qihoo.antispam.holmes.net;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.antispam.util.FileUtils;
import com.qihoo.antispam.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpClient {

	public interface BodyWriter {
		void write(OutputStream outputStream) throws IOException;
	}

	public static int counter = 0;

	public final URL url;

	/**
	 * Header names mapped to values. Each value is cast to String when applied, so it must be a
	 * String.
	 */
	public final Map headers;

	public HttpClient(URL url, Map headers) {
		this.url = url;
		this.headers = headers;
	}

	public void applyHeaders(HttpURLConnection connection) {
		for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			connection.setRequestProperty(key, (String) headers.get(key));
		}
	}

	public HttpURLConnection openConnection(URL url) throws IOException {

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Asks the server to close the connection after the response instead of keeping it alive.
		conn.setRequestProperty("Connection", "close");
		return conn;

	}

	public HttpResponse get() throws HttpException {
		HttpResponse result = null;
		// A null URL is only logged, and get then returns null rather than throwing.
		if (null == this.url) {
			Logger.debug(null, "get url:%s", this.url);
		} else {
			HttpURLConnection connection = null;
			try {
				Logger.debug(null, "get url:%s", this.url.toString());
				connection = openConnection(this.url);
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				applyHeaders(connection);
				// Building the HttpResponse calls getResponseCode, which actually sends the
				// request and waits for the status.
				result = new HttpResponse(connection);
			} catch (Exception ex) {
				// The error body is read and logged while the connection is still open. The
				// connection is then released and the cause wrapped in HttpException.
				logError(ex, connection);
				if (connection != null) {
					connection.disconnect();
				}
				throw new HttpException(ex);
			}
		}
		return result;
	}

	public HttpResponse postWithBody(BodyWriter body) throws HttpException {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(this.url);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			Logger.debug(null, "POST:%s", this.url);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);

			applyHeaders(connection);

			// With a null writer no output stream is opened, so the POST is sent without a body.
			if (body != null) {
				// setDoOutput must precede getOutputStream, and the body must be fully written
				// before getResponseCode reads the status.
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				OutputStream connOut = connection.getOutputStream();
				try {
					body.write(connOut);
					connOut.flush();
				} finally {
					connOut.close();
					FileUtils.closeQuietly(connOut);
				}
			}

			return new HttpResponse(connection);
		} catch (Exception ex) {

			logError(ex, connection);
			if (connection != null) {
				connection.disconnect();
			}

			throw new HttpException(ex);
		}
	}

	public void logError(Exception ex, HttpURLConnection conn) {
		try {
			if (null != conn) {
				// Any exception while reading the error stream is swallowed, so logging never
				// replaces the exception the caller goes on to throw.
				String result = FileUtils.readString(conn.getErrorStream());
				Logger.error(ex, "error request url:%s,error:%s", this.url,
						result);

			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * Never throws. On failure the result keeps its defaults (errorCode -1, statusCode -1, body
	 * null), and the response is closed in every case.
	 */
	public HttpResult post(final byte[] body) {
		HttpResponse response = null;
		BodyWriter writer = null;
		if (null != body) {
			writer = new BodyWriter() {
				@Override
				public void write(OutputStream outputStream) throws IOException {
					outputStream.write(body);
				}
			};
		}

		HttpResult r = new HttpResult();
		try {
			response = postWithBody(writer);
			fillResult(response, r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(response);
		}
		return r;
	}

	private static void fillResult(HttpResponse response, HttpResult result) {
		if (null != response) {
			// errorCode 1 only means that a response arrived. For a 404, errorCode is 1 and
			// statusCode 404, and body stays null: getInputStream throws for error statuses, and
			// that IOException is caught below.
			result.errorCode = 1;
			result.statusCode = response.getResponseCode();
			try {
				result.body = response.readBytes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static class HttpResult {
		public int errorCode = -1;
		public byte[] body = null;
		public int statusCode = -1;

		HttpResult() {
		}

		public String getBodyString() {
			// Decodes with the platform default charset. A null body gives an empty string.
			return null != body ? new String(body) : "";
		}
	}

	public static HttpResult doRequestPost(String url, byte[] body)
			throws MalformedURLException {
		HttpResult response = null;
		// A null body or empty URL skips the request, and null is returned instead of an
		// HttpResult.
		if (null == body || TextUtils.isEmpty(url) || url.equals("")) {
		} else {
			Logger.debug(null, "%s", "doRequest url : " + url);
			response = new HttpClient.RequestBuilder().build(url).post(body);
			int statusCode = 0;
			if (null != response) {
				statusCode = response.statusCode;
			}
			// A request that failed before any response leaves statusCode at -1, which is also
			// logged as an error here.
			if (HttpURLConnection.HTTP_OK != statusCode) {
				Logger.error(null, "doRequest error : %d", statusCode);
			}
			Logger.debug(null, "doRequest code : %d", statusCode);
			Log.e("holmes", "doRequest url :" + url);
			Log.e("holmes", "doRequestPost code : " + statusCode);
		}
		return response;
	}

	public static HttpResult doRequestGet(String url, Map<String, String> params) {
		HttpResponse response = null;
		HttpResult r = new HttpResult();
		Log.e("holmes", "doRequestGet url="+url);
		Logger.debug(null, "doRequest url : %s", url);
		try {
			response = new HttpClient.RequestBuilder().addParams(params)
					.build(url).get();
			fillResult(response, r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(response);
		}
		// response is non-null only if the GET produced a status, so only completed requests are
		// logged here.
		if (null != response) {
			Logger.debug(null, "doRequest code : %d", r.statusCode);
			Log.e("holmes", "doRequestGet code="+r.statusCode);
		}
		return r;
	}

	public static class HttpResponse implements Closeable {

		private final HttpURLConnection connection;
		/**
		 * Captured once in the constructor, so getResponseCode does not touch the network again.
		 */
		private final int responseCode;

		public byte[] readBytes() throws IOException {
			return FileUtils.readBytes(connection.getInputStream());
		}

		HttpResponse(HttpURLConnection connection) throws HttpException {
			this.connection = connection;
			try {
				responseCode = this.connection.getResponseCode();
				Logger.debug(null, "%s",
						String.format("Response response code:%s ", responseCode));

			} catch (IOException e) {
				throw new HttpException(e);
			}

		}

		public int getResponseCode() {
			return responseCode;
		}

		@Override
		public void close() {
			try {
				// getInputStream throws for error statuses. That exception is ignored so that
				// disconnect still runs.
				FileUtils.closeQuietly(connection.getInputStream());
			} catch (Exception ignored) {

			}
			connection.disconnect();
		}

	}

	public static class RequestBuilder {

		/**
		 * Values stored here are already URL-encoded, and build appends them unchanged.
		 */
		public final Map params = new HashMap();

		public final Map headers = new HashMap();

		public RequestBuilder() {
		}

		@SuppressWarnings("unchecked")
		public HttpClient.RequestBuilder addParams(Map<String, String> qparams)
				throws UnsupportedEncodingException {
			if (qparams == null) {
				Logger.debug(null, "%s", "query map null");
				return null;
			}
			String key;
			String value;
			for (Map.Entry<String,String> item : qparams.entrySet()) {
				Logger.debug(null, "query key:%s-value:%s", item.getKey(),
						item.getValue());
				key = item.getKey();
				value = item.getValue();
				// Null or empty keys and values become empty strings. Only the value is encoded;
				// keys are used as given.
				if (TextUtils.isEmpty(key)) {
					key = "";
				}
				if (TextUtils.isEmpty(value)) {
					value = "";
				}
				this.params.put(key, URLEncoder.encode(value, "UTF-8"));
			}
			return this;
		}

		public HttpClient build(String urlString) throws MalformedURLException {
			StringBuilder sb = new StringBuilder(urlString);
			if (urlString.endsWith("/")) {
				sb.deleteCharAt(urlString.length() - 1).append("?");
			} else if (!urlString.contains("?")) {
				sb.append("?");
			} else if (!urlString.endsWith("&")) {
				sb.append("&");
			}

			int index = 0;
			for (Iterator<String> it = this.params.keySet().iterator(); it
					.hasNext();) {
				String key = it.next();
				sb.append(key);
				String value = (String) this.params.get(key);
				sb.append("=");
				if (value != null) {
					sb.append(value);
				}
				// Puts "&" between pairs but not after the last, so params a=1 and b=2 give
				// "a=1&b=2" in HashMap iteration order.
				if (index < this.params.size() - 1) {
					sb.append("&");
				}
				index++;
			}
			Logger.debug(null, "build = %s", sb.toString());

			// URLEncoder turns spaces in values into "+", so this only affects spaces left in the
			// base URL or in keys.
			String finalUrl = sb.toString().replaceAll(" ", "%20");
			URL url = new URL(finalUrl);
			return new HttpClient(url, this.headers);
		}

	}

}
