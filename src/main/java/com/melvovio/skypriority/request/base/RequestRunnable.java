package com.melvovio.skypriority.request.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One call to the backend, run by BaseRequest.runInBackground on its own thread. The subclass
 * names the URL, the method and the POST fields; the answer reaches succes() or error() on that
 * same background thread.
 */
public abstract class RequestRunnable implements Runnable {

	public enum RequestType { GET, POST }

	/**
	 * String hands the whole body to succes(String); Stream hands the open body to
	 * succes(InputStream, int), which is closed after it returns.
	 */
	public enum ResponseType { String, Stream }

	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * The stored user's token, sent as the "apitoken" header; null before login.
	 */
	private String apitoken;

	void setApitoken(String apitoken) {
		this.apitoken = apitoken;
	}

	protected abstract String getUrl();

	protected abstract RequestType getType();

	protected ResponseType getResponseType() {
		return ResponseType.String;
	}

	/**
	 * The form fields of a POST; null sends an empty body.
	 */
	protected Parameters getParameters() {
		return null;
	}

	protected void succes(String message) {
	}

	protected void succes(InputStream is, int contentLength) {
	}

	/**
	 * errorcode is the HTTP status, or 0 when no answer came (no connection, timeout).
	 */
	protected abstract void error(String message, int errorcode);

	@Override
	public void run() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);

		try {
			HttpResponse response;
			try {
				response = client.execute(createRequest());
			} catch (IOException e) {
				e.printStackTrace();
				error(e.toString(), 0);
				return;
			}

			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			if (status < 200 || status >= 300) {
				String body = null;
				try {
					if (entity != null) body = EntityUtils.toString(entity, "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
				error(getErrorMessage(body, response.getStatusLine().getReasonPhrase()), status);
				return;
			}

			if (getResponseType() == ResponseType.Stream) {
				InputStream is;
				try {
					is = entity.getContent();
				} catch (IOException e) {
					e.printStackTrace();
					error(e.toString(), 0);
					return;
				}
				try {
					succes(is, (int) entity.getContentLength());
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				String body;
				try {
					body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
				} catch (IOException e) {
					e.printStackTrace();
					error(e.toString(), 0);
					return;
				}
				succes(body);
			}
		} catch (RuntimeException e) {
			// A malformed URL or a failure while the answer is stored: reported like a storing
			// failure, so the listener is not left waiting.
			e.printStackTrace();
			error(e.toString(), -1);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private HttpRequestBase createRequest() throws IOException {
		HttpRequestBase request;
		if (getType() == RequestType.POST) {
			HttpPost post = new HttpPost(getUrl());
			Parameters parameters = getParameters();
			ArrayList<NameValuePair> pairs = parameters != null ? parameters.toNameValuePairs() : new ArrayList<NameValuePair>();
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			request = post;
		} else {
			request = new HttpGet(getUrl());
		}

		if (apitoken != null)
			request.setHeader("apitoken", apitoken);
		return request;
	}

	/**
	 * The server answers errors as {"error":"..."}; otherwise the body, or the status text when
	 * the body is empty.
	 */
	private static String getErrorMessage(String body, String reason) {
		if (body == null || body.length() == 0)
			return reason;
		try {
			JSONObject json = new JSONObject(body);
			if (json.has("error"))
				return json.getString("error");
		} catch (Exception e) {
			// not JSON: the body itself is the message
		}
		return body;
	}
}
