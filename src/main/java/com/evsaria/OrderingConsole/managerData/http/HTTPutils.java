/*
 * Sends form-encoded POST requests through a lazily created singleton and returns the response
 * body as text. Each request carries the ReqTime, Pubkey, deviceCode and Sig headers and gets the
 * merId field from Constants.merid appended.
 */
package com.evsaria.OrderingConsole.managerData.http;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HTTPutils {
	private static HTTPutils instance = null;
	private final String publickey = "orderingmanager";
	private final int CONNECTION_TIMEOUT = 5000;
	private final int SO_TIMEOUT = 10000;

	/**
	 * Builds a POST with the same four headers that excutePost sets inline.
	 */
	private HttpPost getPost(String url, String token, long timestamp) {
		HttpPost post = new HttpPost(url);

		post.addHeader("ReqTime", String.valueOf(timestamp));
		post.addHeader("Pubkey", publickey);
		post.addHeader("deviceCode", AppContext.mac);
		post.addHeader("Sig", token);
		return post;
	}

	/**
	 * The class lock makes the null check and creation atomic, so concurrent first calls share one
	 * instance.
	 */
	public static synchronized HTTPutils getInstance() {
		if (instance == null) {
			instance = new HTTPutils();
		}
		return instance;
	}

	private HTTPutils() {
	}

	private String DATAERROR = "获取数据失败";

	/**
	 * Synchronized, so calls on the singleton run one at a time. A null time becomes the header
	 * text "null" through String.valueOf(Object).
	 */
	public synchronized String excutePost(String url, ArrayList<BasicNameValuePair> pairs, Long time, String key) {
		HttpPost post = new HttpPost(url);
		post.addHeader("ReqTime", String.valueOf(time));
		post.addHeader("Pubkey", publickey);
		post.addHeader("deviceCode", AppContext.mac);
		post.addHeader("Sig", key);
		// Appends to the caller's list, so reusing one list across two calls sends merId twice.
		pairs.add(new BasicNameValuePair("merId", Constants.merid));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Timeouts are in milliseconds: 5 s to connect and 10 s between reads.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Only status 200 returns the body. Other statuses and caught exceptions fall
				// through to DATAERROR, never null.
				return EntityUtils.toString(response.getEntity());
			}

		} catch (UnsupportedEncodingException e) {
			LogAndToast.i(e.getLocalizedMessage());
		} catch (ClientProtocolException e) {
			LogAndToast.i(e.getLocalizedMessage());
		} catch (IOException e) {
			LogAndToast.i(e.getLocalizedMessage());
		} finally {
			// A new client is made on every call, so its connections are shut down here on every
			// path.
			httpClient.getConnectionManager().shutdown();
		}
		return DATAERROR;
	}

}
