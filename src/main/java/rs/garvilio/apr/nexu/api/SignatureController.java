package rs.garvilio.apr.nexu.api;

/**
 * Signs documents for the portal's requests.
 */
public interface SignatureController {

	void setupDataLoaders();

	AprSignatureResponse signDocumentWizard(AprSignatureRequest signatureRequest) throws Exception;

	Double getCaDatabaseVersion();

	Double getTrustStoreVersion();
}
