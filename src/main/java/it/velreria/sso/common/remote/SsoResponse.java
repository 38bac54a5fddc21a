package it.velreria.sso.common.remote;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Answer of the SSO server: HTTP status and the body, read by parse.
 */
public abstract class SsoResponse {

	private int responseCode;
	private String responseMessage;

	public abstract void parse(DataInputStream input) throws ParseException, IOException;

	/**
	 * Reads the body as a JSON object, in UTF-8.
	 */
	protected JSONObject parseJson(DataInputStream input) throws ParseException, IOException {
		return (JSONObject) new JSONParser().parse(new InputStreamReader(input, "UTF-8"));
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
