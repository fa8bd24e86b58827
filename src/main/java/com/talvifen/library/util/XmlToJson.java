/*
 * Converts an XML string to a JSONObject with a pull parser, using a recursive readElement that
 * handles one element per call.
 */
package com.talvifen.library.util;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * XML转JSON：元素名为键，属性为同级键，同名元素合为数组，
 * 只有文字的元素为字符串，兼有属性或子元素时文字放在"content"中
 */
public class XmlToJson {
	private final String mXml;

	private XmlToJson(Builder builder) {
		mXml = builder.mXml;
	}

	/**
	 * @return 转换结果，不是合法XML时为null
	 */
	public JSONObject toJson() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(mXml));
			int event = parser.getEventType();
			// Skips the prolog up to the first start tag; a document with none gives null.
			while (event != XmlPullParser.START_TAG) {
				if (event == XmlPullParser.END_DOCUMENT) {
					return null;
				}
				event = parser.next();
			}
			JSONObject root = new JSONObject();
			// The root element name becomes the single top-level key.
			root.put(parser.getName(), readElement(parser));
			return root;
		} catch (Exception e) {
			return null;
		}
	}

	private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
		JSONObject object = new JSONObject();
		// Attribute values are stored as strings under their attribute names.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		int event;
		// Stops at this element's own end tag, because each nested element's end tag is consumed
		// by its recursive call.
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				Object value = readElement(parser);
				// Repeated names become an array, e.g. <a><b>1</b><b>2</b></a> gives
				// {"b":["1","2"]}; a child named like an attribute also merges with that
				// attribute's value.
				Object old = object.opt(name);
				if (old == null) {
					object.put(name, value);
				} else if (old instanceof JSONArray) {
					((JSONArray) old).put(value);
				} else {
					object.put(name, new JSONArray().put(old).put(value));
				}
			} else if (event == XmlPullParser.TEXT) {
				// Text from all parts of the element is joined, including text between child
				// elements.
				text.append(parser.getText());
			}
		}
		String content = text.toString().trim();
		if (object.length() == 0) {
			// An element with no attributes or children becomes a string, e.g. <b> 1 </b> gives
			// "1" and an empty element gives "".
			return content;
		}
		if (content.length() > 0) {
			object.put("content", content);
		}
		return object;
	}

	/**
	 * Holds the XML string for the converter it builds.
	 */
	public static class Builder {
		private final String mXml;

		public Builder(String xml) {
			mXml = xml;
		}

		public XmlToJson build() {
			return new XmlToJson(this);
		}
	}
}
