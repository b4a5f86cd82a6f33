/*
 * A plain holder of name parts read from a certificate; each field is null until its setter runs,
 * and nothing checks the values.
 */
package rs.garvilio.apr.nexu.model;

/**
 * Names read from a certificate for the visible signature; a missing one is null.
 */
public class CertificateInfo {
	private String CN;
	private String givenName;
	private String surname;
	private String pseudonym;
	private String issuer;

	public String getCN() {
		return CN;
	}

	/**
	 * The parameter cN differs in case from the field CN, so the assignment needs no this.
	 */
	public void setCN(String cN) {
		CN = cN;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getPseudonym() {
		return pseudonym;
	}

	public void setPseudonym(String pseudonym) {
		this.pseudonym = pseudonym;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
}
