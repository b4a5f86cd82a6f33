/*
 * Uploads a DSS document with HTTP POST as a JavaFX background task and returns the server reply
 * as a RestOperationResponse. The request body is the document's bytes, sent as text/xml when its
 * MIME type is XML and as application/pdf otherwise. The reply's status, content type, headers and
 * body are copied into the response object. A 200 reply is returned; any other status is logged
 * and thrown inside a KDPRestOperationException that carries the same object. The finally block
 * resets the request, drains and closes the response, and closes the client.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.ws.converter.RemoteDocumentConverter;
import eu.europa.esig.dss.ws.dto.RemoteDocument;

import java.nio.charset.StandardCharsets;

import javafx.concurrent.Task;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.KDPRestOperationException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;

public class FileUploadTask extends Task<RestOperationResponse> {
	
	private static final Logger logger = LoggerFactory.getLogger(FileUploadTask.class);

	private String uploadURL;
	DSSDocument dssDocument;
	private AppConfig appConfig;
	
	public FileUploadTask(String uploadURL, DSSDocument dssDocument, AppConfig appConfig) {
		// The URL must be non-empty and the document non-null; appConfig is not checked.
		if ((uploadURL == null)||(uploadURL.isEmpty())) {
			throw new IllegalArgumentException("Upload task must be supplied with URL to upload to");
		}else if (dssDocument == null) {
			throw new IllegalArgumentException("Upload task must be supplied with file to upload");
		}else {
			this.uploadURL = uploadURL;		
			this.dssDocument = dssDocument;
			this.appConfig = appConfig;
		}
		
	}
	
	@Override
	protected RestOperationResponse call() throws Exception {
		
		// Create a CloseableHttpClient
		CloseableHttpClient httpClient = WebClientUtil.getCustomSettingsClient(appConfig);
		CloseableHttpResponse httpResponse = null;
		HttpPost httpPost = new HttpPost(this.uploadURL);

		HttpEntity entity;
		// Any other MIME type, including an unknown one, is sent as application/pdf; both content
		// types carry a UTF-8 charset.
		if (dssDocument.getMimeType() == MimeTypeEnum.XML) {
			ContentType reqContentType = ContentType.create("text/xml", StandardCharsets.UTF_8);
			// The document bytes are taken through RemoteDocumentConverter.
			RemoteDocument doc = RemoteDocumentConverter.toRemoteDocument(dssDocument);
			entity = new ByteArrayEntity(doc.getBytes(), reqContentType);
		}else {
			ContentType reqContentType = ContentType.create("application/pdf", StandardCharsets.UTF_8);
			RemoteDocument doc = RemoteDocumentConverter.toRemoteDocument(dssDocument);
			entity = new ByteArrayEntity(doc.getBytes(), reqContentType);
		}
		httpPost.setEntity(entity);

		try {
			httpResponse = httpClient.execute(httpPost);

			// Process the response
			String respBody = EntityUtils.toString(httpResponse.getEntity());

			RestOperationResponse uploadResponse = new RestOperationResponse();
			uploadResponse.setResponseCode(httpResponse.getCode());
			
			// Only the content-type metadata is read here; the body itself was already consumed
			// above.
			HttpEntity responseEntity = httpResponse.getEntity();
			String contentType = responseEntity.getContentType();
			
			uploadResponse.setResponseContentType(contentType);
			uploadResponse.setResponseBody(respBody);
			
			Header[] hArray = httpResponse.getHeaders();
			for (Header nextH : hArray) {
				uploadResponse.addResponseHeader(nextH.getName(), nextH.getValue());
			}
			
			// Only 200 counts as success.
			if (httpResponse.getCode() == 200) {
				return uploadResponse;
			} else {
				logger.error("Error uploading: status [" + httpResponse.getCode() + "] "
						+ httpResponse.getReasonPhrase() + " \n" + respBody);
				throw new KDPRestOperationException(AprOperationStatus.DOCUMENT_UPLOAD_FAIL, "Document upload failed: code ["
						+ httpResponse.getCode() + "] " + httpResponse.getReasonPhrase(), uploadResponse);
			}
		} finally {
			// Release resources
			if (httpPost != null) {
				httpPost.reset();
			}

			if (httpResponse != null) {
				EntityUtils.consumeQuietly(httpResponse.getEntity());
				httpResponse.close();
			}

			httpClient.close();
		}
	}
}
