/*
 * Singleton HTTP helper with two separate paths. openConnection builds a raw HttpURLConnection,
 * and gives HTTPS connections a fresh TLS context whose certificate checks go through the nested
 * SystemTrustManager, plus a hostname verifier that defers to the platform default. send checks a
 * Request, and dispatchRequest turns it into a VolleyRequest with a RequestResultForwarder built
 * from that request. It then adds it to one Volley queue, created lazily from the application
 * context. Callers receive request results through the RequestCallback interface.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.Volley;
import com.jalvaren.sdk.logic.network.RequestResultForwarder;
import com.jalvaren.sdk.logic.network.VolleyRequest;
import com.jalvaren.sdk.utils.LogPrinter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequestHelper {

	public interface RequestCallback {

		void onSuccess(Request request, Response response);

		void onFailure(Request request, int error, String message);
	}

	private static HttpRequestHelper instance;

	/**
	 * Shared by every SSLContext built in createSslContext; its single entry hands each
	 * certificate check to the platform default trust manager.
	 */
	TrustManager[] trustManagers = new TrustManager[] { new SystemTrustManager() };

	/**
	 * Looks up the platform default verifier at each verify call rather than keeping one, so it
	 * follows whatever default is set at that moment.
	 */
	HostnameVerifier hostnameVerifier = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	private RequestQueue requestQueue;

	private HttpRequestHelper() {

	}

	public synchronized static HttpRequestHelper getInstance() {
		if (instance == null) {
			instance = new HttpRequestHelper();
		}

		return instance;
	}

	/**
	 * Builds a new TLS context on each call with no key managers, so no client certificate is
	 * offered. It returns null if getting or initializing the context throws, and openConnection
	 * then leaves the connection's default socket factory and verifier in place.
	 */
	private SSLContext createSslContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom());
		} catch (Exception e) {

			e.printStackTrace();
		}
		return sslContext;
	}

	/**
	 * Returns null for a null or empty uri without opening anything. Otherwise the connection is
	 * configured but not yet connected, so the caller still picks the method and output and starts
	 * the request.
	 */
	public HttpURLConnection openConnection(Context context, String uri) throws IOException {
		HttpURLConnection result = null;
		if (TextUtils.isEmpty(uri)) {

		} else {

			URL url = new URL(uri);

			// The protocol is lowercased before comparing, so the scheme matches whatever its
			// letter case.
			if (url.getProtocol().toLowerCase().equals("https")) {
				result = (HttpsURLConnection) url.openConnection();

				SSLContext sc = createSslContext();
				if (sc != null) {
					SSLSocketFactory sf = sc.getSocketFactory();

					((HttpsURLConnection) result).setSSLSocketFactory(sf);

					((HttpsURLConnection) result).setHostnameVerifier(hostnameVerifier);
				}
			} else {
				result = (HttpURLConnection) url.openConnection();
			}

			// Both timeouts are 30 * 1000 = 30,000 ms, which is 30 seconds for connecting and 30
			// seconds for each read.
			result.setConnectTimeout(30 * 1000);

			result.setReadTimeout(30 * 1000);

			result.setDoInput(true);

		}

		return result;
	}

	/**
	 * 发送一个HTTP请求。
	 * 
	 * @param request
	 */
	public void send(Context context, Request request) {

		// A null request or an empty url never reaches the queue. The listener, when present, gets
		// error code 4 with a null message; a null request is only logged.
		if (request != null && !TextUtils.isEmpty(request.url)) {
			this.dispatchRequest(context, request);
		} else {
			LogPrinter.e("Appcoach", "request url is empty");
			if (request != null && request.listener != null) {
				request.listener.onFailure(request, 4, null);
			}
		}

	}

	private void dispatchRequest(Context context, Request request) {

		String xurl = request.url;

		// A request flagged cancel before dispatch is dropped with no callback at all.
		if (!request.cancel && !TextUtils.isEmpty(xurl)) {

			// GET请求把参数拼接到url上
			if (request.method == Method.GET && request.data != null) {
				xurl = request.url + "?" + this.buildQuery(request.data);
			}

			if (!request.cancel) {

				// The name only feeds the log line; a method not listed leaves it empty, while the
				// numeric request.method still goes to Volley.
				String method = "";
				switch (request.method) {
				case Method.GET:
					method = "GET";
					break;
				case Method.POST:
					method = "POST";
					break;
				case Method.PUT:
					method = "PUT";
					break;

				default:
					break;
				}

				LogPrinter.i("nettest", "method = " + method + "\nvolley request url = " + xurl);
				VolleyRequest req = new VolleyRequest(request.method, xurl, request, new RequestResultForwarder(request), null);
				// Uses Volley's default timeout and retry count, not the 30-second values that
				// openConnection sets.
				req.setRetryPolicy(new DefaultRetryPolicy());
				this.getRequestQueue(context).add(req);
			}
		}
	}

	/**
	 * Creates the queue once, from the application context rather than the one passed in. Every
	 * call also starts the queue and enqueues a ClearCacheRequest with no callback for a
	 * DiskBasedCache in the cache directory's volley folder, so each dispatched request is
	 * preceded by a cache-clear request.
	 */
	private RequestQueue getRequestQueue(Context context) {

		if (requestQueue == null) {
			this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}

		File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");

		DiskBasedCache cache = new DiskBasedCache(cacheDir);
		this.requestQueue.start();

		ClearCacheRequest cacheReq = new ClearCacheRequest(cache, null);

		this.requestQueue.add(cacheReq);

		return this.requestQueue;
	}

	/**
	 * Joins the entries with & and cuts the final one; an empty list gives an empty string.
	 * Entries are appended exactly as given, with no URL encoding.
	 */
	private String buildQuery(ArrayList<String> data) {

		StringBuffer buffer = new StringBuffer();

		for (String param : data) {
			buffer.append(param).append("&");
		}

		String query = buffer.toString();
		if (query.endsWith("&")) {
			query = query.substring(0, query.lastIndexOf("&"));
		}
		return query;
	}

	// 使用系统默认的证书校验
	class SystemTrustManager implements X509TrustManager {

		/**
		 * Initializing the factory with a null KeyStore selects the platform's default trust
		 * store, and the first X509TrustManager it offers is used. A lookup error, or finding no
		 * such manager, comes out as a CertificateException, which fails the check.
		 */
		private X509TrustManager getSystemTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("no default X509TrustManager");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			getSystemTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The default manager is fetched again on every check, so nothing is kept between
			// handshakes.
			getSystemTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns an empty issuer list instead of the default manager's, so no accepted CA
			// names are offered.
			return new X509Certificate[0];
		}

	}
}
