package it.velreria.sso.client;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.sso.LogCategory;
import it.velreria.sso.common.Additional;
import it.velreria.sso.common.SsoErrorOutcome;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.common.remote.AcquireTokenResponse;
import it.velreria.sso.common.remote.ErrorResponse;
import it.velreria.sso.common.remote.TokenInfoResponse;
import it.velreria.sso.proxy.ProxedClientSetting;
import it.velreria.sso.proxy.ProxySsoStub;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Controller astratto per il flusso di autenticazione SSO (OAuth2) via HTTP.
 * <p>
 * Lo stato dell'autenticazione è conservato su tre livelli di cache:
 * attributo di request, sessione e cookie.
 * <p>
 * Lo step `JUMP_OPERATION` non esegue alcuna operazione e restituisce
 * lo stato corrente.
 */
public abstract class AbstractHttpSsoController {
	/**
	 * Redige le informazioni di base al log.
	 */
	protected Logger log = Logger.getLogger(LogCategory.SSO_LOG_CATEGORY);
	/**
	 * Setting di configurazione del SingleSignOn.
	 * Viene validato alla creazione del controller.
	 */
	protected HttpClientSetting config;
	/**
	 * URL di redirezione alla pagina di login.
	 * Per modificare questo valore consultare `changeRedirectURI`.
	 */
	protected String usedRedirectURI;
	/**
	 * URL di redirezione alla pagina di logout.
	 * Per modificare questo valore consultare `changeLogoutURI`.
	 */
	protected String usedLogoutURI;
	/**
	 * URL di redirezione alla pagina di errore.
	 * Per modificare questo valore consultare `changeErrorURI`.
	 */
	protected String usedErrorURI;
	/**
	 * Struttura delle informazioni acquisite attraverso la comunicazione OAuth2.
	 * Incorpora il token, l'eventuale organizzazione (quando ridefinita),
	 * le proprietà acquisite da parte del calling e altre.
	 */
	protected AuthStatus authStatus;
	/**
	 * Proprietà aggiuntive al definito protocollo client-server OAuth2.
	 */
	protected Additional additional;
	/**
	 * Request HTTP del ciclo di vita in cui è inserito il controller.
	 * <p>
	 * La validità inizia con la chiamata a `executeStep`.
	 */
	protected HttpServletRequest request;
	/**
	 * Response HTTP del ciclo di vita in cui è inserito il controller.
	 * <p>
	 * La validità inizia con la chiamata a `executeStep`.
	 */
	protected HttpServletResponse response;
	/**
	 * Sessione utente recuperata via request.
	 * <p>
	 * La validità inizia con la chiamata a `executeStep`.
	 */
	protected HttpSession session;
	/**
	 * Array di cookie.
	 */
	protected Cookie[] cookie;
	/**
	 * Stub del client SSO.
	 */
	protected ProxySsoStub stub;
	/**
	 * Indica che un'operazione di redirect è stata effettuata nell'esecuzione
	 * di truncamento del flusso.
	 */
	private boolean redirected;
	/**
	 * Chiave usata come nome dell'attributo di request, dell'attributo di
	 * sessione e del cookie in cui è conservato lo stato dell'autenticazione.
	 */
	private final String SSO_TEMP_CACHE="sso-temp-cache";
	/**
	 * Cache di primo livello nell'accesso alle informazioni autenticate.
	 * Usata con priorità sulle altre componenti di caching.
	 * La sua validità è limitata alla request corrente.
	 */
	private class TemporaryCache {
		/**
		 * Objects HTTP del ciclo di vita in cui è inserito il controller.
		 * <p>
		 * La validità inizia con la chiamata a la creazione dell'oggetto
		 * TemporaryCache.
		 */
		private HttpServletRequest request;
	/**
	 * Inizializza i componenti della cache.
	 */
		private TemporaryCache(HttpServletRequest request) {
			this.request=request;
		}
		/**
		 * Attributo cache post-autenticazione.
		 * <p>
		 * Usa per la trasmissione delle informazioni tra operazioni multistep.
		 */
		private void put(AuthStatus object) {
			request.setAttribute(SSO_TEMP_CACHE, object);
		}
		private AuthStatus get() {
			return (AuthStatus) request.getAttribute(SSO_TEMP_CACHE);
		}
		private void clear() {
			request.removeAttribute(SSO_TEMP_CACHE);
		}
	}
	/**
	 * Cache di secondo livello nell'accesso alle informazioni autenticate.
	 * Usata con priorità sulle informazioni acquisite con la componente `cookie`.
	 * La sua validità dura nel caso di sessione attiva.
	 */
	private class SessionCache {
		/**
		 * Objects HTTP del ciclo di vita in cui è inserito il controller.
		 * <p>
		 * La validità inizia con la chiamata a la creazione dell'oggetto
		 * SessionCache.
		 */
		private HttpServletRequest request;
		private HttpSession session;
		/**
		 * Inizializza i componenti della cache.
		 */
		private SessionCache(HttpServletRequest request) {
			this.request=request;
			session=request.getSession(false);
		}
		/**
		 * Attributo di sessione riservato alle informazioni post-autenticazione.
		 * <p>
		 * Se la sessione non esiste viene creata.
		 */
		private void put(AuthStatus object) {
			if (session==null) {
				if (log.isDebugEnabled()) {
					log.debug("SSO - Session is required, create it!");
				}
				session=request.getSession(true);
			}
			session.setAttribute(SSO_TEMP_CACHE, object);
		}
		private AuthStatus get() {
			return session!=null?(AuthStatus) session.getAttribute(SSO_TEMP_CACHE):null;
		}
		private void clear() {
			if (session!=null)
				session.removeAttribute(SSO_TEMP_CACHE);
		}
	}
	/**
	 * Cache di terzo livello nell'accesso alle informazioni autenticate.
	 * Basata su cookie, attiva solo se abilitata nella configurazione.
	 */
	private class CookieCache {
		/**
		 * Objects HTTP del ciclo di vita in cui è inserito il controller.
		 * <p>
		 * La validità inizia con la chiamata a la creazione dell'oggetto
		 * CookieCache.
		 */
		private HttpServletRequest request;
		private HttpServletResponse response;
		/**
		 * Inizializza i componenti della cache.
		 */
		public CookieCache (HttpServletRequest request, HttpServletResponse response) {
			this.request=request;
			this.response=response;
		}
		/**
		 * Ricerca il cookie di cache.
		 * Il valore del cookie è composto di tre stringhe separate dal carattere "|":
		 * <ul>
		 *   <li>access_token
		 *   <li>nome associato al token
		 *   <li>data di scadenza
		 * </ul>
		 * @return token nel cookie, null se assente o non valorizzato
		 */
		private String get() {
			if (!config.isCookieEnable())
				return null;
			Cookie[] cookies=request.getCookies();
			if (cookies==null)
				return null;
			for (Cookie cookie: cookies) {
				if (cookie.getName().equals(SSO_TEMP_CACHE)) {
					if (log.isTraceEnabled()) {
						log.trace(new StringBuilder("SSO - found myCookie:\n")
								.append("-[COOKIE]-------------------------------------------------------<<\n")
								.append(" name = ").append(XString.toStringBetweenApex(cookie.getName())).append("\n")
								.append(" value = ").append(XString.toStringBetweenApex(cookie.getValue())).append("\n")
								.append(" domain = ").append(XString.toStringBetweenApex(cookie.getDomain())).append("\n")
								.append(" path = ").append(XString.toStringBetweenApex(cookie.getPath())).append("\n")
								.append(" maxage = ").append(cookie.getMaxAge()).append("\n")
								.append(" version = ").append(cookie.getVersion()).append("\n")
								.append(" comment = ").append(XString.toStringBetweenApex(cookie.getComment())).append("\n")
								.append(" secure = ").append(cookie.getSecure()).append("\n")
								.append("--------------------------------------------------------------------<<")
								.toString());
					}
					String value=cookie.getValue();
					if (!XString.isBlankNullTrim(value)) {
						String[] values=value.split("\\|");
						if (log.isTraceEnabled()) {
							String splitInfo="";
							for (String splitPart: values) {
								splitInfo=new StringBuilder().append(splitInfo).append((splitInfo.length()>0)?", ":"").append("'").append(splitPart).append("'").toString();
							}
							log.trace("COOKIE - split info: "+splitInfo);
						}
						if (XString.isBlankNullTrim(values[0])) {
							return null;
						} else {
							if ("null".equalsIgnoreCase(values[0]))
								return null;
							log.info("Read token from cookie");
							return values[0];
						}
					} else {
						return null;
					}
				}
			}
			return null;
		}
		/**
		 * Sovrascrive il cookie di cache con un valore vuoto.
		 */
		public void clear() {
			if (log.isTraceEnabled()) {
				log.trace("SSO - clear myCookie");
			}
			Cookie myCookie=new Cookie(SSO_TEMP_CACHE, "");
			myCookie.setVersion(-1);
			if (XString.isNotBlankNullTrim(config.getCookieDomain()))
				myCookie.setDomain(config.getCookieDomain());
			response.addCookie(myCookie);
		}
		/**
		 * Scrive lo stato dell'autenticazione nel cookie.
		 * I valori sono separati dal carattere "|":
		 * <ol>
		 *   <li>Token</li>
		 *   <li>nome associato al token</li>
		 *   <li>data di scadenza</li>
		 * </ol>
		 * La durata del cookie è data dalla differenza tra la scadenza e l'ora
		 * corrente; se la scadenza è già passata vale -1.
		 * @param authStatus status dell'autenticazione
		 */
		private void put(AuthStatus authStatus) {
			if (!config.isCookieEnable())
				return;
			String value=new StringBuilder()
				.append(authStatus.getToken().getValue()).append("|")
				.append(authStatus.getToken().getName()).append("|")
				.append(authStatus.getExpires().formatISO8601zulu())
				.toString();
			long maxage=authStatus.getExpires().difference(EnterpriseCalendar.now(), Calendar.SECOND);
			if (maxage<0)
				maxage=-1;
			Cookie myCookie=new Cookie(SSO_TEMP_CACHE, value);
			myCookie.setMaxAge((int) maxage);
			myCookie.setHttpOnly(true);
			myCookie.setSecure(request.isSecure());
			if (XString.isNotBlankNullTrim(config.getCookieDomain()))
				myCookie.setDomain(config.getCookieDomain());
			response.addCookie(myCookie);
		}
	}
	/**
	 * Costruttore del controller.
	 * @param config setting di configurazione per l'accesso SSO
	 * @throws SsoException se la configurazione non è valida
	 */
	public AbstractHttpSsoController(HttpClientSetting config) throws SsoException {
		this.config=config;
			this.config.validate();
		usedRedirectURI=config.getDefaultRedirectURI();
		usedLogoutURI=config.getDefaultLogoutURI();
		usedErrorURI=config.getDefaultErrorURI();
		authStatus=new AuthStatus();
		authStatus.setScopeString(config.getDefaultScope());
		stub=new ProxySsoStub(new ProxedClientSetting(config.getProperties()));
	}
	/**
	 * Ridefinisce l'ambito (scope) nelle richieste OAuth2.
	 * @param scopes valori di scope, uniti nella forma 'scope-1,scope-2,...,scope-n'
	 */
	void setupScope(String... scopes) {
		String s="";
		for (String elem: scopes) {
			s=new StringBuilder().append(s).append((s.length()==0)?"":",").append(elem).toString();
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("SSO - Change scopeString to '").append(s).append("'").toString());
		}
		authStatus.setScopeString(s);
	}
	private String[] parseArray(String array_string) {
		if (array_string==null)
			return new String[0];
		return array_string.split(",");
	}
	/**
	 * Esegue lo step indicato.
	 * Se lo step è nullo o NO_STEP, il successivo è determinato da `authStatus`.
	 * @param step passo operativo da eseguire
	 * @param request
	 * @param response
	 * @return stato dell'autenticazione
	 * @throws SsoException
	 */
	synchronized AuthStatus executeStep(Step step, HttpServletRequest request,
			HttpServletResponse response) throws SsoException {
		setupField(request, response);
		redirected=false;
		if (step==null)
			step=Step.NO_STEP;
		if (step==Step.NO_STEP) {
			step=authStatus.autoNextStep();
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("SSO - Last step: ")
						.append(Step.NO_STEP).append(" (").append(Step.NO_STEP.getValue()).append("), next step: ")
						.append(step).append(" (").append(step.getValue()).append(")").toString());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("SSO - Last step: ")
						.append(authStatus.getStep()).append(" (").append(authStatus.getStep().getValue()).append("), next step: ")
						.append(step).append(" (").append(step.getValue()).append(")").toString());
			}
		}
		return executeStepInner(step, request, response);
	}
	/**
	 * Esegue il `passo` proposto.
	 * In base al `risultato` ottenuto dalla prima operazione effettua il successivo.
	 * In caso di errore effettua il redirect alla pagina di errore.
	 * @param step
	 * @param request
	 * @param response
	 * @return stato dell'autenticazione
	 * @throws SsoException
	 */
	private synchronized AuthStatus executeStepInner(Step step, HttpServletRequest request,
																		HttpServletResponse response) throws SsoException {
		try {
		if (step==null)
				throw new SsoException(SsoErrorOutcome.STEP_IS_NULL);
		if (step==Step.JUMP_OPERATION)
			return authStatus;
			authStatus.validateNextStep(this, step);
		switch (step) {
		case GET_AUTH_CODE:
			requestAuthCode();
			break;
		case ACQUIRE_TOKEN: {
			if (callAcquireToken()) {
				executeStepInner(Step.GET_TOKEN_INFO, request, response);
				if (!redirected)
					executeStepInner(Step.REDIRECT, request, response);
			} else {
				redirectToErrorPage();
			}
			break;
		}
		case GET_TOKEN_INFO: {
			callGetTokenInfo();
			break;
		}
		case INVALIDATE_TOKEN: {
			redirectToRevokeToken();
			break;
		}
		case NO_STEP:
			throw new SsoException(SsoErrorOutcome.NOSTATE_STEP_NOT_VALID);
		case REDIRECT: {
			redirectToLoginPage();
			break;
			}
		default: {
			authStatus.setLastSsoStatus(SsoErrorOutcome.STEP_NOT_VALID);
			throw new SsoException(authStatus.getLastSsoStatus(), "step #"+step.getValue());
			}
		}
		return authStatus;
	} catch (SsoException e) {
		redirectToErrorPage();
		return authStatus;
	} catch (Exception e) {
		redirectToErrorPage();
		return authStatus;
	}
}
    private void redirectToErrorPage() {
    	if (log.isTraceEnabled()) {
    		log.trace(new StringBuilder("SSO - Redirect to base url: '").append(usedErrorURI).append("'").toString());
    	}
    	try	{
    		invalidateToken();
    		authStatus.setStep(Step.NO_STEP);
	    	redirected=true;
			response.sendRedirect(usedErrorURI);
    	} catch (IOException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR_PAGE);
			log.error(new StringBuilder(String.valueOf(authStatus.getStatusMessage())).append("url: '")
					.append(usedErrorURI).append("'").toString(), e);
		} catch (Exception e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR_PAGE);
			log.error(new StringBuilder(String.valueOf(authStatus.getStatusMessage())).append("url: '")
					.append(usedErrorURI).append("'").toString(), e);
		}
	}
    
    private void redirectToLoginPage() throws SsoException {
    	if (log.isTraceEnabled()) {
    		log.trace(new StringBuilder("SSO - Redirect to base url: '").append(usedRedirectURI).append("'").toString());
    	}
    	try	{
	    	redirected=true;
			response.sendRedirect(usedRedirectURI);
    	} catch (IOException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), "url: '"+usedRedirectURI+"'", e);
		} catch (Exception e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), "url: '"+usedRedirectURI+"'", e);
		}
    }
	/**
	 * OAuth2 step 1
	 * <p>
	 * Effettua il redirect verso il server di autorizzazione per la richiesta
	 * del codice di autorizzazione.<br>
	 * I parametri inseriti dipendono dalla configurazione impostata (organization)
	 * e dallo stato corrente.
	 * @throws SsoException
	 */
	private void requestAuthCode() throws SsoException, IOException {
		String url=config.getAuthorizationEndpoint();
		if (XString.isBlankNullTrim(authStatus.getScopeString())) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SCOPE_IS_NULL);
			throw new SsoException(authStatus.getLastSsoStatus());
		}
		String organization=getOrganization(authStatus, config);
		url=new StringBuilder()
			.append(url)
			.append("?response_type=code")
			.append("&client_id=").append(config.getClientId())
			.append("&redirect_uri=").append(URLEncoder.encode(usedRedirectURI, "UTF-8"))
			.append("&scope=").append(authStatus.getScopeString())
			.append(XString.isNotBlankNull(organization)?("&organization="+organization):"")
			.append(XString.isNotBlankNull(authStatus.getState())?("&state="+authStatus.getState()):"")
			.toString();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("SSO - Call autorization server: '").append(url).append("'").toString());
		}
		try	{
	    	redirected=true;
			response.sendRedirect(url);
		} catch (IOException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), "url: '"+url+"'", e);
		}
	}
	/**
	 * OAuth2 step 2<br>
	 * Fornisce al server il codice ricevuto in risposta alla richiesta
	 * di `requestAuthCode` e acquisisce il token di accesso.
	 * @return true se il token è stato acquisito
	 * @throws SsoException
	 */
	private boolean callAcquireToken() throws SsoException {
		if (XString.isBlankNullTrim(authStatus.getCode())) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.CODE_IS_NULL);
			throw new SsoException(authStatus.getLastSsoStatus());
		}
		if (XString.isBlankNullTrim(authStatus.getScopeString())) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SCOPE_IS_NULL);
			throw new SsoException(authStatus.getLastSsoStatus());
		}
		try {
			HttpSsoConnection connection=new HttpSsoConnection(config.getAccessTokenEndPoint());
			connection.setRequestMethod(HttpSsoConnection.Method.POST);
			connection.setAuthorization("Basic "+connection.encodeBase64(config.getClientId(), config.getClientSecret()));
			connection.setAttribute("grant_type", "authorization_code");
			connection.setAttribute("code", authStatus.getCode());
			connection.setAttribute("redirect_uri", usedRedirectURI);
			String organization=getOrganization(authStatus, config);
			connection.setAttributeNVL("organization", organization);
			connection.setAttributeNVL("authenticator_name",config.getDefaultAuthenticator());
			connection.setAttributeNVL("additional", (additional!=null)?additional.toJson():config.getJsonAdditional());
			connection.setAttributeNVL("state", authStatus.getState());
			boolean ret=connection.call(new AcquireTokenResponse());
			if (ret) {
				AcquireTokenResponse response=(AcquireTokenResponse) connection.getResponse();
				if (log.isTraceEnabled()) {
					log.trace(new StringBuilder("SSO - ACQUIRE-TOKEN: server response OK:\n")
							.append("-[DMSSO]------------------------------------------------------------<<\n")
							.append(" Organization = ").append(XString.toStringBetweenApex(organization)).append("\n")
							.append(" Authenticator = ").append(XString.toStringBetweenApex(config.getDefaultAuthenticator())).append("\n")
							.append(" Access token = ").append(XString.toStringBetweenApex(response.getAccessToken())).append("\n")
							.append(" Expire in = ").append(XString.toString(response.getExpiresIn())).append("\n")
							.append(" Scope = ").append(XString.toStringBetweenApex(response.getScope())).append("\n")
							.append(" Token type = ").append(XString.toStringBetweenApex(response.getTokenType())).append("\n")
							.append("--------------------------------------------------------------------<<").toString());
				}
				authStatus.setScopeString(response.getScope());
				authStatus.setToken(new AccessToken(response.getAccessToken(), response.getExpiresIn()));
				authStatus.setLastSsoStatus(SsoErrorOutcome.OK_ACQUIRED_TOKEN);
				authStatus.setCode(null);
				new TemporaryCache(request).put(authStatus);
			} else {
				ErrorResponse response=(ErrorResponse) connection.getResponse();
				log.error(new StringBuilder("SSO - ACQUIRE-TOKEN: server error with code ").append(response.getResponseCode()).append(":\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Organization = ").append(XString.toStringBetweenApex(organization)).append("\n")
						.append(" Authenticator = ").append(XString.toStringBetweenApex(config.getDefaultAuthenticator())).append("\n")
						.append(" Code = ").append(response.getResponseCode()).append("\n")
						.append(" Message = ").append(XString.toStringBetweenApex(response.getResponseMessage())).append("\n")
						.append(" error = ").append(XString.toStringBetweenApex(response.getError())).append("\n")
						.append(" error_description = ").append(XString.toStringBetweenApex(response.getErrorDescription())).append("\n")
						.append("--------------------------------------------------------------------<<").toString());
				authStatus.setLastSsoStatus(SsoErrorOutcome.ERROR, response.getError());
				authStatus.setCode(null);
				new TemporaryCache(request).clear();
			}
			return ret;
		} catch (ProtocolException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.REMOTE_CALL_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), e);
		} catch (IOException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.REMOTE_CALL_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), e);
		} catch (Exception e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.UNHANDLED_EXCEPTION);
			throw new SsoException(authStatus.getLastSsoStatus(), e);
		}
	}
	/**
	 * Ritorna l'organization corrente.
	 * Se non è impostata in `authStatus` vi imposta quella di default della configurazione.
	 * @param authStatus stato che custodisce l'organizzazione
	 * @param config configurazione con l'organizzazione di default
	 */
	private String getOrganization(AuthStatus authStatus, HttpClientSetting config) {
		if (XString.isNotBlankNull(authStatus.getOrganization()))
			return authStatus.getOrganization();
		authStatus.setOrganization(config.getDefaultOrganization());
		return authStatus.getOrganization();
	}
	/**
	 * OAuth2 step 3
	 * <p>
	 * Inviando il token al server possono essere recuperate
	 * informazioni legate a quel token (utente, scope, ruoli, attributi, scadenza).
	 * @return stato dell'operazione
	 * @throws SsoException
	 */
	private boolean callGetTokenInfo() throws SsoException {
		if (!authStatus.getToken().isValid()) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.ACCESS_TOKEN_REQUIRED);
			throw new SsoException(authStatus.getLastSsoStatus());
		}
		try {
			HttpSsoConnection connection=new HttpSsoConnection(config.getAccessTokenInfoEndPoint());
			connection.setRequestMethod(HttpSsoConnection.Method.GET);
			connection.setAuthorization("Basic "+connection.encodeBase64(config.getOauth2ServerSignature()));
			connection.setAttribute("access_token", authStatus.getToken().getValue());
			boolean ret=connection.call(new TokenInfoResponse(authStatus.getToken().getValue()));
			if (!ret) {
				ErrorResponse response=(ErrorResponse) connection.getResponse();
				log.error(new StringBuilder("SSO - TOKEN-INFO: server error with code ").append(response.getResponseCode()).append(":\n")
						.append("-[DMSSO]------------------------------------------------------------<<\n")
						.append(" Access token = ").append(XString.toStringBetweenApex(authStatus.getToken().getValue())).append("\n")
						.append(" Code = ").append(response.getResponseCode()).append("\n")
						.append(" Message = ").append(XString.toStringBetweenApex(response.getResponseMessage())).append("\n")
						.append(" error = ").append(XString.toStringBetweenApex(response.getError())).append("\n")
						.append(" error_description = ").append(XString.toStringBetweenApex(response.getErrorDescription())).append("\n")
						.append("--------------------------------------------------------------------<<").toString());
				authStatus.setLastSsoStatus(SsoErrorOutcome.GET_TOKEN_INFO_ERROR, response.getError());
				authStatus.setCode(null);
				invalidateToken();
				throw new SsoException(authStatus.getLastSsoStatus());
			} else {
				TokenInfoResponse response=(TokenInfoResponse) connection.getResponse();
				if (log.isTraceEnabled()) {
					log.trace(new StringBuilder("SSO - TOKEN-INFO: server response OK:\n")
							.append("-[DMSSO]------------------------------------------------------------<<\n")
							.append(" Username = ").append(XString.toStringBetweenApex(response.getName())).append("\n")
							.append(" Audience = ").append(XString.toStringBetweenApex(response.getAudience())).append("\n")
							.append(" Scopes = ").append(list2string(response.getScopes())).append("\n")
							.append(" Roles = ").append(list2string(response.getRoles())).append("\n")
							.append(" Attributes: ").append(map2string(response.getAttributes())).append("\n")
							.append(" Expires = ").append(printTimestampUTC(response.getExpires())).append("\n")
							.append("--------------------------------------------------------------------<<").toString());
				}
				authStatus.setTokenInfo(response);
				authStatus.getToken().setName(response.getName());
				authStatus.setExpires(response.getExpires());
				authStatus.setLastSsoStatus(SsoErrorOutcome.OK_LOGGED);
				authStatus.setLogged(true);
				authStatus.setCode(null);
				if (response.getAttributes()!=null)
					authStatus.setOrganization(response.getAttributes().get("organization"));
				new TemporaryCache(request).clear();
				new SessionCache(request).put(authStatus);
				new CookieCache(request, this.response).put(authStatus);
			}
			return ret;
		} catch (ProtocolException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.REMOTE_CALL_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), e);
		} catch (IOException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.REMOTE_CALL_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), e);
		} catch (Exception e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.UNHANDLED_EXCEPTION);
			throw new SsoException(authStatus.getLastSsoStatus(), e);
		}
			}
	private String list2string(List<String> list) {
		if (list==null)
			return "";
		String s="";
		for (String value: list) {
			s=new StringBuilder().append(s).append((s.length()==0)?"":", ").append("'").append(value).append("'").toString();
		}
		return s;
	}
	private String map2string(Map<String, String> map) {
		if (map==null)
			return "";
		String s="";
		for (String key: map.keySet()) {
			s=new StringBuilder().append(s).append("\n\t").append(key).append(" = '").append(map.get(key)).append("'").toString();
    	}
    	return s;
    }
	private String printTimestampUTC(EnterpriseCalendar timestamp) {
		if (timestamp==null)
			return "OO";
		return timestamp.toStringUTC();
	}
	private void redirectToRevokeToken() throws SsoException, IOException {
		String token=authStatus.getToken().getValue();
		if (token==null) {
			token=new CookieCache(request, response).get();
		}
		String url=new StringBuilder()
			.append(config.getLogoutEndPoint())
			.append("?")
			.append((token!=null)?("token="+token+"&"):"")
			.append("redirect_uri=").append(URLEncoder.encode(usedLogoutURI, "UTF-8"))
			.toString();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("SSO - Redirect to base url: '").append(url).append("'").toString());
		}
		try	{
			invalidateToken();
			authStatus.setStep(Step.NO_STEP);
			authStatus.setLastSsoStatus(SsoErrorOutcome.NOT_LOGGED);
	    	redirected=true;
			response.sendRedirect(url);
		} catch (IOException e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), "url: '"+url+"'", e);
		} catch (Exception e) {
			authStatus.setLastSsoStatus(SsoErrorOutcome.SEND_REDIRECT_ERROR);
			throw new SsoException(authStatus.getLastSsoStatus(), "url: '"+url+"'", e);
		}
		}
	/**
	 * Estrae dalla request il token di accesso, il codice di autorizzazione
	 * o l'errore restituito dal server; in assenza di questi recupera lo stato
	 * dalle cache (request, sessione, cookie).
	 * @param request
	 * @param response
	 * @throws SsoException se la request contiene un errore del server
	 */
	private void setupField(HttpServletRequest request, HttpServletResponse response) throws SsoException {
			this.request=request;
			this.response=response;
			this.session=request.getSession(false);
		String request_token=null;
		if (request.getParameter("access_token")!=null) {
			request_token=authStatus.getToken().getValue();
			authStatus.setToken(new AccessToken(request.getParameter("access_token"), 0L));
			if (log.isTraceEnabled()) {
				log.trace(new StringBuilder("SSO - Validate token acquired from request: '").append(authStatus.getToken().getValue()).append("'").toString());
			}
			return;
		}
		if (request.getParameter("code")!=null) {
			String expectedState=authStatus.getState();
			if (XString.isNotBlankNull(expectedState) && !expectedState.equals(request.getParameter("state"))) {
				if (log.isDebugEnabled()) {
					log.debug("SSO - Request return from authorization server with unexpected state");
				}
				authStatus.setCode(null);
				authStatus.setLastSsoStatus(SsoErrorOutcome.ERROR, "state mismatch");
				throw new SsoException(authStatus.getLastSsoStatus(), "state mismatch");
			}
			authStatus.setCode(request.getParameter("code"));
			if (log.isTraceEnabled()) {
				log.trace(new StringBuilder("SSO - Request return from authorization server with code '").append(authStatus.getCode()).append("'").toString());
			}
			return;
		}
		if (request.getParameter("error")!=null) {
			String error=request.getParameter("error");
			String error_description=request.getParameter("error_description");
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("SSO - Server response with error '").append(error).append("'. ").append(error_description).toString());
			}
			authStatus.setLastSsoStatus(SsoErrorOutcome.ERROR, new StringBuilder("'").append(error).append("'. ").append(error_description).toString());
			throw new SsoException(authStatus.getLastSsoStatus(), new StringBuilder("'").append(error).append("'. ").append(error_description).toString());
		}
		AuthStatus temp_cache=new TemporaryCache(request).get();
		if (temp_cache!=null) {
			if (log.isDebugEnabled()) {
				log.debug("SSO - Acquired AuthStatus from temporary cache (attribute)");
			}
			authStatus=temp_cache;
		}
		if (session!=null) {
			AuthStatus sess_cache=new SessionCache(request).get();
			if (sess_cache!=null) {
				if (log.isDebugEnabled()) {
					log.debug("SSO - Acquired AuthStatus from temporary cache (session)");
				}
				authStatus=sess_cache;
				if (request_token!=null) { //Controllo operazione request
					authStatus.setToken(new AccessToken(request.getParameter("access_token"), 0L));
					log.info("SSO - Change session token with request value 'access_token'");
				}
				return;
			}
		}
		String cookie_token=new CookieCache(request, response).get();
		if (XString.isNotBlankNullTrim(cookie_token))
			authStatus.setToken(new AccessToken(cookie_token, 0L));
	}
	/**
	 * Consente di accedere al setting di configurazione.
	 * @return setting di configurazione
	 */
	public HttpClientSetting getConfig() {
		return config;
	}
	/**
	 * Consente di accedere al globale status strutturato come oggetto.
	 * @return struttura dati di stato globale
	 */
	public AuthStatus getAuthStatus() {
		return authStatus;
	}
    /**
     * Indica che un'operazione di redirect è stata effettuata nell'esecuzione
     * di truncamento del flusso.
     * Il reset di questo valore è indotto dal successivo lancio
     * di istanza di `executeStep`.
     * @return true se è stato effettuato un redirect
     */
    public boolean isRedirected() {
    	return redirected;
    }
	/**
	 * Consente di preimpostare un'organizzazione.
	 * @param organization organizzazione
	 */
	public void presetOrganization(String organization) {
		authStatus.setOrganization(organization);
	}
    /**
     * Informa sullo stato di accesso.
     * @return true se l'utente è autenticato
     */
    public boolean isLogged() {
    	return authStatus.isLogged();
    }
	/**
	 * Esegue le varie bonifiche in memoria, sessione e cookie.
	 */
	void invalidateToken() {
		if (log.isDebugEnabled()) {
			log.debug("SSO - Invalidate token and flush all caches");
		}
			try {
			authStatus.invalidateToken();
			new TemporaryCache(request).clear();
			new SessionCache(request).clear();
			new CookieCache(request, response).clear();
		} catch (Exception e) {
			log.error("SSO - Unhandled exception in invalidate token", e);
		}
	}
	/**
	 * @return the {@link #additional}
	 */
	public Additional getAdditional() {
		return additional;
	}
	/**
	 * @return the {@link #usedRedirectURI}
	 */
	public String getUsedRedirectURI() {
		return usedRedirectURI;
	}
	public void changeRedirectURI(String redirectURI) {
		this.usedRedirectURI=redirectURI;
	}
	/**
	 * @return the {@link #usedLogoutURI}
	 */
	public String getUsedLogoutURI() {
		return usedLogoutURI;
	}
	public void changeLogoutURI(String logoutURI) {
		this.usedLogoutURI=logoutURI;
	}
	/**
	 * @return the {@link #usedErrorURI}
	 */
	public String getUsedErrorURI() {
		return usedErrorURI;
	}
	public void changeErrorURI(String errorURI) {
		this.usedErrorURI=errorURI;
	}
}
