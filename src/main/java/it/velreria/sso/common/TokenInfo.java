package it.velreria.sso.common;

import it.velreria.kahuna.util.calendar.EnterpriseCalendar;

import java.util.List;
import java.util.Map;

/**
 * Read-only view of what the token-info endpoint reports about an access token; acquireTokenInfo
 * returns a TokenInfoResponse as this type.
 */
public interface TokenInfo {
	
	/** 
	 * Access token
	 * 
	 * @return access token value
	 */
	public String getAccessToken();
	
	/**
	 * @return the audience of this access token
	 */
	public String getAudience();
	
	/**
	 * @return a list of roles attributed to access token
	 */
	public List<String> getRoles();
	
	/**
	 * @return a list of scopes belongs to this access token
	 */
	public List<String> getScopes();
	
	/**
	 * @return additional attributes belongs to this access token
	 */
	public Map<String, String> getAttributes();
	
	/**
	 * @return name of owner of access token
	 */
	public String getName();
	
	/**
	 *@return the expire timestamp for this token
	 */
	public EnterpriseCalendar getExpires();
		
}
