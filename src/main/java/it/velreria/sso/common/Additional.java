package it.velreria.sso.common;

import java.util.LinkedHashMap;

import org.json.simple.JSONObject;

/**
 * Extra properties sent to the SSO server with the token request, as a JSON object.
 */
public class Additional extends LinkedHashMap<String, String> {

	public String toJson() {
		return JSONObject.toJSONString(this);
	}
}
