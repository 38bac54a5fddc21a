/*
 * Names the one log4j category under which the SSO classes log.
 */
package it.velreria.sso;

public interface LogCategory {
	
	/*
	 * LOGGER COSTANTS
	 */
	public final static String SSO_LOG_CATEGORY		="it.velreria.DMSSO";

}
