/*
 * Runs one HTTP GET as a JavaFX Task and turns the answer into a RestOperationResponse. The call
 * builds a fresh client through WebClientUtil with the stored AppConfig and sends the request to
 * the scheme, host and port parsed from the URL. It then copies the status code, reason phrase,
 * content type, a short body and every header. Request, response and client are released in
 * finally whether the call returns or throws. Exceptions propagate to the Task, which reports them
 * as failure.
 */
package rs.garvilio.apr.nexu.util;

import java.nio.charset.StandardCharsets;

import javafx.concurrent.Task;

import lu.nowina.nexu.api.AppConfig;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;

import rs.garvilio.apr.nexu.api.RestOperationResponse;

/**
 * Async operation that performs GET to requested URL and returns back HTTP
 * response and relevant metadata
 *
 */
public class WebTestTask extends Task<RestOperationResponse> {

	private String testURL;

	private AppConfig appConfig;

	/**
	 * Class constructor. Check requires parameters.
	 * 
	 * @param testURL
	 *            ... target URL
	 * @param appConfig
	 *            ... application configuration
	 */
	public WebTestTask(String testURL, AppConfig appConfig) {
		// Only null or empty URLs are rejected here; a malformed URL fails later, when call builds
		// the HttpGet.
		if (testURL == null || testURL.isEmpty())
			throw new IllegalArgumentException("HTTP test task must have test URL");

		this.testURL = testURL;
		this.appConfig = appConfig;
	}

	/**
	 * Task logic implementation
	 */
	@Override
	protected RestOperationResponse call() throws Exception {

		HttpGet httpRequest = null;
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpClient = null;

		try {
			httpRequest = new HttpGet(this.testURL);
			httpClient = WebClientUtil.getCustomSettingsClient(appConfig);

			String host = httpRequest.getUri().getHost();
			int port = httpRequest.getUri().getPort();
			String scheme = httpRequest.getUri().getScheme();

			HttpHost targetHost = new HttpHost(scheme, host, port);
			HttpClientContext localContext = HttpClientContext.create();

			httpResponse = httpClient.execute(targetHost, httpRequest, localContext);

			RestOperationResponse testResponse = new RestOperationResponse();
			testResponse.setResponseCode(httpResponse.getCode());
			testResponse.setResponseStatusReason(httpResponse.getReasonPhrase());

			// Store entity as the returned data value; an answer without a body (e.g. 204) has none
			HttpEntity responseEntity = httpResponse.getEntity();

			if (responseEntity != null) {
				String contentType = responseEntity.getContentType();
				testResponse.setResponseContentType(contentType);

				// getContentLength is -1 when the length is unknown, as with chunked bodies, so
				// those are read whole. A declared 1023 is read as UTF-8 text, while 2048 stores
				// "Response too large [2048]".
				if (responseEntity.getContentLength() < 1024L) {
					testResponse.setResponseBody(EntityUtils.toString(responseEntity, StandardCharsets.UTF_8));

				} else {
					testResponse.setResponseBody("Response too large [" + responseEntity.getContentLength() + "]");
				}
			}

			// Store all headers as list of values
			Header[] hArray = httpResponse.getHeaders();
			// Headers are copied in received order, and repeated names are each passed to
			// addResponseHeader.
			for (Header nextH : hArray) {
				testResponse.addResponseHeader(nextH.getName(), nextH.getValue());
			}

			return testResponse;

		} finally {
			if (httpRequest != null) {
				// reset cancels the request if it is still executing, which matters when the call
				// ends by an exception.
				httpRequest.reset();
			}

			if (httpResponse != null) {
				// Any unread body is discarded without raising errors before the response is
				// closed.
				EntityUtils.consumeQuietly(httpResponse.getEntity());
				httpResponse.close();
			}

			if (httpClient != null) {
				// Each call creates its own client, so closing it here shuts down that client's
				// connection pool.
				httpClient.close();
			}
		}
	}
}
