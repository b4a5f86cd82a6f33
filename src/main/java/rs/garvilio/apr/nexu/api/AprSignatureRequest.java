package rs.garvilio.apr.nexu.api;

/**
 * Java object equivalent of JSON signature request object.<br/>
 *
 */
public class AprSignatureRequest {

	/**
	 * Origin values. FILE_ORIGIN_REMOTE_FILE and RESULT_UPLOAD_FILE are both "remote", and both
	 * local constants are "local", so a raw string alone does not say which field it came from.
	 * Compare it against the constants for the field being read.
	 */
	public static final String FILE_ORIGIN_IN_REQUEST = "request";
	public static final String FILE_ORIGIN_REMOTE_FILE = "remote";
	public static final String FILE_ORIGIN_LOCAL_FILE = "local";

	/**
	 * Result delivery values. These are separate from the destination values below.
	 */
	public static final String RESULT_IN_RESPONSE = "response";
	public static final String RESULT_IN_ENCODED_RESPONSE = "encodedResponse";

	public static final String RESULT_UPLOAD_FILE = "remote";
	public static final String RESULT_AS_LOCAL_FILE = "local";

	private String documentOrigin;
	private String documentOriginURL;
	private String documentName;
	private byte[] documentData;
	private String documentDestination;
	private String documentDestinationURL;
	/**
	 * These are boxed, so null means the request did not set them. toString treats null the same
	 * as false.
	 */
	private Boolean attachResponse;
	private Boolean encodedResponse;
	private String errorRedirectURL;
	private AprSignatureParameters signatureParameters;
	private AprVisibleSignParameters visibleSignatureParameters;

	/**
	 * @return the documentOrigin
	 */
	public String getDocumentOrigin() {
		return documentOrigin;
	}

	/**
	 * @param documentOrigin the documentOrigin to set
	 */
	public void setDocumentOrigin(String documentOrigin) {
		this.documentOrigin = documentOrigin;
	}

	/**
	 * @return the documentOriginURL
	 */
	public String getDocumentOriginURL() {
		return documentOriginURL;
	}

	/**
	 * @param documentOriginURL the documentOriginURL to set
	 */
	public void setDocumentOriginURL(String documentOriginURL) {
		this.documentOriginURL = documentOriginURL;
	}

	/**
	 * @return the documentName
	 */
	public String getDocumentName() {
		return documentName;
	}

	/**
	 * @param documentName the documentName to set
	 */
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/**
	 * @return the documentData
	 */
	public byte[] getDocumentData() {
		return documentData;
	}

	/**
	 * @param documentData the documentData to set
	 */
	public void setDocumentData(byte[] documentData) {
		this.documentData = documentData;
	}

	/**
	 * @return the documentDestination
	 */
	public String getDocumentDestination() {
		return documentDestination;
	}

	/**
	 * @param documentDestination the documentDestination to set
	 */
	public void setDocumentDestination(String documentDestination) {
		this.documentDestination = documentDestination;
	}

	/**
	 * @return the documentDestinationURL
	 */
	public String getDocumentDestinationURL() {
		return documentDestinationURL;
	}

	/**
	 * @param documentDestinationURL the documentDestinationURL to set
	 */
	public void setDocumentDestinationURL(String documentDestinationURL) {
		this.documentDestinationURL = documentDestinationURL;
	}

	/**
	 * @return the signatureParameters
	 */
	public AprSignatureParameters getSignatureParameters() {
		return signatureParameters;
	}

	/**
	 * @param signatureParameters the signatureParameters to set
	 */
	public void setSignatureParameters(AprSignatureParameters signatureParameters) {
		this.signatureParameters = signatureParameters;
	}

	/**
	 * @return the attachResponse
	 */
	public Boolean getAttachResponse() {
		return attachResponse;
	}

	/**
	 * @param attachResponse the attachResponse to set
	 */
	public void setAttachResponse(Boolean attachResponse) {
		this.attachResponse = attachResponse;
	}

	/**
	 * @return the encodedResponse
	 */
	public Boolean getEncodedResponse() {
		return encodedResponse;
	}

	/**
	 * @param encodedResponse the encodedResponse to set
	 */
	public void setEncodedResponse(Boolean encodedResponse) {
		this.encodedResponse = encodedResponse;
	}

	/**
	 * @return the errorRedirectURL
	 */
	public String getErrorRedirectURL() {
		return errorRedirectURL;
	}

	/**
	 * @param errorRedirectURL the errorRedirectURL to set
	 */
	public void setErrorRedirectURL(String errorRedirectURL) {
		this.errorRedirectURL = errorRedirectURL;
	}

	/**
	 * @return the visibleSignatureParameters
	 */
	public AprVisibleSignParameters getVisibleSignatureParameters() {
		return visibleSignatureParameters;
	}

	/**
	 * @param visibleSignatureParameters the visibleSignatureParameters to set
	 */
	public void setVisibleSignatureParameters(AprVisibleSignParameters visibleSignatureParameters) {
		this.visibleSignatureParameters = visibleSignatureParameters;
	}

	@Override
	public String toString() {
		// Builds a multi-line log view. Document bytes are never printed, only their count, so
		// large payloads stay out of the output.
		StringBuilder sb = new StringBuilder("\n--- Signature Request ---\n");
		sb.append("\tOrigin: \t\t[").append(this.documentOrigin).append("]");
		sb.append("\n\tOrigin URL: \t\t[").append(this.documentOriginURL).append("]");
		sb.append("\n\tName: \t\t\t").append(this.documentName);
		// Null data prints a placeholder, so toString works on requests whose file arrives by URL.
		if (this.documentData != null) {
			sb.append("\n\tData: \n\t\t\t\t\t[").append(this.documentData.length).append("] bytes");
		} else {
			sb.append("\n\tData: \t\t\t[~no data~]");
		}
		// The bracket opened here is closed only at the start of the Destination URL append, so
		// the response flag lines print inside it. Keep the two in step when editing.
		sb.append("\n\tDestination: \t\t[").append(this.documentDestination); //TODO: check if should be added local dest
		// The null check comes before unboxing; without it an unset flag throws
		// NullPointerException.
		if (this.attachResponse != null && this.attachResponse) {
			sb.append("\n\t Signed content in response.");
		} else {
			sb.append("\n\t Signed content not in response.");
		}
		if (this.encodedResponse != null && this.encodedResponse) {
			sb.append("\n\t Return encoded content.");
		}
		sb.append("]\n\tDestination URL: \t[").append(this.documentDestinationURL);
		sb.append("]\n\tErr Redirect URL: \t[").append(this.errorRedirectURL).append(']');
		// Nested objects print their own titled blocks. A missing one prints an empty marker
		// instead.
		if (signatureParameters != null) {
			sb.append("\n").append(this.signatureParameters.toString());
		} else {
			sb.append("\n\tSignature Parameters: \t[~empty~]");
		}
		if (visibleSignatureParameters != null) {
			sb.append("\n").append(this.visibleSignatureParameters.toString());
		} else {
			sb.append("\n\tVisible Signature Parameters: \t[~empty~]");
		}
		sb.append("\n------------------------");
		return sb.toString();
	}

}
