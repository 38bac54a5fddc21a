package it.velreria.sso;

import it.velreria.sso.common.SsoException;

/**
 * Client configuration used to reach the SSO server. Run validate before use: getters return the
 * configured values as they are, which may be null or blank.
 */
public interface ClientSetting {
	
	/**
	 * Effettua la validazione dei dati di configurazione del client;
	 * si consiglia di effettuare la validazione prima di procedere con l'esecuzione dell'applicazione.
	 * @throws SsoException
	 */
	public void validate() throws SsoException;
	
	public String getClientId();
	
	public String getClientSecret();
	
	public String getAccessTokenEndPoint();
	
	public String getAccessTokenInfoEndPoint();
		
	public String getAuthorizationEndpoint();
	
	public String getUserInfoEndPoint();
	
	public String getChangePasswordEndPoint();
	
	public String getLogoutEndPoint();
	
	public String getDefaultScope();
	
	public String getDefaultOrganization();
	
	public String getDefaultAuthenticator();	
		
	public String getJsonAdditional();
	
	public String getOauth2Server();
	
	public String getOauth2ServerSignature();

}
