package com.melsalix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * POSTs form pairs to the server. The response body, or a text starting with "Error" on any
 * failure, reaches the Handler as the "RESPONSE" string of a Message's data.
 */
public class HTTPRequestHelper {

	static final String RESPONSE = "RESPONSE";

	private ResponseHandler<String> responseHandler;

	public HTTPRequestHelper(ResponseHandler<String> parmResponseHandler) {
		responseHandler = parmResponseHandler;
	}

	/**
	 * The handler is one from getResponseHandlerInstance(), which alone knows the Handler that
	 * failures go to.
	 */
	public void performPost(String url, List<NameValuePair> pairs) {
		BasicHttpParams params = new BasicHttpParams();
		// Both timeouts are in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, Constants.CONNECTIONTIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Constants.SOCKETTIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost(url);
		post.setHeader(Constants.CONTENT_TYPE, Constants.MIME_FORM_ENCODED);
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			client.execute(post, responseHandler);
		} catch (Exception e) {
			((HandlerResponseHandler) responseHandler).sendResponse("Error: " + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static ResponseHandler<String> getResponseHandlerInstance(Handler parmHandler) {
		return new HandlerResponseHandler(parmHandler);
	}

	private static class HandlerResponseHandler implements ResponseHandler<String> {
		private Handler handler;

		HandlerResponseHandler(Handler parmHandler) {
			handler = parmHandler;
		}

		/**
		 * A status other than OK throws, so performPost() reports it as an error.
		 */
		public String handleResponse(HttpResponse response) throws IOException {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK)
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			sendResponse(body);
			return body;
		}

		void sendResponse(String text) {
			Bundle bundle = new Bundle();
			bundle.putString(RESPONSE, text);
			Message message = handler.obtainMessage();
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

}
