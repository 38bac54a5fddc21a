/*
 * Holds the error code and readable description from an SSO server error body, both filled by
 * parse. Either one is null when its key is absent.
 */
package it.velreria.sso.common.remote;

import java.io.DataInputStream;
import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Error body: {"error": "...", "error_description": "..."}.
 */
public class ErrorResponse extends SsoResponse {

	private String error;
	private String errorDescription;

	@Override
	public void parse(DataInputStream input) throws ParseException, IOException {
		JSONObject json = parseJson(input);
		error = (String) json.get("error");
		// A value that is not a string throws ClassCastException here.
		errorDescription = (String) json.get("error_description");
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
