/*
 * SSO response for calls whose success body is ignored: parse reads nothing from the input stream.
 */
package it.velreria.sso.common.remote;

import java.io.DataInputStream;
import java.io.IOException;

import org.json.simple.parser.ParseException;

public class DummyResponse extends SsoResponse {

	public DummyResponse() {
		super();
	}
	
	@Override
	public void parse(DataInputStream input)  throws ParseException,
			IOException {
		//nothing to do
	}

}
