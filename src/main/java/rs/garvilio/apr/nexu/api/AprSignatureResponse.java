package rs.garvilio.apr.nexu.api;

import eu.europa.esig.dss.model.DSSDocument;

/**
 * Result of the signing wizard: the signed document and, after an upload, the server's answer.
 */
public class AprSignatureResponse {
	private DSSDocument signedDocument;
	private RestOperationResponse uploadResponse;

	public DSSDocument getSignedDocument() {
		return signedDocument;
	}

	public void setSignedDocument(DSSDocument signedDocument) {
		this.signedDocument = signedDocument;
	}

	public RestOperationResponse getUploadResponse() {
		return uploadResponse;
	}

	public void setUploadResponse(RestOperationResponse uploadResponse) {
		this.uploadResponse = uploadResponse;
	}
}
