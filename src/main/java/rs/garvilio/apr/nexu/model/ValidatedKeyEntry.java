/*
 * Wraps a private key entry together with the outcome of a validity check. valid stays null until
 * setValid records a verdict, and the three invalid strings hold details of a failed check.
 * issuerToken holds the issuer certificate once it is set, and both the seal and sign flags start
 * false.
 */
package rs.garvilio.apr.nexu.model;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSASN1Utils;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

public class ValidatedKeyEntry {
    private DSSPrivateKeyEntry privateKey;
    private CertificateToken issuerToken;
    Boolean valid = null;
    String invalidResult;
    String invalidCondition;
    String invalidReason;
	boolean sealFlag;
	boolean signFlag;
    
    public ValidatedKeyEntry(DSSPrivateKeyEntry key) {
        this.privateKey = key;
        this.valid = null;
        this.issuerToken = null;
        this.sealFlag = false;
        this.signFlag = false;
    }
    
    public DSSPrivateKeyEntry getPrivateKey() {
        return privateKey;
    }
    
    /**
     * Boxed so that null, the value set by the constructor, stays distinct from a recorded true or
     * false.
     */
    public Boolean isValid() {
        return valid;
    }
    
    public void setValid(Boolean valid) {
        this.valid = valid;
    }
    
    /**
     * Uses the subject common name of the key's certificate as display text, so the wrapped key
     * must not be null when this is called.
     */
    @Override
    public String toString() {
        return DSSASN1Utils.getSubjectCommonName(privateKey.getCertificate());
    }

	public String getInvalidResult() {
		return invalidResult;
	}

	public void setInvalidResult(String invalidResult) {
		this.invalidResult = invalidResult;
	}

	public String getInvalidCondition() {
		return invalidCondition;
	}

	public void setInvalidCondition(String invalidCondition) {
		this.invalidCondition = invalidCondition;
	}

	public String getInvalidReason() {
		return invalidReason;
	}

	public void setInvalidReason(String invalidReason) {
		this.invalidReason = invalidReason;
	}

	public CertificateToken getIssuerToken() {
		return issuerToken;
	}

	public void setIssuerToken(CertificateToken issuerToken) {
		this.issuerToken = issuerToken;
	}

	public boolean isSealFlag() {
		return sealFlag;
	}

	public void setSealFlag(boolean sealFlag) {
		this.sealFlag = sealFlag;
	}

	public boolean isSignFlag() {
		return signFlag;
	}

	public void setSignFlag(boolean signFlag) {
		this.signFlag = signFlag;
	}
    
}
