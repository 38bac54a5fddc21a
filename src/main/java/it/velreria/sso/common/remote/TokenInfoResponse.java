/*
 * Parses a token-info answer into the TokenInfo view of one access token. The token is not in the
 * body but comes from the constructor, so getAccessToken returns the token the caller asked about.
 * The type is Serializable, so an AuthStatus that holds it can be serialized, as AuthStatusTest
 * checks.
 */
package it.velreria.sso.common.remote;

import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.sso.common.TokenInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Token info body: name, audience, scopes, roles, attributes and expires (ISO-8601, UTC) of the
 * access token given at construction.
 */
@SuppressWarnings("unchecked")
public class TokenInfoResponse extends SsoResponse implements TokenInfo, Serializable {

	private String accessToken;
	private String name;
	private String audience;
	private List<String> scopes;
	private List<String> roles;
	private Map<String, String> attributes;
	private EnterpriseCalendar expires;

	public TokenInfoResponse(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public void parse(DataInputStream input) throws ParseException, IOException {
		JSONObject json = parseJson(input);
		name = (String) json.get("name");
		audience = (String) json.get("audience");
		// These casts are unchecked: the element types are not verified, so a list holding
		// non-strings fails only where its elements are read.
		scopes = (List<String>) json.get("scopes");
		roles = (List<String>) json.get("roles");
		attributes = (Map<String, String>) json.get("attributes");
		try {
			expires = EnterpriseCalendar.parseISO8601zulu((String) json.get("expires"));
		} catch (java.text.ParseException e) {
			// The date error is rethrown as IOException so that parse keeps its declared throws.
			// The cause keeps the original parse detail.
			throw new IOException("expires: " + e.getMessage(), e);
		}
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public String getAudience() {
		return audience;
	}

	@Override
	public List<String> getRoles() {
		return roles;
	}

	@Override
	public List<String> getScopes() {
		return scopes;
	}

	@Override
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public EnterpriseCalendar getExpires() {
		return expires;
	}
}
