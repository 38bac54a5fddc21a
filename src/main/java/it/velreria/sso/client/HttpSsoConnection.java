package it.velreria.sso.client;

import it.velreria.kahuna.net.SafeHttpURLConnection;
import it.velreria.sso.LogCategory;
import it.velreria.sso.common.remote.ErrorResponse;
import it.velreria.sso.common.remote.SsoResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Gestione della connessione al server SSO esterno
 * 
 *
 */
public class HttpSsoConnection {


	private static final String UTF8 = "UTF-8";	
	
	/**
	 * Holds a single request's parameters, and after call the last HTTP status and parsed
	 * response.
	 */
	private Logger log 						= Logger.getLogger(LogCategory.SSO_LOG_CATEGORY);

	private String authorization;

	private Method method;
	private String url;
	/**
	 * HashMap iteration order decides the parameter order in the encoded request, not insertion
	 * order.
	 */
	private Map<String, String> attributes;

	/**
	 * Stays 0 until a status code has been read. call treats 0 as failure.
	 */
	private int httpResponse;
	private SsoResponse response;
			
	public enum Method{ 
		POST, GET 
	}

	
	
	public HttpSsoConnection(String url)
			throws MalformedURLException {
		super();

		this.url = url;		
		attributes = new HashMap<String, String>();
	}

	/**
	 * Imposta il metodo di chiamata al server
	 *
	 * @param method_request
	 * @throws ProtocolException
	 */
	public void setRequestMethod(Method method_request) throws ProtocolException{

		method = method_request;

	}


	/**
	 * Imposta il campo authorization nel header della richiesta al server
	 * 
	 * @param auth
	 */
	public void setAuthorization(String auth) {
		authorization = auth;
	}

	/**
	 * A null value is sent as an empty parameter, whereas setAttributeNVL leaves the key out
	 * entirely.
	 */
	public void setAttribute(String key, String value){
		// XXX serverebbe un metodo che dato un parametro possa interpretare la correttezza del valore ad esempio per verificare che non sia un Timestamp
		attributes.put(key, (value != null ? value : ""));
	}

	public void setAttributeNVL(String key, String value) {
		// XXX serverebbe un metodo che dato un parametro possa interpretare la correttezza del valore ad esempio per verificare che non sia un Timestamp
		if (value == null) return;
		attributes.put(key, value);
	}


	/**
	 * Effettua la chiamata al server SSO.
	 *
	 * La routine chiama il server remoto inviando i parametri richiesti
	 * (in query string per GET, nel body per POST).
	 * ritorna true se la richiesta ha avuto esito positivo, false in caso di errore
	 * 
	 * @param response
	 *
	 * @throws IOException
	 * @throws ParseException
	 */
	public boolean call(SsoResponse response) throws IOException, ParseException
	{

		int code;
		String param_body = "";
		for (String key : attributes.keySet()) {
			// Only values are URL-encoded, and keys are sent as given. URLEncoder turns a space
			// into '+': "a b" -> "a+b".
			param_body = param_body + (param_body.length() == 0 ? "" : "&") + key + "=" + URLEncoder.encode(attributes.get(key), UTF8);
		}

		
		URL url = null;
		
		// setRequestMethod must be called before call. With no method the URL stays null and the
		// request cannot be built.
		if (method == Method.GET){

			// GET sends the parameters only in the query string. POST sends them only in the body.
			url = new URL(this.url + (param_body.length() == 0 ? "" : ("?" + param_body)));

		} else if (method == Method.POST){
			
			url = new URL(this.url);

		}	
		if(log.isTraceEnabled()) log.trace("SSO - Call server to request token (method " + method.toString() + "): '"+url.toString()+"'");
		
		
		SafeHttpURLConnection url_connection = new SafeHttpURLConnection(url);
		

		url_connection.setRequestMethod(method.toString());
		
		// necessario per l'utilizzo POST
		if (Method.POST == method) {
			// Without this form content type the server would not read the body as form fields.
			url_connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		}


		// se viene definito il parametro authorization lo appendo all'header
		if(authorization != null){
			if(log.isTraceEnabled()) log.trace("SSO - Authorization header set");
			url_connection.setRequestProperty("Authorization", authorization);
			
		}

		DataInputStream input = null;

		url_connection.setDoOutput(true);
		url_connection.setDoInput(true);
		url_connection.setAllowUserInteraction(true);		
		if(log.isDebugEnabled()) log.debug("SSO - Execute remote call to server, in progress....");
		// call get response code

		// effettua la scrittura dei parametri in uscita
		if (method == Method.POST) {
			// The body must be written before getResponseCode, because reading the status
			// sends the request.
			url_connection.write(param_body.getBytes(UTF8));
		}
		
		// get response code, effettua la connessione al server
		code = url_connection.getResponseCode();	
		
		httpResponse = code;
		
		
		if(log.isDebugEnabled()) log.debug("SSO - Waiting response from server, in progress....");
		
		
		InputStream inputStream = null;
		try {			
			// A status of 400 or more is read from the error stream. The caller's response object
			// is then not filled, and an ErrorResponse is placed in getResponse instead.
			if (code >= 400) {
				inputStream = url_connection.getErrorStream();
			} else {
				inputStream = url_connection.getInputStream();
			}
			input = new DataInputStream(inputStream);

			
			if (code >= 400) {
								
				this.response = new ErrorResponse();
				this.response.setResponseCode(url_connection.getResponseCode());
				this.response.setResponseMessage(url_connection.getResponseMessage());				
				
				// il parsing della risposta di errore è facoltativo
				try {
					this.response.parse(input);
				} catch (Exception e) {
					
				}
				
			} else {			
			
				this.response = response;
				this.response.setResponseCode(url_connection.getResponseCode());
				this.response.setResponseMessage(url_connection.getResponseMessage());				
				
				this.response.parse(input);
				
			}

		} finally {
			if (inputStream != null) inputStream.close();
		}

		
		if(log.isDebugEnabled()) log.debug("SSO - Request completed!");

		
		// esito positivo solo se il codice HTTP è valorizzato e inferiore a 400
		if ( getHttpResponse() >= 400 || getHttpResponse() == 0) {			
			return false;
		}
				
		return true;

	}
	
	public SsoResponse getResponse() {
		return response;
	}


	public int getHttpResponse() {
		return httpResponse;
	}

	/**
	 * Credential in the "id:secret" form, Base64 of the UTF-8 bytes: "a" and "b" give "YTpi". The
	 * trace logs the id but never the secret.
	 */
	public String encodeBase64(String clientId, String secret) throws UnsupportedEncodingException{
		if(log.isTraceEnabled()) log.trace("Encode base64 UTF8 bytes of clientId = '"+clientId+"' and secret");		
		
		return new String(Base64.encodeBase64((clientId + ":" + secret).getBytes(UTF8)));
		
	}
	
	public String encodeBase64(String signature) throws UnsupportedEncodingException{
		if(log.isTraceEnabled()) log.trace("Encode base64 UTF8 bytes of signature");		
		
		return new String(Base64.encodeBase64(signature.getBytes(UTF8)));	
	}
	
}
