/*
 * Turns the encrypted string the OTP page passes to JsCallbackBridge into OTPActivity's result and
 * closes the activity. The string is Base64-decoded, decrypted by CryptoUtil using the app's
 * config, and the resulting XML is parsed with SAX by an XmlResponseParser built from the wanted
 * field names and "PaymentResponse"; its JSONObject becomes a My2c2pResponse. Each path ends in
 * finish(), and failures are reported as status "F" with code "501" under RESULT_OK.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.garrovo.my2c2psdk.common.PaymentException;
import com.garrovo.my2c2psdk.common.XmlResponseParser;
import com.garrovo.my2c2psdk.payment.CryptoUtil;

final class JsResultHandler implements Runnable {

	private final String result;
	private JsCallbackBridge bridge;

	JsResultHandler(JsCallbackBridge bridge, String jsResult) {
		this.bridge = bridge;
		this.result = jsResult;
	}

	@Override
	public final void run() {

		try {
			// Runs on the UI thread because JsCallbackBridge posts it there, so views can be
			// touched; this ends the loading state OTPActivity began in onCreate.
			this.bridge.activity.progressBar.setVisibility(View.INVISIBLE);
			this.bridge.activity.loading = false;

			// decrypt response
			byte[] decoded = Base64.decode(this.result);
			String decryptedString = CryptoUtil.decryptWithConfig(this.bridge.activity, decoded);

			// When decryption returns null, no result is set here and the activity simply
			// finishes.
			if (decryptedString != null) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// external entities resolve to nothing
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				HashSet<String> targetFields = new HashSet<String>(Arrays.asList("respCode", "pan", "amt", "uniqueTransactionCode", "tranRef", "approvalCode", "refNumber", "eci", "dateTime", "status", "failReason", "userDefined1", "userDefined2", "userDefined3", "userDefined4", "userDefined5", "acsURL", "PaReq", "TermUrl", "MD", "storeCardUniqueID"));
				
				XmlResponseParser responseParser = new XmlResponseParser(targetFields, "PaymentResponse"); 
				xr.setContentHandler(responseParser);
				xr.parse(new InputSource(new ByteArrayInputStream(decryptedString.getBytes())));
				SystemClock.sleep(500);
				JSONObject json = responseParser.getResult();
				Intent intent = new Intent();
				My2c2pResponse resp = new My2c2pResponse(json);
				// The original Base64 text is kept on the response next to the parsed fields.
				resp.setRaw(this.result);
				intent.putExtra(My2c2pResponse.RESPONSE, resp);
				this.bridge.activity.setResult(Activity.RESULT_OK, intent);
			}

			this.bridge.activity.finish();
		} catch (PaymentException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			My2c2pResponse response = new My2c2pResponse();
			response.setStatus("F");
			response.setFailReason(e.getMessage());
			response.setRespCode("501");
			intent.putExtra(My2c2pResponse.RESPONSE, response);
			this.bridge.activity.setResult(Activity.RESULT_OK, intent);
			this.bridge.activity.finish();
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			My2c2pResponse response = new My2c2pResponse();
			response.setStatus("F");
			response.setRespCode("501");
			response.setFailReason("parsing error");
			intent.putExtra(My2c2pResponse.RESPONSE, response);
			this.bridge.activity.setResult(Activity.RESULT_OK, intent);
			this.bridge.activity.finish();
		}
	}
}
