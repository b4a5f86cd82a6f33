/*
 * One PKCS#11 connection, read from the CA database or built from the user's form in
 * TokenTypeSelectOperation, then handed to the token adapter as library path and slot index.
 */
package rs.garvilio.apr.nexu.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A PKCS#11 connection: its alias, the library path and the slot list index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Pkcs11ConnectionInfo {
	private String alias;
	private String library;
	private int slotIndex;

	/**
	 * JAXB needs the no-argument constructor to create instances while unmarshalling.
	 */
	public Pkcs11ConnectionInfo() {
	}

	public Pkcs11ConnectionInfo(String alias, String library, int slotIndex) {
		this.alias = alias;
		this.library = library;
		this.slotIndex = slotIndex;
	}

	public String getAlias() {
		return alias;
	}

	public String getLibrary() {
		return library;
	}

	public int getSlotIndex() {
		return slotIndex;
	}

	/**
	 * The alias alone is what the connection combo shows for this entry.
	 */
	@Override
	public String toString() {
		return alias;
	}
}
