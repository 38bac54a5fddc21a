package it.velreria.sso.proxy;

import it.velreria.kahuna.util.Properties;
import it.velreria.sso.client.HttpClientSetting;

/**
 * Client setting of ProxySsoStub, read from the same keys as HttpClientSetting.
 */
public class ProxedClientSetting extends HttpClientSetting {

	public ProxedClientSetting(Properties properties) {
		super(properties);
	}
}
