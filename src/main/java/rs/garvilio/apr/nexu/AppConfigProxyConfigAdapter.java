/*
 * Wraps the application's proxy settings in a DSS ProxyConfig. The constructor reads the AppConfig
 * once and uses one ProxyProperties object for both HTTP and HTTPS, so later changes to the
 * AppConfig are not picked up.
 */
package rs.garvilio.apr.nexu;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.http.proxy.ProxyProperties;

import lu.nowina.nexu.api.AppConfig;

public class AppConfigProxyConfigAdapter extends ProxyConfig {

	private AppConfig applicationConfig;
	
	public AppConfigProxyConfigAdapter(AppConfig applicationConfig) {
		super();
		this.applicationConfig = applicationConfig;
		ProxyProperties proxyProperties = generagePropsFromConfig();
		this.setHttpProperties(proxyProperties);
		this.setHttpsProperties(proxyProperties);
	}

	/**
	 * Returns null when no proxy server is set or it is empty; otherwise host, port, user and
	 * password all come from the AppConfig.
	 */
	private ProxyProperties generagePropsFromConfig(){
		
		ProxyProperties proxyProperties = null;
		
		if(applicationConfig.getProxyServer()!=null && !applicationConfig.getProxyServer().isEmpty()){
			proxyProperties = new ProxyProperties();
			proxyProperties.setHost(applicationConfig.getProxyServer());
			proxyProperties.setPort(applicationConfig.getProxyPort());
			proxyProperties.setUser(applicationConfig.getProxyUsername());
			proxyProperties.setPassword(applicationConfig.getProxyPassword().toCharArray());
		}
		return proxyProperties;
	}
}
