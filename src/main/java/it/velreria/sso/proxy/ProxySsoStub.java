package it.velreria.sso.proxy;

import it.velreria.sso.common.SsoException;

/**
 * Server-side calls to the SSO server: login with username and password, token info, user info,
 * logout and change password.
 */
public class ProxySsoStub extends AbstractProxySsoStub {

	public ProxySsoStub(ProxedClientSetting config) throws SsoException {
		super(config);
	}

	/**
	 * Login in the default organization, with the default authenticator and the configured
	 * additional JSON.
	 */
	public Authorization login(String username, String password) throws SsoException {
		return login(null, username, password, (String) null, null);
	}
}
