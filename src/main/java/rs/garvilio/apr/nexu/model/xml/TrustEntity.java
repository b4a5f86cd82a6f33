/*
 * Truststore entry binding one certification authority to its policy OIDs and its trusted
 * certificates. Each certificate is a Base64 DER string in a certificate element. Both lists have
 * no initial value and stay null unless JAXB binds them. This class keeps the certificates as
 * strings; the CertificateToken objects held by ValidationContextModel are built from them
 * elsewhere.
 */
package rs.garvilio.apr.nexu.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;

/**
 * A certification authority's policy OIDs and trusted certificates (Base64 DER).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TrustEntity {
	private SerbianCertificationAuthority id;

	@XmlElementWrapper(name = "policy-list")
	@XmlElement(name = "policy")
	private List<String> policyList;

	@XmlElementWrapper(name = "certificate-list")
	@XmlElement(name = "certificate")
	private List<String> x509CertificateList;

	public SerbianCertificationAuthority getId() {
		return id;
	}

	public List<String> getPolicyList() {
		return policyList;
	}

	public List<String> getX509CertificateList() {
		return x509CertificateList;
	}
}
