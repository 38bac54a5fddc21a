/*
 * Runs a manual login check against the SSO proxy. It loads an XML properties resource from this
 * class's package and builds the client settings and the stub from it. It then logs in with fixed
 * credentials and, only if login succeeds, asks for token info and user info using the returned
 * access token. Progress is printed to standard output.
 */
package it.velreria.sso;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.Properties;
import it.velreria.sso.common.SsoException;
import it.velreria.sso.common.TokenInfo;
import it.velreria.sso.common.UserInfo;
import it.velreria.sso.proxy.Authorization;
import it.velreria.sso.proxy.ProxedClientSetting;
import it.velreria.sso.proxy.ProxySsoStub;

import java.io.IOException;
import java.io.InputStream;

public class Test {
	
	public static void main(String[] args) throws IOException, SsoException {
		
		// getPackageName keeps the trailing dot, so the dots become slashes and the file resolves
		// to it/velreria/sso/sso.xml.
		String file = XString.replaceAll(getPackageName(Test.class), ".", "/");
		file = file + "sso.xml";
		
		// ClassLoader resource names take no leading slash, so the package-derived path is used as
		// is.
		InputStream input = Test.class.getClassLoader().getResourceAsStream(file);
		System.out.println("Lettura file di configurazione: '" + file + "'");
		Properties properties = new Properties();
		properties.loadFromXML(input);
		
		
		System.out.println("Configurazione client");
		// Built before the stub, which takes these settings in its constructor.
		ProxedClientSetting config = new ProxedClientSetting(properties);
		
		System.out.println("Creazione sitanza STUB SSO");
		ProxySsoStub stub = new ProxySsoStub(config);
		
		
		//eseguo la login
		System.out.println("Eseguo una login");

		String username = "test.user";
		String password = "PASSWORD_PLACEHOLDER";
		
		Authorization auth = stub.login(username, password);		
		
		TokenInfo tokeninfo = null;
		UserInfo userinfo = null;
		// Both follow-up calls reuse the access token string from this login, so they run only
		// when isLogged is true.
		if (auth.isLogged()){
			System.out.println("- access_token: " + auth.getToken().getValue());
			System.out.println("- organization: " + auth.getOrganization());
			
			System.out.println("Verifica validità access token");
			tokeninfo = stub.acquireTokenInfo(auth.getToken().getValue());
			
			
			System.out.println("Recupero delle user info");
			userinfo = stub.acquireUserInfo(auth.getToken().getValue());
			
			
		}
		
				
		System.out.println("End.");
		
	
	}
	
	/**
	 * Returns the package with its trailing dot, e.g. "it.velreria.sso.Test" ->
	 * "it.velreria.sso.". For a class with no package, index is -1 and the result is "".
	 */
	private static String getPackageName(Class<?> clazz){
		String name = clazz.getName();
		int index = name.lastIndexOf('.');
		return name.substring(0, index + 1);
	}

}
