package com.melvovio.skypriority.request.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form fields of a POST body, sent in the order they were first put. Putting a name again replaces
 * its value; a null value is sent as an empty field.
 */
public class Parameters {

	private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public void put(String name, String value) {
		values.put(name, value);
	}

	ArrayList<NameValuePair> toNameValuePairs() {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : values.entrySet())
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() != null ? entry.getValue() : ""));
		return pairs;
	}
}
