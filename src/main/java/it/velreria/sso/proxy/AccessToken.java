/*
 * Access token with value and expiry; creating a filled token or clearing one is open only to this
 * package.
 */
package it.velreria.sso.proxy;

import it.velreria.sso.common.Token;

/**
 * Access token with info
 *
 */
public class AccessToken extends Token {
	
	/**
	 * Returns a new empty token each time: null value, zero expiry, so isValid() is false.
	 */
	public static AccessToken NULL() {
		return new AccessToken();
	}

	AccessToken(String value, Long expireIn) {
		super(value, expireIn);
	}

	public AccessToken() {
		super();
	}
	
	void invalidate() {
		super.invalidateMe();
	}
	
	protected void setName(String name) {
		this.name = name;
	}
}
