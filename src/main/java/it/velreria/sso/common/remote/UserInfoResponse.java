/*
 * Parses a user-info answer into the UserInfo profile of the token's owner. Every getter returns
 * null until parse runs. Each field reads one JSON key: snake_case keys map to camelCase fields,
 * and "picture" maps to pictureUrl.
 */
package it.velreria.sso.common.remote;

import it.velreria.sso.common.UserInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * User info body: the profile of the access token's owner.
 */
@SuppressWarnings("unchecked")
public class UserInfoResponse extends SsoResponse implements UserInfo {

	private String username;
	private String givenName;
	private String familyName;
	private String email;
	private String pictureUrl;
	private List<String> roles;
	/**
	 * The birthdate is kept as the string sent, such as "1980-01-31" in ProxySsoStubTest; no date
	 * parsing happens.
	 */
	private String birthdate;
	private String gender;

	@Override
	public void parse(DataInputStream input) throws ParseException, IOException {
		JSONObject json = parseJson(input);
		username = (String) json.get("username");
		givenName = (String) json.get("given_name");
		familyName = (String) json.get("family_name");
		email = (String) json.get("email");
		pictureUrl = (String) json.get("picture");
		// The cast is unchecked, so the list elements are not verified to be strings.
		roles = (List<String>) json.get("roles");
		birthdate = (String) json.get("birthdate");
		gender = (String) json.get("gender");
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getGivenName() {
		return givenName;
	}

	@Override
	public String getFamilyName() {
		return familyName;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getPictureUrl() {
		return pictureUrl;
	}

	@Override
	public List<String> getRoles() {
		return roles;
	}

	@Override
	public String getBirthdate() {
		return birthdate;
	}

	@Override
	public String getGender() {
		return gender;
	}
}
