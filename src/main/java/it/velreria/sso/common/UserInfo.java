package it.velreria.sso.common;

import java.util.List;

/**
 * Profile of an access token's owner; acquireUserInfo returns a UserInfoResponse as this type.
 * Birthdate is a plain string.
 */
public interface UserInfo {
	
	/**
	 * @return the user's name in login
	 */
	public String getUsername();
	
	/**
	 * @return the user's name
	 */
	public String getGivenName();
	
	/**
	 * @return the user's last name
	 */
	public String getFamilyName();
	
	/**
	 * @return the user's email
	 */
	public String getEmail();
	
	/**
	 * @return the url of user's picture 
	 */
	public String getPictureUrl();
	
	/**
	 * @return a list of roles associated to user 
	 */
	public List<String> getRoles();
	
	/**
	 * @return user's birthdate
	 */
	public String getBirthdate();
	
	/**
	 * @return user's gender
	 */
	public String getGender();

}
