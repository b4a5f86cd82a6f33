/*
 * Each constant pairs a code and a label; LocalSigningService.error sends both in the JSON of a
 * failed request.
 */
package lu.nowina.nexu.api.flow;

/**
 * Statuses of a failed signing operation, as the portal's page is told them.
 */
public enum AprOperationStatus {
	/**
	 * The hundreds digit of the code marks the stage: 0 the wizard, 1 download, 2 signing, 3
	 * saving and 4 upload.
	 */
	SIGNATURE_WIZARD_EXCEPTION("APR-001", "Greska u toku potpisivanja"),
	DOCUMENT_DOWNLOAD_EXCEPTION("APR-101", "Greska kod preuzimanja dokumenta"),
	DOCUMENT_DOWNLOAD_FAIL("APR-102", "Server nije vratio dokument"),
	DOCUMENT_SIGN_EXCEPTION("APR-201", "Greska kod potpisivanja dokumenta"),
	DOCUMENT_SAVE_EXCEPTION("APR-301", "Greska kod snimanja dokumenta"),
	DOCUMENT_UPLOAD_EXCEPTION("APR-401", "Greska kod slanja dokumenta"),
	DOCUMENT_UPLOAD_FAIL("APR-402", "Server nije prihvatio dokument");

	private final String code;
	private final String label;

	AprOperationStatus(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
