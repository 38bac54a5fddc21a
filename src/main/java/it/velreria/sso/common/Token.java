package it.velreria.sso.common;

import java.io.Serializable;

public abstract class Token implements Serializable {
	
	protected String value;
	protected Long expireIn;
	protected String name;
	
	protected Token() {
		invalidateMe();
	}
	
	/**
	 * Resets to the unusable state: a null value makes isValid() return false, and expireIn
	 * becomes 0L rather than null.
	 */
	protected void invalidateMe() {
		this.value = null;
		this.expireIn = 0L;
		this.name = null;
	}
	
	protected Token(String value, Long expireIn) { 
		this.value = value;
		this.expireIn = expireIn;
		this.name = null;
	}
	
	/** Access token
	 * @return 
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @return TRUE if token has a not null value
	 */
	public boolean isValid() {
		if (value == null) return false;
		else return true;
	}
	
	/**
	 * @return expire in
	 */
	public Long getExpireIn() {
		return expireIn;
	}
	
	/** 
	 * @return logical name of token
	 */
	public String getName() {
		return name;
	}
}
