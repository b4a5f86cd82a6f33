/*
 * JAXB-bound entry of the CA database for one certification authority. Field access maps each
 * private field to an element, and the two lists come wrapped in atr-list and platform-list
 * elements. Both lists are created empty at construction, so the getters return a list even before
 * anything is bound.
 */
package rs.garvilio.apr.nexu.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;

/**
 * One certification authority: the ATRs of its cards (hex) and its token connections by platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateAuthorityToken {
	private SerbianCertificationAuthority id;
	private String alias;

	@XmlElementWrapper(name = "atr-list")
	@XmlElement(name = "atr")
	private List<String> knownATRs = new ArrayList<>();

	@XmlElementWrapper(name = "platform-list")
	@XmlElement(name = "platform")
	private List<TokenConnectionInfo> tokenPlatforms = new ArrayList<>();

	public SerbianCertificationAuthority getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Hex strings as written in the XML; TokenTypeDescriptor.isKnownCard compares them to a card's
	 * ATR ignoring case.
	 */
	public List<String> getKnownATRs() {
		return knownATRs;
	}

	public List<TokenConnectionInfo> getTokenPlatforms() {
		return tokenPlatforms;
	}
}
