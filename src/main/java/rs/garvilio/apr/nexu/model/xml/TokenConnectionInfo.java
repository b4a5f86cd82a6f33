/*
 * Recursive platform node of the CA database: a family-level entry can nest specific-platform
 * entries of the same type, each with its own pkcs11-list. Unlike the list fields of the other
 * model classes, both lists here have no initial value. They stay null unless JAXB fills them, so
 * callers have to check for null.
 */
package rs.garvilio.apr.nexu.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

import lu.nowina.nexu.api.OS;

/**
 * Token connections of one platform family or, nested, of one named system of that family.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenConnectionInfo {
	private OS family;
	private String name;

	@XmlElementWrapper(name = "specific-platform-list")
	@XmlElement(name = "platform")
	private List<TokenConnectionInfo> specificPlatformList;

	@XmlElementWrapper(name = "pkcs11-list")
	@XmlElement(name = "pkcs11")
	private List<Pkcs11ConnectionInfo> pkcs11ConnectionList;

	public OS getFamily() {
		return family;
	}

	public String getName() {
		return name;
	}

	public List<TokenConnectionInfo> getSpecificPlatformList() {
		return specificPlatformList;
	}

	public List<Pkcs11ConnectionInfo> getPkcs11ConnectionList() {
		return pkcs11ConnectionList;
	}
}
