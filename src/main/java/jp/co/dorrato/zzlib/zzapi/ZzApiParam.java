/*
 * Base for request parameters: subclasses override toMap for form bodies or toJSON for JSON
 * bodies, and both defaults return empty containers.
 */
package jp.co.dorrato.zzlib.zzapi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ZzApiParam {

	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<>();

		return map;
	}

	public JSONObject toJSON() {
		JSONObject jsonParam = new JSONObject();

		return jsonParam;
	}
}
