/*
 * Runs one payment request on a background thread and turns the decrypted XML reply into a
 * `JSONObject` for `PaymentCallback`. `fetchResponse` calls `PaymentRequest`, parses the plaintext
 * with `XmlResponseParser`, and adds the raw encrypted reply under "raw". It turns every failure
 * into a JSON object flagged with "HTTP_error". The result is cached so that restarting the loader
 * delivers it again without a new request.
 */
package com.garrovo.my2c2psdk.payment;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.garrovo.my2c2psdk.common.PaymentException;
import com.garrovo.my2c2psdk.common.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class PaymentLoader extends AsyncTaskLoader<JSONObject> {
	/**
	 * Written on the loader's worker thread and read in `onStartLoading` on the main thread, hence
	 * `volatile`.
	 */
	private volatile JSONObject result;
	private volatile boolean resultReady;
	private final String url;
	private final Map<String, Object> params;

	private Context context;

	public PaymentLoader(Context context, String url, Map<String, Object> params) {

		super(context);

		if (url == null || params == null || context == null)
			throw new IllegalArgumentException();

		this.url = url;
		this.params = params;
		this.context = context;
	}

	@Override
	public final Context getContext() {
		return context;
	}

	/**
	 * retorna la respuesta del servidor, convertida de XML a JSON; el objeto es
	 * utilizado para manejar las callback.
	 */
	private JSONObject fetchResponse() {
		resultReady = false;
		try {

			// The params map must hold a "body" entry; if it is missing, the resulting
			// `NullPointerException` becomes an error result with code 999.
			PaymentRequest paymentRequest = new PaymentRequest(context, url, params.get("body").toString());

			ArrayList<String> rawResult = paymentRequest.requestPayment();

			// Any shape other than [raw, decrypted] leaves `result` untouched, so the first load
			// then returns null and the callback's `onError` gets null.
			if (rawResult != null && rawResult.size() == 2) {

				String xml = rawResult.get(1);

				SAXParserFactory factory = SAXParserFactory.newInstance();
				XMLReader xmlReader = factory.newSAXParser().getXMLReader();

				// evita resolver entidades externas
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Every external entity resolves to empty input, so the parser opens no
						// outside resources while reading the reply.
						return new InputSource(new StringReader(""));
					}
				});

				// The names handed to the parser, together with the root element
				// "PaymentResponse", define the set of reply fields.
				HashSet<String> tagNames = new HashSet<String>(Arrays.asList("version", "timeStamp", "merchantID", "respCode",
						"pan", "amt", "uniqueTransactionCode", "tranRef", "approvalCode", "refNumber", "eci",
						"dateTime", "status", "failReason", "userDefined1", "userDefined2", "userDefined3",
						"userDefined4", "userDefined5", "storeCardUniqueID", "recurringUniqueID", "hashValue"));

				XmlResponseParser responseParser = new XmlResponseParser(tagNames, "PaymentResponse");

				xmlReader.setContentHandler(responseParser);
				xmlReader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));

				result = responseParser.getResult();
				result.put("raw", rawResult.get(0));
			}

		} catch (PaymentException e) {
			// "HTTP_error" is the marker that routes the result to `onError`. The `resCode` is the
			// code from the `PaymentException`, such as "500" or "501" from `PaymentRequest`, or
			// "999" for any other exception. A null message makes `put` remove `resDesc`, so that
			// key may be absent.
			result = new JSONObject();
			try {
				result.put("HTTP_error", "1");
				result.put("resDesc", e.getMessage());
				result.put("resCode", e.getErrorCode());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		} catch (Exception e) {
			result = new JSONObject();
			try {
				result.put("HTTP_error", "1");
				result.put("resDesc", e.getMessage());
				result.put("resCode", "999");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		resultReady = true;
		return result;
	}

	@Override
	public final JSONObject loadInBackground() {
		return fetchResponse();
	}

	@Override
	protected final void onStartLoading() {
		// The cached result is delivered even when it is null, so a finished load is never
		// repeated; otherwise `forceLoad` runs `loadInBackground` off the main thread.
		if (resultReady) {
			deliverResult(result);
		} else {
			forceLoad();
		}
	}
}
