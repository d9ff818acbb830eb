/*
 * Posts an encrypted payment request over HTTP and returns the reply both as received and as
 * decrypted. The body is enveloped by `CryptoUtil.encrypt` and sent as the form field
 * "paymentRequest". The reply text is Base64-decoded and opened with
 * `CryptoUtil.decryptWithConfig`. Cookies from the exchange are kept in static fields shared by
 * all instances. Network failures map to `PaymentException` code 500, and all other failures map
 * to code 501.
 */
package com.garrovo.my2c2psdk.payment;

import android.content.Context;

import com.garrovo.my2c2psdk.common.PaymentException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.spongycastle.util.encoders.Base64;

public final class PaymentRequest {

	/**
	 * Replaced after each reply that has a body, and shared across every instance and thread.
	 */
	public static List<Cookie> cookies;

	private String url;

	private String body;

	/**
	 * Holds the last cookie in the store after a reply; an empty store leaves the previous value.
	 */
	public static Cookie lastCookie = null;

	private Context context;

	/**
	 * Leaves `url`, `body` and `context` null; `requestPayment` needs the values from the
	 * three-argument constructor.
	 */
	public PaymentRequest() {

	}

	public PaymentRequest(Context context, String url, String body) {
		this.context = context;
		this.url = url;
		this.body = body;
	}

	private static String readStream(InputStream is) {
		BufferedReader reader = null;

		try {
			// ISO-8859-1 maps each byte to one character, so no byte sequence is rejected while
			// reading.
			reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n"; a read error stops the
				// loop and returns the text read so far.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	public final ArrayList<String> requestPayment() throws PaymentException {

		try {
			HttpParams httpParameters = new BasicHttpParams();

			// Both limits are 90,000 ms, which is 90 seconds to connect and 90 seconds of silence
			// allowed on each socket read.
			int timeoutConnection = 90000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			int timeoutSocket = 90000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Zero retries, and none even after the request was sent, so a failed payment post is
			// never resent automatically.
			httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

			HttpPost httppost = new HttpPost(url);

			httppost.setHeader("User-Agent", "Android");
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			StringBuilder sb = new StringBuilder();

			sb.append("paymentRequest");
			sb.append("=");
			// The Base64 envelope can contain '+', '/' and '=', which must be URL-encoded to
			// survive form decoding on the server.
			sb.append(URLEncoder.encode(CryptoUtil.encrypt(context, body.getBytes()), "UTF-8"));
			
			HttpEntity input = new StringEntity(sb.toString(), "UTF-8");
			httppost.setEntity(input);

			BasicHttpContext localContext = new BasicHttpContext();

			HttpResponse response = httpclient.execute(httppost, localContext);
			// Stays null when there is no response, and becomes an empty list when the response
			// has no body; `PaymentLoader` treats either as "no result".
			ArrayList<String> result = null;

			if (response != null) {
				result = new ArrayList<String>();

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					String rawResult = readStream(instream);
					
					result.add(rawResult);
					// Element 0 is the raw Base64 reply and element 1 is its decrypted plaintext,
					// which is the order `PaymentLoader` reads.
					result.add(CryptoUtil.decryptWithConfig(context, Base64.decode(rawResult)));
					
					List<Cookie> storeCookies = httpclient.getCookieStore().getCookies();
					cookies = storeCookies;

					for (int i = 0; i < storeCookies.size(); i++) {
						lastCookie = storeCookies.get(i);
					}
				}

			}

			return result;

		}

		catch (UnknownHostException ioe) {
			ioe.printStackTrace();
			throw new PaymentException("Unable to connect to server. Please check your internet connection", "500");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new PaymentException("Connection Timeout", "500");
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new PaymentException("Connection Timeout", "500");
		} catch (UnsupportedEncodingException ue) {
			ue.printStackTrace();
			throw new PaymentException(ue.getMessage(), "501");
		} catch (ClientProtocolException ce) {
			ce.printStackTrace();
			throw new PaymentException(ce.getMessage(), "501");
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new PaymentException(ioe.getMessage(), "501");

		} catch (PaymentException pe) {
			pe.printStackTrace();
			throw new PaymentException(pe.getMessage(), "501");
		} catch (Exception e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage(), "501");
		}
	}

}
