package it.velreria.sso.client;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.sso.LogCategory;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.common.TokenInfo;
import it.velreria.sso.common.remote.TokenInfoResponse;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Status dell'attuale autenticazione
 *
 */
public class AuthStatus  implements Serializable{
	
	

	private static Logger log = Logger.getLogger(LogCategory.SSO_LOG_CATEGORY);
	
	// definizione degli stati di avanzamento delle chiamate al server
	final static int NO_STEP 			= 0;
	/**
	 * These int codes mirror the Step enum values. The step field itself is typed as Step.
	 */
	final static int GET_AUTH_CODE 		= 11;
	final static int ACQUIRE_TOKEN 		= 12;
	final static int GET_TOKEN_INFO 	= 13;
	final static int INVALIDATE_TOKEN 	= 14;
	final static int FINISH 			= 10;
		
	// jump the operation if is logged
	final static int JUMP_OPERATION 					= 98;
	final static int REDIRECT 					= 99;

	// stato della richiesta
	private Step step 					= Step.NO_STEP;
	
	//stato dell'autorizzazione
	private String state;

	/**
	 * Durante la log-in è questo il valore fornito dal server da usare per ottenere il token.
	 */
	private String code;
	
	// current session access token
	private AccessToken token			= AccessToken.NULL();
	
	private TokenInfo tokenInfo;
	
	// scope value
	private String scopeString;

	// organizzazione di riferimento per l'utente
	private String organization;

	private EnterpriseCalendar expires;
	
	// indica se l'utente correntemente è loggato
	private boolean logged 						= false;

	
	// ultimo errore
	private SsoErrorOutcome lastSsoStatus 		= SsoErrorOutcome.NOT_LOGGED;	
	
	private String lastSsoStatusMessage;
	

	/**
	 * Starts with no step, an empty token, not logged and status NOT_LOGGED.
	 */
	AuthStatus(){
		
	}
	
	public Step getStep() {
		return step;
	}

	
	void setStep(Step step) {
		this.step = step;
	}



	String getCode() {
		return code;
	}



	void setCode(String code) {
		this.code = code;
	}

	/**
	 * Order matters: logged wins over a valid token, and a valid token wins over an auth code. A
	 * code left set is ignored while the token is valid. With neither, it falls back to asking for
	 * a new auth code.
	 */
	Step autoNextStep(){
		if (logged){
			step = Step.JUMP_OPERATION;
			return step;
		}

		// access_token valid, get token info
		if (token.isValid()) {			
			step = Step.GET_TOKEN_INFO;
			return step;
		}		

		// auth code available, acquire the token
		if ( code != null) {			
			step = Step.ACQUIRE_TOKEN;			
			return step;
		} 
		
		// server api call
		step = Step.GET_AUTH_CODE;		
		return step;
	}

	
	public AccessToken getToken() {
		return token;
	}

	void setToken(AccessToken token) {
		this.token = token;
	}

	void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isLogged() {
		return logged;
	}

	/**
	 * The step is stored before any check, so a rejected step stays recorded. Each rule that fails
	 * sets lastSsoStatus and throws SsoException.
	 */
	public void validateNextStep(AbstractHttpSsoController controller, Step next_step) throws SsoException {		
		
		if(log.isDebugEnabled()) log.debug("SSO - Validate next step: " + next_step + " (" + next_step.getValue() + ")");
		
		step = next_step;
		if (next_step == Step.NO_STEP){
			lastSsoStatus = SsoErrorOutcome.NOSTATE_STEP_NOT_VALID;
			throw new SsoException(lastSsoStatus, next_step + " -> "+ next_step);
		}
		
		
		/**
		 * richiesta del token di avvio dell'autenticazione, questa parte deve essere implementata nell'applicazione da proteggere
		 * il codice che segue è a titolo di esempio ed è da ritenere un'indicazione
		 * Si fa presente che questo step richiederà da parte dell'applicazione/utente una qualche forma di input, se ciò nonostante
		 * si arriva a questo punto senza che sia stato fatto si restituisce un errore
		 */
		if ( next_step == Step.GET_AUTH_CODE ) {
			
			// A new auth code is refused while a non-blank one is still held. A blank code passes
			// and is cleared to null below.
			if (XString.isNotBlankNullTrim(code)){
				lastSsoStatus = SsoErrorOutcome.AUTHCODE_PRESENT;
				throw new SsoException(lastSsoStatus, "Step " + next_step);
			}
			
			
			// forzo null all'auth_code
			code = null;
			
			// invalido access_token attuale
			controller.invalidateToken();
		}

		if ( next_step == Step.ACQUIRE_TOKEN){			
			// The token exchange needs a non-blank code. The current token is dropped through the
			// controller before a new one is requested.
			if (XString.isBlankNullTrim(code)) {				
				lastSsoStatus = SsoErrorOutcome.AUTHCODE_REQUIRED;
				throw new SsoException(lastSsoStatus, "Step " + next_step);
			}
			// invalido access_token attuale
			controller.invalidateToken();
			
		}


		// verifico la consistenza del token di accesso all'api
		if ( next_step == Step.GET_TOKEN_INFO ){			
			// Token info can only be asked for a token that is still valid.
			if (!token.isValid()) {
				lastSsoStatus = SsoErrorOutcome.ACCESS_TOKEN_REQUIRED;
				throw new SsoException(lastSsoStatus, "Step " + next_step);
			}
			
		}

		// nessuna verifica per l'invalidazione del token all'api
		if ( next_step == Step.INVALIDATE_TOKEN){
		}
		
	}


	String getScopeString() {
		return scopeString;
	}

	void setScopeString(String scopeString) {
		this.scopeString = scopeString;
	}

	/**
	 * ritorna il valore scope necessario per il login
	 * @return
	 */
	public String[] getScope() {
		// Comma-separated, and spaces are kept: "a, b" gives "a" and " b". Trailing empty entries
		// are dropped by split. A null scopeString throws NullPointerException.
		return scopeString.split(",");
	}
	

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getOrganization() {
		return organization;
	}

	void setOrganization(String organization) {
		this.organization = organization;
	}

	/**
	 * ritorna il valore dello stato corrente
	 * @return
	 */
	public String getStatusCode() {
		return lastSsoStatus.getReturnCode();
	}

	/**
	 * ritorna il messaggio relativo allo stato corrente
	 * @return
	 */
	public String getStatusMessage() {
		// Detail is appended after a colon, e.g. "message: detail". It is left out when null.
		return lastSsoStatus.getMessage() + (lastSsoStatusMessage != null ? (": " + lastSsoStatusMessage) : "" );
	}

	SsoErrorOutcome getLastSsoStatus() {
		return lastSsoStatus;
	}

	void setLastSsoStatus(SsoErrorOutcome status) {
		setLastSsoStatus(status, null);
	}

	void setLastSsoStatus(SsoErrorOutcome status, String message) {
		this.lastSsoStatus = status;
		this.lastSsoStatusMessage = message;
	}

	/**
	 * invalida il token di accesso
	 */
	public void invalidateToken(){
		
		if(log.isDebugEnabled()) log.debug("SSO - Invalidate token!");

		// Invalidates the token object in place, so every holder of this AccessToken sees it as
		// invalid. Clearing logged stops autoNextStep from jumping.
		token.invalidate();
		
		logged = false;
		
	}
	
	/**
	 * restituisce la data di scandeza del token di accesso
	 * @return
	 */
	public EnterpriseCalendar getExpires() {
		return expires;
	}
	
	void setExpires(EnterpriseCalendar expires) {
		this.expires = expires;
	}


	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	void setTokenInfo(TokenInfoResponse tokenInfo) {
		this.tokenInfo = tokenInfo;
	}


	
	
}
