package it.velreria.sso;

/**
 * Property keys for the client configuration file. Values are looked up by these exact strings.
 */
public interface SettingsCostants {
	
	/**
	 * Read as a boolean that defaults to false when the key is absent.
	 */
	public static final String COOKIE_ENABLE					= "cookie.enable";
	public static final String COOKIE_DOMAIN					= "cookie.domain";
	
	//GENERAL-------------------------------------------------------------
	public static final String CLIENT_ID 						= "client.id"; 							// la chiave assegnata dall'authentication server
	public static final String CLIENT_SECRET 					= "client.secret"; 						// la password assegnata dall'authentication server


	// APPLICATION-----------------------------------------------------------------------------
	public static final String REDIRECT_URI 					= "redirect.uri";						// web address nella tua applicazione dove devono arrivare tutti redirect (questa pagina deve parsare i dati fornitici per poi fare il login vero e proprio)
	public static final String LOGOUT_URI 						= "logout.uri";							// web address nella tua applicazione dove deve arrivare il redirect successivo al logout
	public static final String ERROR_URI 						= "error.uri";							// web address nella tua applicazione dove deve arrivare il redirect nel caso di un errore non gestito


	//OAUTH2 ENDPOINT-----------------------------------------------------------------------------
	public static final String AUTHORIZATION_ENDPOINT 			= "authorization.endpoint";
	public static final String TOKEN_ENDPOINT 					= "token.endpoint";
	public static final String TOKEN_INFO_ENDPOINT 				= "token.info.endpoint";

	public static final String USER_INFO_ENDPOINT 				= "user.info.endpoint";
	public static final String CHANGE_PASSWORD_ENDPOINT 		= "change.password.endpoint";


	public static final String LOGOUT_ENDPOINT 					= "logout.endpoint";
	/**
	 * Its value replaces the ${oauth2.server} placeholder inside every endpoint value. If an
	 * endpoint uses the placeholder, this key must be present.
	 */
	public static final String OAUT2_SERVER 					= "oauth2.server";

	// DEFAULT--------------------------------------------
	// used as default of request parameter definition to the oauth2
	public static final String OAUT2_SERVER_SIGNATURE 			= "oauth2.server.signature";

	/**
	 * Mandatory in validate, together with client id, secret, server signature, all endpoints and
	 * the three application URIs.
	 */
	public static final String DEFAULT_SCOPE 					= "default.scope";
	public static final String DEFAULT_ORGANIZATION 			= "default.organization";
	public static final String DEFAULT_AUTHENTICATOR 			= "default.authenticator";
		
	/**
	 * Optional: validate never checks it, and neither default.organization nor
	 * default.authenticator.
	 */
	public static final String JSON_ADDITIONAL 					= "json.additional";

}
