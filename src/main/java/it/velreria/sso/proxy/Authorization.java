/*
 * Carries the result of a proxy login back to the caller. Its setters are package-private, so only
 * code in this package fills it in and callers only read it. A new instance means not signed in:
 * logged is false and the status is NOT_LOGGED.
 */
package it.velreria.sso.proxy;

import it.velreria.sso.common.SsoErrorOutcome;

/**
 * Result of ProxySsoStub.login: the access token and scope granted, the organization used and the
 * outcome of the request.
 */
public class Authorization {

	/**
	 * Starts non-null, so getToken() can be dereferenced even when no token was ever set.
	 */
	private AccessToken token = AccessToken.NULL();
	private String[] scope;
	private String organization;
	private boolean logged = false;
	private SsoErrorOutcome lastSsoStatus = SsoErrorOutcome.NOT_LOGGED;
	private String lastSsoStatusMessage;

	public AccessToken getToken() {
		return token;
	}

	void setAccessToken(AccessToken token) {
		this.token = token;
	}

	public String[] getScope() {
		return scope;
	}

	void setScope(String[] scope) {
		this.scope = scope;
	}

	public String getOrganization() {
		return organization;
	}

	void setOrganization(String organization) {
		this.organization = organization;
	}

	public boolean isLogged() {
		return logged;
	}

	void setLogged(boolean logged) {
		this.logged = logged;
	}

	public SsoErrorOutcome getLastSsoStatus() {
		return lastSsoStatus;
	}

	public String getLastSsoStatusMessage() {
		return lastSsoStatusMessage;
	}

	void setLastSsoStatus(SsoErrorOutcome status) {
		setLastSsoStatus(status, null);
	}

	/**
	 * Sets status and message together, so the one-argument form clears any earlier message to
	 * null.
	 */
	void setLastSsoStatus(SsoErrorOutcome status, String message) {
		this.lastSsoStatus = status;
		this.lastSsoStatusMessage = message;
	}
}
