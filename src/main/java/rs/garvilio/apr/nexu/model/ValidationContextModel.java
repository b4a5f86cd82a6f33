package rs.garvilio.apr.nexu.model;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.util.List;
import java.util.Map;

/**
 * What one certification authority's certificates are validated against: its policy OIDs and its
 * trusted issuer certificates.
 */
public class ValidationContextModel {
	private final List<String> policyList;
	private final List<CertificateToken> validationPool;
	private final Map<String, Object> exData;

	public ValidationContextModel(List<String> policyList, List<CertificateToken> validationPool, Map<String, Object> exData) {
		this.policyList = policyList;
		this.validationPool = validationPool;
		this.exData = exData;
	}

	public List<CertificateToken> getValidationPool() {
		return validationPool;
	}

}
