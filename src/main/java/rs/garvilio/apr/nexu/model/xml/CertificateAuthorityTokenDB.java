/*
 * JAXB root of the CA token database: a ca-database element holding a version and a ca-list of ca
 * entries, each bound to CertificateAuthorityToken. Field access binds the private fields
 * directly, and the list exists from construction.
 */
package rs.garvilio.apr.nexu.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The CA token database: how each certification authority's cards are recognised and reached.
 */
@XmlRootElement(name = "ca-database")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateAuthorityTokenDB {
	/**
	 * Boxed, so a document without a version element leaves it null.
	 */
	private Double version;

	@XmlElementWrapper(name = "ca-list")
	@XmlElement(name = "ca")
	private List<CertificateAuthorityToken> certificateAuthorities = new ArrayList<>();

	public Double getVersion() {
		return version;
	}

	public List<CertificateAuthorityToken> getCertificateAuthorities() {
		return certificateAuthorities;
	}
}
