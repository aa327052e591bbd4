/*
 * Collects query parameters for one API call and renders them as URL-encoded "&key=value" pairs.
 */
package valreria.vkmusic.lastfm.core;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Fields {

	private HashMap<String, String> map = new HashMap<String, String>();

	public final String methodName;

	public Fields(String methodName) {
		this.methodName = methodName;
	}

	public void addField(String key, String value) {
		map.put(key, value);
	}

	/**
	 * Pairs come out in HashMap order, not insertion order; with artist "A B" the result is
	 * "&artist=A+B", and no fields yield an empty string.
	 */
	public String getParamsString() {
		String res = "";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			res += "&";
			res += entry.getKey() + "=" + URLEncoder.encode(entry.getValue());
		}
		return res;
	}
}
