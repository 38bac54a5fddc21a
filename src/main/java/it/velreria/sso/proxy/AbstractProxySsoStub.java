/*
 * Client-side calls to an OAuth2-style SSO server: password login, logout, token introspection,
 * user info and password change. Each remote operation checks its arguments, opens one new
 * HttpSsoConnection to an endpoint from the ProxedClientSetting, sets the method and Authorization
 * header, and calls it with the response object expected on success. On a false result it reads
 * the connection's response as an ErrorResponse. The only state shared across calls is the
 * settings object, validated once in the constructor, plus the logger. Failures become
 * SsoException; a rejected login is instead reported through the returned Authorization's status.
 */
package it.velreria.sso.proxy;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.sso.LogCategory;
import it.velreria.sso.client.HttpSsoConnection;
import it.velreria.sso.common.Additional;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.common.TokenInfo;
import it.velreria.sso.common.UserInfo;
import it.velreria.sso.common.remote.AcquireTokenResponse;
import it.velreria.sso.common.remote.DummyResponse;
import it.velreria.sso.common.remote.ErrorResponse;
import it.velreria.sso.common.remote.TokenInfoResponse;
import it.velreria.sso.common.remote.UserInfoResponse;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractProxySsoStub {
	
	/**
	 * Logger on the SSO category; passwords and access tokens are written as "******" in every
	 * message built in this class.
	 */
	protected Logger log  = Logger.getLogger(LogCategory.SSO_LOG_CATEGORY);
	/**
	 * Settings that supply every endpoint, the client credentials and the defaults; set once by
	 * the constructor and read by each call.
	 */
	protected ProxedClientSetting config;
	
	/**
	 * Validates the settings up front, so a bad configuration fails at construction rather than on
	 * the first remote call; a null config throws NullPointerException here, not SsoException.
	 */
	public AbstractProxySsoStub(ProxedClientSetting config) throws SsoException {
		this.config = config;
		this.config.validate();
	}
	
	public ProxedClientSetting getConfig() {
		return this.config;
	}
	
	/**
	 * Serialises the Additional object to JSON and delegates; a null Additional becomes a null
	 * JSON string, which makes the main overload fall back to the configured additional JSON.
	 */
	public Authorization login(String organization, String username, String password, Additional additional, String authenticator) throws SsoException {
		return login(organization, username, password, (additional != null ? additional.toJson() : null), authenticator);
	}
	
	/**
	 * Password grant: posts the credentials to the access-token endpoint and builds an
	 * Authorization. A blank username or password throws before any network call. A server
	 * rejection does not throw; it returns an Authorization on which setLogged(true) was never
	 * called and whose last status is WRONG_CREDENTIAL or ERROR, so callers must check that
	 * status.
	 */
	public Authorization login(String organization, String username, String password, String jsonAdditional, String authenticator) throws SsoException {

		if (XString.isBlankNullTrim(username)) {
			throw new SsoException(SsoErrorOutcome.USERNAME_REQUIRED);
		}
		
		if (XString.isBlankNullTrim(password)) {
			throw new SsoException(SsoErrorOutcome.PASSWORD_REQUIRED);
		}
		
		Authorization auth = new Authorization();

		// A null or blank organization, as XString.isNotBlankNull judges it, is replaced by the
		// configured default; that resolved value is what gets sent and logged.
		if (XString.isNotBlankNull(organization)) auth.setOrganization(organization);
		else auth.setOrganization(config.getDefaultOrganization());
		
		// Only null falls back to the default authenticator; an empty string is passed to the
		// connection as given.
		if (authenticator == null) authenticator = this.config.getDefaultAuthenticator();
		
		try {

			HttpSsoConnection connection;
			connection=new HttpSsoConnection(this.config.getAccessTokenEndPoint());
			connection.setRequestMethod(HttpSsoConnection.Method.POST);
			// Client authentication uses HTTP Basic built from the configured client id and
			// secret, unlike the bearer header the user-scoped calls send.
			connection.setAuthorization(
					new StringBuilder("Basic ")
							.append(connection.encodeBase64(this.config.getClientId(), this.config.getClientSecret()))
							.toString());
			connection.setAttribute("grant_type", "password");
			connection.setAttribute("username", username);
			connection.setAttribute("password", password);
			connection.setAttributeNVL("organization", auth.getOrganization());
			connection.setAttributeNVL("authenticator_name", authenticator);
			
			// An explicit additional JSON wins; otherwise the configured one is sent and also
			// stored in jsonAdditional, so the log lines below show the value actually used.
			if (jsonAdditional != null) {
				if (log.isDebugEnabled()) log.debug("Found additionals value on login request");
				connection.setAttributeNVL("additional", jsonAdditional);
			}
			else {
				// use configuration settings
				jsonAdditional = this.config.getJsonAdditional();
				if (log.isDebugEnabled()) log.debug("Use additional on configuraton file");
				connection.setAttributeNVL("additional", jsonAdditional);
			}
			
			// AcquireTokenResponse only parses a successful reply; when call returns false,
			// getResponse yields an ErrorResponse instead, so each branch casts to its own type.
			boolean ret = connection.call(new AcquireTokenResponse());
			
			if (ret) {
				AcquireTokenResponse response = (AcquireTokenResponse)connection.getResponse();
									
				// The message is built only when trace is enabled; username and additional JSON
				// appear as sent, while password and access token are masked.
				if (log.isTraceEnabled()) log.trace(new StringBuilder(
						"SSO - LOGIN: server response OK:\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Organization = ").append(XString.toStringBetweenApex(auth.getOrganization())).append("\n")
						.append(" Authenticator = ").append(XString.toStringBetweenApex(authenticator)).append("\n")
						.append(" Username = ").append(XString.toStringBetweenApex(username)).append("\n")
						.append(" Password = ").append(XString.toStringBetweenApex(password != null ? "******" : null)).append("\n")
						.append(" Additional = ").append(XString.toStringBetweenApex(jsonAdditional)).append("\n")
						.append(" Access token = ").append(XString.toStringBetweenApex(response.getAccessToken() != null ? "******" : null)).append("\n")
						.append(" Expire in = ").append(XString.toString(response.getExpiresIn())).append("\n")
						.append(" Scope = ").append(XString.toStringBetweenApex(response.getScope())).append("\n")
						.append(" Token type = ").append(XString.toStringBetweenApex(response.getTokenType())).append("\n")
						.append("--------------------------------------------------------------------<<").toString());
				
				// Scope is split on bare commas without trimming: "read,write" gives ["read",
				// "write"] but "read, write" gives ["read", " write"]; a null scope would throw
				// here and surface as UNHANDLED_EXCEPTION.
				auth.setScope(response.getScope().split(","));
				// AccessToken's two-argument constructor is package-private, so only code in this
				// package can create a filled token like this.
				auth.setAccessToken(new AccessToken(response.getAccessToken(), response.getExpiresIn()));
				auth.setLastSsoStatus(SsoErrorOutcome.OK_ACQUIRED_TOKEN);
				auth.setLogged(true);
			}
			else {
				// gestire gli errori
				ErrorResponse response = (ErrorResponse)connection.getResponse();
				
				// Written at error level on every rejection, wrong credentials included, with the
				// password masked.
				log.error(new StringBuilder("SSO - LOGIN: server error with code ").append(response.getResponseCode()).append(":\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Organization = ").append(XString.toStringBetweenApex(auth.getOrganization())).append("\n")
						.append(" Authenticator = ").append(XString.toStringBetweenApex(authenticator)).append("\n")
						.append(" Username = ").append(XString.toStringBetweenApex(username)).append("\n")
						.append(" Password = ").append(XString.toString(password != null ? "******" : null)).append("\n")
						.append(" Additional = ").append(XString.toStringBetweenApex(jsonAdditional)).append("\n")
						.append(" Code = ").append(response.getResponseCode()).append("\n")
						.append(" Message = ").append(XString.toStringBetweenApex(response.getResponseMessage())).append("\n")
						.append(" error = ").append(XString.toStringBetweenApex(response.getError())).append("\n")
						.append(" error_description = ").append(XString.toStringBetweenApex(response.getErrorDescription())).append("\n")
						.append("--------------------------------------------------------------------<<")
						.toString());
				
				// Only this exact description, compared case-insensitively, maps to
				// WRONG_CREDENTIAL; any other error sets the generic ERROR status together with
				// the server's error code.
				if ("Wrong credentials".equalsIgnoreCase(response.getErrorDescription()))
					auth.setLastSsoStatus(SsoErrorOutcome.WRONG_CREDENTIAL);
				else
					auth.setLastSsoStatus(SsoErrorOutcome.ERROR, response.getError());
			}
		}
		catch(ProtocolException e){
			// ProtocolException is a subclass of IOException, so it has to be caught first; both
			// end as REMOTE_CALL_ERROR with the cause attached.
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		} 
		catch (IOException e) {
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		}
		catch (Exception e) {
			// Any other failure, such as a runtime error while reading the response, becomes
			// UNHANDLED_EXCEPTION with the original as cause.
			throw new SsoException(SsoErrorOutcome.UNHANDLED_EXCEPTION, e);
		}
		
		// Reached after both server success and server rejection; the status set above tells them
		// apart.
		return auth;
	}
	
	/**
	 * Revokes the token at the logout endpoint, sending the token itself as a bearer header; a
	 * blank token throws ACCESS_TOKEN_REQUIRED without any network call.
	 */
	public void logout(String access_token) throws SsoException {

		if (XString.isBlankNullTrim(access_token)) {
			throw new SsoException(SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
		}
		
		try {
			HttpSsoConnection connection;
			connection=new HttpSsoConnection(this.config.getLogoutEndPoint());
			connection.setRequestMethod(HttpSsoConnection.Method.GET);
			connection.setAuthorization(new StringBuilder("bearer ").append(access_token).toString());
			
			boolean ret = connection.call(new DummyResponse());
			
			if (ret) {
				if (log.isTraceEnabled()) log.trace("SSO - logout: server response OK");
			}
			else {
				// gestire gli errori
				ErrorResponse response = (ErrorResponse)connection.getResponse();
				// A "token_not_found" error is only logged as a warning and the method returns
				// normally, so logging out a token the server no longer knows does not fail; any
				// other error throws LOGOUT_ERROR carrying the server's error code.
				if (!"token_not_found".equalsIgnoreCase(response.getError())) {
					log.error(new StringBuilder("SSO - Server error with code ").append(response.getResponseCode()).append(", ").append(response.getResponseMessage()).toString());
					throw new SsoException(SsoErrorOutcome.LOGOUT_ERROR, response.getError());
				}
				else {
					log.warn(new StringBuilder("SSO - Server error with code ").append(response.getResponseCode()).append(", ").append(response.getResponseMessage()).toString());
				}
			}
		}
		catch(ProtocolException e){
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		} 
		catch (IOException e) {
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		}
		catch (Exception e) {
			throw new SsoException(SsoErrorOutcome.UNHANDLED_EXCEPTION, e);
		}
	}
	
	/**
	 * Asks the token-info endpoint what the given access token grants and returns the parsed
	 * TokenInfoResponse as the TokenInfo; any server error throws GET_TOKEN_INFO_ERROR, so a
	 * normal return only happens when the call succeeded.
	 */
	public TokenInfo acquireTokenInfo(String access_token) throws SsoException {

		if (XString.isBlankNullTrim(access_token)) {
			throw new SsoException(SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
		}
		
		try {
			HttpSsoConnection connection;
			connection=new HttpSsoConnection(this.config.getAccessTokenInfoEndPoint());
			connection.setRequestMethod(HttpSsoConnection.Method.GET);
			// Here the proxy authenticates itself with Basic built from the configured server
			// signature, and the token being inspected travels as the access_token attribute
			// rather than in the header.
			connection.setAuthorization(
					new StringBuilder("Basic ").append(connection.encodeBase64(this.config.getOauth2ServerSignature())).toString());
			connection.setAttribute("access_token", access_token);
			
			// The response object is given the token it describes before the reply is parsed into
			// it.
			boolean ret = connection.call(new TokenInfoResponse(access_token));
			
			if (!ret) {
				// gestire gli errori
				ErrorResponse response = (ErrorResponse)connection.getResponse();
				
				log.error(new StringBuilder("SSO - TOKEN-INFO: server error with code ").append(response.getResponseCode()).append(":\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Access token = ").append(XString.toStringBetweenApex(access_token != null ? "******" : null)).append("\n")
						.append(" Code = ").append(response.getResponseCode()).append("\n")
						.append(" Message = ").append(XString.toStringBetweenApex(response.getResponseMessage())).append("\n")
						.append(" error = ").append(XString.toStringBetweenApex(response.getError())).append("\n")
						.append(" error_description = ").append(XString.toStringBetweenApex(response.getErrorDescription())).append("\n")
						.append("--------------------------------------------------------------------<<")
						.toString());
								
				throw new SsoException(SsoErrorOutcome.GET_TOKEN_INFO_ERROR, response.getError());
			}
			else {
				// decodificare la risposta
				TokenInfoResponse response = (TokenInfoResponse)connection.getResponse();
				
				if (log.isTraceEnabled()) log.trace(new StringBuilder(
						"SSO - TOKEN-INFO: server response OK:\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Username = ").append(XString.toStringBetweenApex(response.getName())).append("\n")
						.append(" Audience = ").append(XString.toStringBetweenApex(response.getAudience())).append("\n")
						.append(" Scopes = ").append(list2string(response.getScopes())).append("\n")
						.append(" Roles = ").append(list2string(response.getRoles())).append("\n")
						.append(" Attributes: ").append(map2string(response.getAttributes())).append("\n")
						.append(" Expires = ").append(printTimestampUTC(response.getExpires())).append("\n")
						.append("--------------------------------------------------------------------<<").toString());
				
				// The same instance the connection filled is handed to the caller.
				return response;
			}

		}
		catch(ProtocolException e){
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		} 
		catch (IOException e) {
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		}
		catch (Exception e) {
			throw new SsoException(SsoErrorOutcome.UNHANDLED_EXCEPTION, e);
		}
	}
	
	/**
	 * Formats a list for trace logs as quoted, comma-separated items: ["read", "write"] gives
	 * 'read', 'write'; null and empty lists both give an empty string.
	 */
	private String list2string(List<String> list) {
		if (list == null) {
			return "";
		}
		else {
			String s = "";
			Iterator<String> it = list.iterator();
			while (it.hasNext()) {
				String scope = it.next();
				// The separator depends on the length of the text built so far, which is non-zero
				// after the first item because each item adds its quotes.
				s = new StringBuilder(s).append(s.length() == 0 ? "" : ", ")
					.append("'").append(scope).append("'").toString();
			}
			return s;
		}
	}

	/**
	 * Formats a map for trace logs with each entry on its own tab-indented line, in keySet
	 * iteration order: {lang=it} gives "\n\tlang = 'it'"; null and empty maps give an empty
	 * string.
	 */
	private String map2string(Map<String, String> map) {
		if (map == null) {
			return "";
		}
		String s = "";
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			s = new StringBuilder(s).append("\n\t")
					.append(key).append(" = '").append(XString.toString(map.get(key))).append("'").toString();
		}
		return s;
	}

	/**
	 * Renders an expiry for trace logs in UTC, or the placeholder "OO" when it is null.
	 */
	private String printTimestampUTC(EnterpriseCalendar timestamp) {
		if (timestamp == null) {
			return "OO";
		}
		else {
			return timestamp.toStringUTC();
		}
	}


	/**
	 * Fetches the profile of the token's owner from the user-info endpoint, sending the token as a
	 * bearer header; errors throw GET_USER_INFO_ERROR, otherwise the parsed UserInfoResponse is
	 * returned as the UserInfo.
	 */
	public UserInfo acquireUserInfo(String access_token) throws SsoException {
		
		if (XString.isBlankNullTrim(access_token)) {
			throw new SsoException(SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
		}
	
		try {
			HttpSsoConnection connection;
			connection=new HttpSsoConnection(this.config.getUserInfoEndPoint());
			connection.setRequestMethod(HttpSsoConnection.Method.GET);
			connection.setAuthorization(new StringBuilder("bearer ").append(access_token).toString());
			
			boolean ret = connection.call(new UserInfoResponse());
			
			if (!ret) {
				// gestire gli errori
				ErrorResponse response = (ErrorResponse)connection.getResponse();
				log.error(new StringBuilder("SSO - USER-INFO: server error with code ").append(response.getResponseCode()).append(":\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Access token = ").append(XString.toStringBetweenApex(access_token != null ? "******" : null)).append("\n")
						.append(" Code = ").append(response.getResponseCode()).append("\n")
						.append(" Message = ").append(XString.toStringBetweenApex(response.getResponseMessage())).append("\n")
						.append(" error = ").append(XString.toStringBetweenApex(response.getError())).append("\n")
						.append(" error_description = ").append(XString.toStringBetweenApex(response.getErrorDescription())).append("\n")
						.append("--------------------------------------------------------------------<<")
						.toString());
								
				throw new SsoException(SsoErrorOutcome.GET_USER_INFO_ERROR, response.getError());
			}
			else {
				// decodificare la risposta
				UserInfoResponse response = (UserInfoResponse)connection.getResponse();
	
				if (log.isTraceEnabled()) log.trace(new StringBuilder(
						"SSO - USER-INFO: server response OK:\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Family name = ").append(XString.toStringBetweenApex(response.getFamilyName())).append("\n")
						.append(" Given name = ").append(XString.toStringBetweenApex(response.getGivenName())).append("\n")
						.append(" Username = ").append(XString.toStringBetweenApex(response.getUsername())).append("\n")
						.append(" Email = ").append(XString.toStringBetweenApex(response.getEmail())).append("\n")
						.append(" Picture url = ").append(XString.toStringBetweenApex(response.getPictureUrl())).append("\n")
						.append(" Birthdate = ").append(XString.toStringBetweenApex(response.getBirthdate())).append("\n")
						.append(" Roles = ").append(list2string(response.getRoles())).append("\n")
						.append("--------------------------------------------------------------------<<").toString());

				return response;
			}
		}
		catch(ProtocolException e){
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		} 
		catch (IOException e) {
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		}
		catch (Exception e) {
			throw new SsoException(SsoErrorOutcome.UNHANDLED_EXCEPTION, e);
		}
	}

	/**
	 * Sets a new password at the change-password endpoint, with organization, username and
	 * passwords in the URL and the token in a bearer header. Checks run in the order token,
	 * organization, username, new password, and the first failure decides the outcome;
	 * old_password is optional and not checked for blankness.
	 */
	public void changePassword(String access_token, String organization, String username, String old_password, String new_password) throws SsoException {

		if (XString.isBlankNullTrim(access_token)) {
			throw new SsoException(SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
		}
	
		if (XString.isBlankNullTrim(organization)) {
			throw new SsoException(SsoErrorOutcome.ORGANIZATION_REQUIRED);
		}
	
		if (XString.isBlankNullTrim(username)) {
			throw new SsoException(SsoErrorOutcome.USERNAME_REQUIRED);
		}
	
		if (XString.isBlankNullTrim(new_password)) {
			throw new SsoException(SsoErrorOutcome.NEW_PASSWORD_REQUIRED);
		}
		
		try {
			// Example: endpoint E, organization "org 1", username "u1", old "a", new "b&c" gives
			// E/organizationname/org+1/username/u1/password?oldPassword=a&newPassword=b%26c; a
			// null old_password drops the oldPassword pair, and a null endpoint becomes the text
			// "null".
			String url = new StringBuilder(String.valueOf(this.config.getChangePasswordEndPoint()))
					.append("/organizationname/").append(URLEncoder.encode(organization, "UTF-8"))
					.append("/username/").append(URLEncoder.encode(username, "UTF-8"))
					.append("/password?")
					.append(old_password != null ? (new StringBuilder("oldPassword=").append(URLEncoder.encode(old_password, "UTF-8")).append("&").toString()) : "")
					.append("newPassword=").append(URLEncoder.encode(new_password, "UTF-8"))
					.toString();
	
			HttpSsoConnection connection;
			connection=new HttpSsoConnection(url);
			connection.setRequestMethod(HttpSsoConnection.Method.POST);
			connection.setAuthorization(new StringBuilder("bearer ").append(access_token).toString());
			
			// A successful reply carries nothing to read, so DummyResponse is enough; a false
			// result throws CHANGE_PASSWORD_ERROR, so reaching the trace below means the server
			// accepted the change.
			boolean ret = connection.call(new DummyResponse());
			
			if (!ret) {
				// gestire gli errori
				ErrorResponse response = (ErrorResponse)connection.getResponse();
				log.error(new StringBuilder("SSO - CHANGE-PASSWORD: server error with code ").append(response.getResponseCode()).append(":\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Organization = ").append(XString.toStringBetweenApex(organization)).append("\n")
						.append(" Access token = ").append(XString.toStringBetweenApex(access_token != null ? "******" : null)).append("\n")
						.append(" Username = ").append(XString.toStringBetweenApex(username)).append("\n")
						.append(" Old password = ").append(XString.toStringBetweenApex(old_password != null ? "******" : null)).append("\n")
						.append(" New password = ").append(XString.toStringBetweenApex(new_password != null ? "******" : null)).append("\n")
						.append(" Code = ").append(response.getResponseCode()).append("\n")
						.append(" Message = ").append(XString.toStringBetweenApex(response.getResponseMessage())).append("\n")
						.append(" error = ").append(XString.toStringBetweenApex(response.getError())).append("\n")
						.append(" error_description = ").append(XString.toStringBetweenApex(response.getErrorDescription())).append("\n")
						.append("--------------------------------------------------------------------<<")
						.toString());
								
				throw new SsoException(SsoErrorOutcome.CHANGE_PASSWORD_ERROR, response.getError());
			}
			
			if (log.isTraceEnabled()) log.trace(new StringBuilder(
					"SSO - CHANGE-PASSWORD: server response OK:\n")
					.append("-[DMSSO]------------------------------------------------------------<<\n")
					.append(" Username = ").append(XString.toStringBetweenApex(username)).append("\n")
					.append(" Old password = ").append(XString.toStringBetweenApex(old_password != null ? "******" : null)).append("\n")
					.append(" New password = ").append(XString.toStringBetweenApex(new_password != null ? "******" : null)).append("\n")
					.append("--------------------------------------------------------------------<<").toString());

		}
		catch(ProtocolException e){
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		} 
		catch (IOException e) {
			// Also catches UnsupportedEncodingException, which URLEncoder.encode declares, so an
			// encoding failure is reported as REMOTE_CALL_ERROR.
			throw new SsoException(SsoErrorOutcome.REMOTE_CALL_ERROR, e);
		}
		catch (Exception e) {
			throw new SsoException(SsoErrorOutcome.UNHANDLED_EXCEPTION, e);
		}
	}
}
