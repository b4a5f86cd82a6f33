/*
 * JAXB root of the truststore: a truststore element with a version and a trust-list of trust
 * entries, each bound to TrustEntity. The list is created empty at construction.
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
 * The truststore: for each certification authority, its policy OIDs and trusted certificates.
 */
@XmlRootElement(name = "truststore")
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationDatastore {
	/**
	 * Boxed Double, null when the document gives no version.
	 */
	private Double version;

	@XmlElementWrapper(name = "trust-list")
	@XmlElement(name = "trust")
	private List<TrustEntity> trustEntityList = new ArrayList<>();

	public Double getVersion() {
		return version;
	}

	public List<TrustEntity> getTrustEntityList() {
		return trustEntityList;
	}
}
