package com.garrovo.my2c2psdk.common;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that copies the text of the wanted tags, found inside the root tag or an Error
 * element, into a flat JSON object keyed by tag name.
 */
public final class XmlResponseParser extends DefaultHandler {

	private JSONObject result;
	private boolean inResponse = false;
	private boolean readingText = false;
	private String currentText;

	private HashSet<String> tagNames;
	private String rootTag;

	/**
	 * 
	 * @param tagNames
	 *            the tags you want to read from the XML
	 * @param rootTagName
	 *            the root tag that your data occurs
	 */
	public XmlResponseParser(HashSet<String> tagNames, String rootTagName) {
		this.tagNames = tagNames;
		this.rootTag = rootTagName;
		this.result = new JSONObject();
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		// Text is captured only between a wanted start tag and its end tag. The parser may deliver
		// it in several chunks, which are joined.
		if (this.readingText) {
			this.currentText = (this.currentText == null ? "" : this.currentText) + new String(ch, start, length);
		}
	}

	@Override
	public final void endDocument() {
		this.inResponse = false;
	}

	@Override
	public final void endElement(String uri, String element, String qName) {
		// Closing the root or Error stops collection, so wanted tags after it are ignored.
		if ((element.equals(rootTag)) || (element.equals("Error"))) {
			this.inResponse = false;
		} else if ((tagNames.contains(element)) && (this.inResponse)) {
			try {
				// An empty wanted tag is stored as "". A repeated tag overwrites the earlier
				// value.
				if (this.currentText == null) {
					this.currentText = "";
				}
				this.result.put(element, this.currentText);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reset so the next wanted tag does not inherit this text.
			this.currentText = null;
		}

		this.readingText = false;
	}

	public final JSONObject getResult() {
		return this.result;
	}

	@Override
	public final void startDocument() {
	}

	@Override
	public final void startElement(String uri, String element, String qName,
			Attributes attributes) {
		if ((element.equals(rootTag)) || (element.equals("Error"))) {
			this.inResponse = true;
		} else if ((tagNames.contains(element)) && (this.inResponse)) {
			this.readingText = true;
		}
	}
}
