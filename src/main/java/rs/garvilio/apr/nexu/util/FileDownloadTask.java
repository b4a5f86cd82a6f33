/*
 * Downloads a document with HTTP GET as a JavaFX background task and returns it as an in-memory
 * DSS document typed as XML or PDF from the response Content-Type. The constructor checks the URL.
 * call() gets its client from WebClientUtil using the AppConfig, then either returns the body or
 * throws KDPRestOperationException carrying the status, content type, headers and body of the
 * failed response. The request, response and client are released in the finally block on each
 * path.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.model.InMemoryDocument;

import javafx.concurrent.Task;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

import rs.garvilio.apr.nexu.api.KDPRestOperationException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;

public class FileDownloadTask extends Task<InMemoryDocument> {

	private String downloadURL;
	private AppConfig appConfig;
	
	public FileDownloadTask(String documentURL, AppConfig appConfig) {
		// A null or empty URL is rejected at once; appConfig is stored without any check.
		if ((documentURL == null)||(documentURL.isEmpty())) {
			throw new IllegalArgumentException("Download task must have download URL");
		}else {
			this.downloadURL = documentURL;
			this.appConfig = appConfig;
		}
	}
	
	@Override
	protected InMemoryDocument call() throws Exception {
		
		HttpGet httpRequest = null;
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpClient = null;

		try {

			// Create a CloseableHttpClient
			httpRequest = new HttpGet(this.downloadURL);
			httpClient = WebClientUtil.getCustomSettingsClient(appConfig);
			httpResponse = httpClient.execute(httpRequest);

			// Only status 200 counts as success, so other 2xx codes such as 204 are reported as
			// failures.
			if (httpResponse.getCode() == 200) {
				HttpEntity responseEntity = httpResponse.getEntity();
				String contentType = responseEntity.getContentType();
				
				MimeType mime = null;
				// Types are matched by prefix, so "application/pdf; charset=..." still matches. A
				// missing header or any other type fails the task before the body is read.
				if (contentType==null) {
					throw new RuntimeException("Error download response doeasnt contain Conten-Type");	
				}else if ((contentType.startsWith("text/xml"))||(contentType.startsWith("application/xml"))) {
					mime = MimeTypeEnum.XML;
				}else if (contentType.startsWith("application/pdf"))  {
					mime = MimeTypeEnum.PDF;
				}else {
					throw new RuntimeException("Error unsupported download content type: " + contentType);
				}
				// The document is created with a null name.
				return new InMemoryDocument(EntityUtils.toByteArray(responseEntity), null, mime);
			} else {
				RestOperationResponse errorResponse = new RestOperationResponse();
				errorResponse.setResponseCode(httpResponse.getCode());
			
				HttpEntity responseEntity = httpResponse.getEntity();
				String contentType = responseEntity.getContentType();
				errorResponse.setResponseContentType(contentType);
				// UTF-8 is used only when the response declares no charset.
				errorResponse.setResponseBody(EntityUtils.toString(responseEntity, "UTF-8"));
				
				Header[] hArray = httpResponse.getHeaders();
				for (Header nextH : hArray) {
					errorResponse.addResponseHeader(nextH.getName(), nextH.getValue());
				}

				throw new KDPRestOperationException(AprOperationStatus.DOCUMENT_DOWNLOAD_FAIL, "Document download failed: code ["
						+ httpResponse.getCode() + "] " + httpResponse.getReasonPhrase(), errorResponse);
			}
		} finally {
			// Release resources
			if (httpRequest != null) {
				httpRequest.reset();
			}

			if (httpResponse != null) {
				// Drains any body left unread, for example after an unsupported content type was
				// rejected, before the response is closed.
				EntityUtils.consumeQuietly(httpResponse.getEntity());
				httpResponse.close();
			}

			if (httpClient != null) {
				httpClient.close();
			}
		}
	}
}
