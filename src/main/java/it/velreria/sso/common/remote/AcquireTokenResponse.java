/*
 * Reads the token endpoint's JSON answer into four fields. Each field stays null until parse runs,
 * and stays null if the body omits its key.
 */
package it.velreria.sso.common.remote;

import java.io.DataInputStream;
import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Token endpoint body: access_token, token_type, expires_in (seconds) and scope (comma-separated).
 */
public class AcquireTokenResponse extends SsoResponse {

	private String accessToken;
	private String tokenType;
	private Long expiresIn;
	private String scope;

	@Override
	public void parse(DataInputStream input) throws ParseException, IOException {
		JSONObject json = parseJson(input);
		accessToken = (String) json.get("access_token");
		tokenType = (String) json.get("token_type");
		// json-simple reads JSON integers as Long, so the cast holds for a value like 3600. A
		// decimal value would throw ClassCastException here.
		expiresIn = (Long) json.get("expires_in");
		scope = (String) json.get("scope");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public String getScope() {
		return scope;
	}
}
