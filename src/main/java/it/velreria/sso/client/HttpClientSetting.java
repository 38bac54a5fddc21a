/*
 * Reads the SSO client configuration from a Properties object once, in the constructor, into
 * fields named by the SettingsCostants keys. It serves them through the ClientSetting getters plus
 * redirect, logout and error URI and cookie getters. The six endpoint values pass through
 * normalizeEndPoint, which replaces the ${oauth2.server} placeholder with the oauth2.server value
 * read just before them. validate checks the stored fields afterwards and throws SsoException on
 * the first missing or blank mandatory value. The fields hold copied strings, so later changes to
 * the Properties do not reach the getters.
 */
package it.velreria.sso.client;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.Properties;
import it.velreria.sso.ClientSetting;
import it.velreria.sso.LogCategory;
import it.velreria.sso.SettingsCostants;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HttpClientSetting implements ClientSetting, SettingsCostants{
	
	private Logger log 					= Logger.getLogger(LogCategory.SSO_LOG_CATEGORY);

	/**
	 * Same instance as passed in; getProperties hands it back, so keys not copied into fields stay
	 * reachable.
	 */
	private Properties properties;
	
	private boolean cookieEnable;
	private String cookieDomain;
	
	private String clientId;

	private String clientSecret;

	private String authorizationEndpoint;
	private String accessTokenEndPoint;
	private String accessTokenInfoEndPoint;
	private String userInfoEndPoint;
	private String changePasswordEndPoint;
	private String logoutEndPoint;

	private String redirectURI;
	private String logoutURI;
	private String errorURI;

	private String oauth2Server;
	private String oauth2ServerSignature;
	private String defaultScope;
	private String defaultOrganization;
	private String defaultAuthenticator;

	private String jsonAdditional;

	public HttpClientSetting(Properties properties) {
		
		this.properties = properties;
		
		//cookie.enable
		this.cookieEnable = properties.getBoolean(COOKIE_ENABLE, false);
		this.cookieDomain = properties.get(COOKIE_DOMAIN);
		
		clientId 					= properties.get(CLIENT_ID);
		clientSecret 				= properties.get(CLIENT_SECRET);

		defaultScope				= properties.get(DEFAULT_SCOPE);
		defaultOrganization 		= properties.get(DEFAULT_ORGANIZATION);
		defaultAuthenticator 		= properties.get(DEFAULT_AUTHENTICATOR);

		jsonAdditional 				= properties.get(JSON_ADDITIONAL);
		
		// Must stay before the endpoint lines, because normalizeEndPoint reads oauth2Server; if it
		// is null while an endpoint contains the placeholder, replaceAll gets a null replacement
		// and throws NullPointerException.
		oauth2Server 				= properties.get(OAUT2_SERVER);
		oauth2ServerSignature 		= properties.get(OAUT2_SERVER_SIGNATURE);
		
		// Example: with oauth2.server set to S, an endpoint value '${oauth2.server}/token' becomes
		// 'S/token'; a value without the placeholder is kept unchanged.
		authorizationEndpoint 		= normalizeEndPoint(properties.get(AUTHORIZATION_ENDPOINT));		
		accessTokenEndPoint 		= normalizeEndPoint(properties.get(TOKEN_ENDPOINT));
		
		accessTokenInfoEndPoint 	= normalizeEndPoint(properties.get(TOKEN_INFO_ENDPOINT));
		userInfoEndPoint 			= normalizeEndPoint(properties.get(USER_INFO_ENDPOINT));
		
		changePasswordEndPoint 		= normalizeEndPoint(properties.get(CHANGE_PASSWORD_ENDPOINT));		
		logoutEndPoint				= normalizeEndPoint(properties.get(LOGOUT_ENDPOINT));		

		// These three URIs are stored verbatim, with no placeholder substitution.
		redirectURI 				= properties.get(REDIRECT_URI);
		logoutURI 					= properties.get(LOGOUT_URI);
		errorURI 					= properties.get(ERROR_URI);
		

	}

	// sostituisce il segnaposto ${oauth2.server} con l'indirizzo del server configurato
	private String normalizeEndPoint(String value){
		// A missing key stays null, so validate later reports it as FIELD_MANDATORY rather than
		// FIELD_EMPTY.
		if (value == null) return null;
		Pattern p = Pattern.compile("(\\$\\{oauth2.server\\})");
		Matcher m = p.matcher(value);
		// replaceAll substitutes every occurrence, not only the first one found.
		if (m.find()) value = m.replaceAll(oauth2Server);
				
		return value;
		
	}

	/**
	 * Checks stop at the first failure, so the exception names only the first bad key in this
	 * order; cookie settings, oauth2.server, default organization, default authenticator and
	 * json.additional are not checked.
	 */
	@Override
	public void validate() throws SsoException {

		// chiave del client ricevuta dall'authorization server
		checkMandatory(clientId, CLIENT_ID);		// client_id
		checkMandatory(clientSecret, CLIENT_SECRET);// client_secret
		checkMandatory(defaultScope, DEFAULT_SCOPE);
		
		checkMandatory(oauth2ServerSignature, OAUT2_SERVER_SIGNATURE);		
		
		checkMandatory(authorizationEndpoint, AUTHORIZATION_ENDPOINT);
		checkMandatory(accessTokenEndPoint, TOKEN_ENDPOINT);
		checkMandatory(accessTokenInfoEndPoint, TOKEN_INFO_ENDPOINT);
		checkMandatory(logoutEndPoint, LOGOUT_ENDPOINT);		

		checkMandatory(userInfoEndPoint, USER_INFO_ENDPOINT);
		checkMandatory(changePasswordEndPoint, CHANGE_PASSWORD_ENDPOINT);

		checkMandatory(redirectURI, REDIRECT_URI);		
		checkMandatory(logoutURI, LOGOUT_URI);		
		checkMandatory(errorURI, ERROR_URI);
		

		// No null is possible here since every URI passed checkMandatory above; the comparison
		// ignores case, and a match only logs a warning.
		if(redirectURI.equalsIgnoreCase(logoutURI))
			log.warn("configuration properties 'redirect.uri' and 'logout.uri' are equals; this could be a problem");

		if(redirectURI.equalsIgnoreCase(errorURI))
			log.warn("configuration properties 'redirect.uri' and 'error.uri' are equals; this could be a problem");


	}
	
	
	// getter-----------------------------------------------------------------------------------

	@Override
	public String getClientId() {
		return clientId;
	}


	@Override
	public String getClientSecret() {
		return clientSecret;
	}

	
	@Override
	public String getAccessTokenEndPoint() {
		return accessTokenEndPoint;
	}

	@Override
	public String getAccessTokenInfoEndPoint() {
		return accessTokenInfoEndPoint;
	}

	@Override
	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	
	/**
	 * restituisce l'url a cui l'authorization server effettuerà un redirect del browser
	 * @return
	 */
	public String getDefaultRedirectURI() {
		return redirectURI;
	}

	/**
	 * restituisce l'url a cui l'authorization server effettuerà un redirect del browser al logout
	 * @return
	 */
	public String getDefaultLogoutURI() {
		return logoutURI;
	}

	/**
	 * restituisce l'url a cui l'authorization server effettuerà un redirect del browser in caso di errore
	 * @return
	 */
	public String getDefaultErrorURI() {
		return errorURI;
	}
	
	@Override
	public String getOauth2Server(){
		return oauth2Server;
		
	}

	@Override
	public String getOauth2ServerSignature(){
		return oauth2ServerSignature;
		
	}

	/**
	 * Null gives FIELD_MANDATORY; otherwise a value that XString.isBlankNullTrim reports as blank
	 * gives FIELD_EMPTY; the message quotes the key, e.g. 'client.id'.
	 */
	private void checkMandatory(String o, String parametro) throws SsoException{
		
		if (o == null) throw new SsoException(SsoErrorOutcome.FIELD_MANDATORY, "'" + parametro + "'");		
		if (XString.isBlankNullTrim(o)) throw new SsoException(SsoErrorOutcome.FIELD_EMPTY, "'" + parametro + "'");
	}
	
	@Override
	public String getDefaultScope() {
		return defaultScope;
	}

	
	@Override
	public String getJsonAdditional() {
		return jsonAdditional;
	}

	
	@Override
	public String getLogoutEndPoint() {
		return logoutEndPoint;
	}

	@Override
	public String getDefaultOrganization() {
		return defaultOrganization;
	}

	@Override
	public String getDefaultAuthenticator() {
		return defaultAuthenticator;
	}

	@Override
	public String getUserInfoEndPoint() {
		return userInfoEndPoint;
	}

	@Override
	public String getChangePasswordEndPoint() {
		return changePasswordEndPoint;
	}

	public Properties getProperties() {
		return properties;
	}

	public boolean isCookieEnable() {
		return cookieEnable;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

}
