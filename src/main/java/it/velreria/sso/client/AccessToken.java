/*
 * NULL() returns a fresh no-argument token; value-based construction and invalidate() are
 * package-private, so only this package creates or invalidates tokens.
 */
package it.velreria.sso.client;

import it.velreria.sso.common.Token;

public class AccessToken extends Token {

	
	public static AccessToken NULL(){
		return new AccessToken();
	}
	
	AccessToken(String value, Long expireIn) {
		super(value, expireIn);
	}
	
	public AccessToken() {
		super();
	}

	void invalidate(){
		
		super.invalidateMe();
		
	}
	
	protected void setName(String name){
		this.name = name;
	}
	
	
}
