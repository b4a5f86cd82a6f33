/*
 * Builds a classic Apache HttpClient from AppConfig. The configured value in milliseconds serves
 * as both the connect timeout and the socket read timeout on a pooling connection manager, and
 * redirects are followed. The test SSL flag chooses the TLS socket factory. When a proxy server is
 * configured, every request is routed through it, optionally with basic credentials scoped to that
 * proxy.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.spi.client.http.Protocol;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import lu.nowina.nexu.api.AppConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;

/**
 * Holds no state: each call of the static factory returns a new client with its own connection
 * pool, which the caller owns and closes.
 */
public class WebClientUtil {

	/**
	 * Create the {@link CloseableHttpClient} instance with a connection
	 * manager based on the provided configuration
	 * 
	 * @return default client with defined settings
	 */
	public static CloseableHttpClient getCustomSettingsClient(AppConfig appConfig) {

		HttpClientBuilder httpClientBuilder = HttpClients.custom();

		// With redirects on, a URL answering 3xx is followed to its final target, so the caller
		// sees that target's status rather than the redirect.
		RequestConfig customReq = RequestConfig.custom().setRedirectsEnabled(true).build();
		httpClientBuilder.setDefaultRequestConfig(customReq);

		ConnectionConfig connectionConfig = 
			ConnectionConfig.custom().setConnectTimeout(Timeout.of(appConfig.getWcConnectionTimeout(), TimeUnit.MILLISECONDS)).build();

		// This reuses the connect timeout value, so 5000 allows five seconds to open the socket
		// and also five seconds of silence on any read.
		SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(Timeout.of(appConfig.getWcConnectionTimeout(), TimeUnit.MILLISECONDS))
				.build();

		PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();
		connectionManagerBuilder.setDefaultConnectionConfig(connectionConfig);
		connectionManagerBuilder.setDefaultSocketConfig(socketConfig);

		// In test mode the SSL context accepts every certificate chain and NoopHostnameVerifier
		// accepts any host name, so self-signed or mismatched server certificates still connect.
		if (appConfig != null && appConfig.isTestSSLMode()) {
			try {
				SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
						SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy() {
							@Override
							public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
								return true; // Trust all host
							}
						}).build(), new NoopHostnameVerifier()); // Do not verify host name

				connectionManagerBuilder.setSSLSocketFactory(sslSocketFactory);
				
			} catch (KeyManagementException e) {
				// If the SSL context cannot be built, the stack trace is printed and no socket
				// factory is set in this branch.
				e.printStackTrace();
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

		} else {
			// The library's standard factory checks certificates and host names against the
			// default trust material.
			connectionManagerBuilder.setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory());
		}

		// The SSL factory and configs must be set on the builder before this build call, since the
		// built manager is what the client uses.
		httpClientBuilder.setConnectionManager(connectionManagerBuilder.build());

		// Configure basic authentication and proxy settings if set
		if (appConfig != null && StringUtils.isNotEmpty(appConfig.getProxyServer())) {

			String proxyHost = appConfig.getProxyServer();
			Integer port = appConfig.getProxyPort();
			// A missing port becomes 0 for both the auth scope and the proxy host.
			int proxyPort = port != null ? port : 0;

			String proxyUser = appConfig.getProxyUsername();
			String proxyPass = appConfig.getProxyPassword();

			// Determine if credentials should be created
			if (appConfig.isProxyAuthentication()) {
				// The credentials are bound to the proxy's host and port, so they are offered only
				// when that scope matches.
				AuthScope proxyAuth = new AuthScope(proxyHost, proxyPort);
				UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxyUser, proxyPass.toCharArray());
				BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(proxyAuth, proxyCredentials);

				httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}

			// The proxy itself is addressed with the HTTP scheme whatever the target URL's scheme.
			HttpHost proxy = new HttpHost(Protocol.HTTP.getName(), proxyHost, proxyPort);
			httpClientBuilder = httpClientBuilder.setProxy(proxy);
		}

		return httpClientBuilder.build();
	}
}
