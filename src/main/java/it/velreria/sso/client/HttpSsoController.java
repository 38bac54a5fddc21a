package it.velreria.sso.client;

import it.velreria.sso.common.SsoException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs the users of a servlet web application in through the OAuth2 authorization-code flow.
 */
public class HttpSsoController extends AbstractHttpSsoController {

	public HttpSsoController(HttpClientSetting config) throws SsoException {
		super(config);
	}

	/**
	 * Runs the step given, or the one that the status implies when it is null or NO_STEP;
	 * isRedirected tells whether the response was sent as a redirect.
	 */
	@Override
	public AuthStatus executeStep(Step step, HttpServletRequest request, HttpServletResponse response) throws SsoException {
		return super.executeStep(step, request, response);
	}
}
