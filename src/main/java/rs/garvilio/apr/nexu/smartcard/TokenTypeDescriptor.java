/*
 * Runtime form of one CA database entry, with its ATRs and PKCS#11 connections filled in through
 * the setters. TokenTypeSelectOperation lists these in its type combo. It preselects the first
 * whose isKnownCard matches a detected card and offers its connections for the chosen type.
 */
package rs.garvilio.apr.nexu.smartcard;

import java.util.ArrayList;
import java.util.List;

import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;

/**
 * A certification authority's token type on this system: the ATRs of its cards and its PKCS#11
 * connections.
 */
public class TokenTypeDescriptor {
	private final SerbianCertificationAuthority id;
	private final String alias;
	/**
	 * The setters may replace either list with null; isKnownCard checks the ATR list for that and
	 * toPrettyString checks the connection list.
	 */
	private List<String> knownATRs = new ArrayList<>();
	private List<Pkcs11ConnectionInfo> pkcs11TokenConnections = new ArrayList<>();

	public TokenTypeDescriptor(SerbianCertificationAuthority id, String alias) {
		this.id = id;
		this.alias = alias;
	}

	public SerbianCertificationAuthority getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public void setKnownATRs(List<String> knownATRs) {
		this.knownATRs = knownATRs;
	}

	public List<Pkcs11ConnectionInfo> getPkcs11TokenConnections() {
		return pkcs11TokenConnections;
	}

	public void setPkcs11TokenConnections(List<Pkcs11ConnectionInfo> pkcs11TokenConnections) {
		this.pkcs11TokenConnections = pkcs11TokenConnections;
	}

	/**
	 * Whether the card's ATR is one of this type's, ignoring case.
	 */
	public boolean isKnownCard(DetectedCard card) {
		if (knownATRs != null) {
			for (String atr : knownATRs) {
				// DetectedCard produces upper-case hex while the database may hold either case, so
				// a stored 3b6f matches a detected 3B6F.
				if (atr.equalsIgnoreCase(card.getAtr())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tab-indented, multi-line text with one line per PKCS#11 connection; a null ATR list prints
	 * as null.
	 */
	public String toPrettyString() {
		StringBuilder sb = new StringBuilder("\tToken type: ").append(id).append(" (").append(alias).append(")");
		sb.append("\n\tKnown ATRs: ").append(knownATRs);
		if (pkcs11TokenConnections != null) {
			for (Pkcs11ConnectionInfo connection : pkcs11TokenConnections) {
				sb.append("\n\tPKCS#11: ").append(connection.getAlias()).append(" [").append(connection.getLibrary())
						.append(", slot ").append(connection.getSlotIndex()).append("]");
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// The alias is the label the type combo shows for this entry.
		return alias;
	}
}
