/*
 * Decides whether a smart-card key's certificate is acceptable for qualified signing and records
 * the verdict on the ValidatedKeyEntry. validateKey runs a fixed sequence of protected checks.
 * Each check either returns or throws QualifiedCertifivateValidationException carrying localized
 * result, operation and reason texts, and the first throw stops the sequence. The trust-chain step
 * stores the issuer on the entry, and the revocation step reads it back, so the trust-chain step
 * must come first. Subclasses change the policy by overriding single checks, such as key usage or
 * the empty additionalNoJMBGPolicyCheck hook reached from the name checks.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.enumerations.QCType;
import eu.europa.esig.dss.enumerations.QCTypeEnum;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.extension.QcStatements;
import eu.europa.esig.dss.spi.DSSASN1Utils;
import eu.europa.esig.dss.spi.QcStatementUtils;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLToken;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

public class CommonCertificateValidator implements QualifiedCertificateValidator{
	
	private static final Logger logger = LoggerFactory.getLogger(CommonCertificateValidator.class);

	/**
	 * Trusted certificate pools, searched in iteration order for the direct issuer; never null
	 * after construction.
	 */
	private Collection<ValidationContextModel> validationContextList;
	/**
	 * Either source may be null, but checkRevocation reports an unknown revocation status when
	 * both are.
	 */
	private OCSPSource ocspSource;
	private CRLSource crlSource;
	
	/**
	 * Rejects only a null context list; an empty list is accepted, but then every certificate
	 * fails the trust-chain step.
	 */
	public CommonCertificateValidator(Collection<ValidationContextModel> list, OCSPSource ocspSource, CRLSource crlSource) {
		if(list == null) {
			throw new RuntimeException("Error creating token validator, validation context must not be null");
		}
		
		this.validationContextList = list;
		this.ocspSource = ocspSource;
		this.crlSource = crlSource;
	}

	@Override
	public void validateKey(ValidatedKeyEntry entry) {
		try {
			CertificateToken token = entry.getPrivateKey().getCertificate();
			
			checkIfSelfSigned(token);
			checkValidityRange(token);
			// The issuer is saved on the entry here because checkRevocation below reads it back
			// from the entry.
			entry.setIssuerToken(checkTrustChain(token));
			checkKeyUsage(token);
			checkQCStatements(token);
			// Runs after checkQCStatements, which has already thrown if the QC statements are
			// absent, so inspectFlags can read them without a null check.
			inspectFlags(token, entry);
			checkRevocation(token, entry.getIssuerToken());
		}catch(QualifiedCertifivateValidationException ex) {
			entry.setValid(false);
			entry.setInvalidResult(ex.getResult());
			entry.setInvalidCondition(ex.getOperation());
			entry.setInvalidReason(ex.getReason());
			return;
		}catch(Exception e) {
			logger.error("Error during validation of certificate " + entry.getPrivateKey().toString(), e);
			entry.setValid(false);
			entry.setInvalidResult(GlobalRBundle.getBundle().getString("certificate.validation.result.exception"));
			entry.setInvalidCondition(GlobalRBundle.getBundle().getString("certificate.validation.exception"));
			entry.setInvalidReason(e.getMessage());
			return;
		}
		// Reached only when every check returned normally.
		entry.setValid(true);
	}
	
	protected void checkValidityRange(CertificateToken token) {
		// Compared against the current system time, so the same certificate can pass now and fail
		// once its validity period ends.
		if(!token.isValidOn(new Date())) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.invalid"),
					GlobalRBundle.getBundle().getString("certificate.validation.timerange.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.timerange.reason"));
		}
	}
	
	protected void checkIfSelfSigned(CertificateToken token) {
		//Check for self signed
		if(token.isSelfSigned()) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.selfsigned"),
					GlobalRBundle.getBundle().getString("certificate.validation.selfsigned.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.selfsigned.reason"));
		}
		
	}
	
	
	//Return the issuer token used for certificate validation
	protected CertificateToken checkTrustChain(CertificateToken token) {
		// Returns the first pool certificate whose key verifies the token's signature, scanning
		// contexts and then pools in iteration order; only the direct issuer is tested.
		for(ValidationContextModel validationContext : validationContextList) {
			for(CertificateToken trustedToken : validationContext.getValidationPool()) {
				if(token.isSignedBy(trustedToken)) {
					return trustedToken;
				}
			}
		}
		//No trusted issuer found in any validation context
		throw new QualifiedCertifivateValidationException(
				GlobalRBundle.getBundle().getString("certificate.validation.result.untrusted"),
				GlobalRBundle.getBundle().getString("certificate.validation.untrusted.operation"),
				GlobalRBundle.getBundle().getString("certificate.validation.untrusted.reason"));
	}
	
	protected void checkKeyUsage(CertificateToken token) {
		//Check key usage (with are of the key chosen for signing present in the key usage)
		List<KeyUsageBit> kus = token.getKeyUsageBits();
		// Only NON_REPUDIATION is required; the other bits do not matter.
		if(!kus.contains(KeyUsageBit.NON_REPUDIATION)) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.keyusage.reason"));
		}
	}
	protected void checkPolicyOID(CertificateToken token) {
		//TO-DO implement Policy OID Check
	}
	
	protected void checkQCStatements(CertificateToken token) {
		QcStatements qcStatements = QcStatementUtils.getQcStatements(token);
		//Check QCTypes itself; a certificate without the QC statements extension has none
		if(qcStatements == null || !qcStatements.isQcCompliance() || !qcStatements.isQcQSCD()) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.qcstatement.reason"));
		}
	}

	protected void checkCertificateName(CertificateToken token) {
		// With a JMBG in the common name the certificate goes straight to the policy hook; without
		// one, all three extensions checked by checkForeignerExtensionObjects must be present
		// first. A malformed common name or JMBG throws from hasValidJMBG before either step.
		boolean hasJMBG = hasValidJMBG(token);
		
		if(!hasJMBG) {
			checkForeignerExtensionObjects(token);
		}
		
		additionalNoJMBGPolicyCheck(token, hasJMBG);
	}
	
	protected void checkForeignerExtensionObjects(CertificateToken token) {
		byte[] brojPasosa = token.getCertificate().getExtensionValue("1.3.6.1.0.1");
		byte[] imeDrzave = token.getCertificate().getExtensionValue("1.3.6.1.0.2");
		byte[] datumIsteka = token.getCertificate().getExtensionValue("1.3.6.1.0.3");
		// Only the presence of the extensions is tested; their contents are not parsed.
		if(brojPasosa != null && imeDrzave != null && datumIsteka != null){
			return;
		}
		
		throw new QualifiedCertifivateValidationException(
				GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
				GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
				GlobalRBundle.getBundle().getString("certificate.validation.jmbgextensionsabsent.reason"));
	}
	
	protected void additionalNoJMBGPolicyCheck(CertificateToken token, boolean hasJMBG) {
		//Empty-do nothing when not overriden
	}
	
	protected boolean hasValidJMBG(CertificateToken certificate) {
		String cnName = DSSASN1Utils.getSubjectCommonName(certificate);
		// Splits on single spaces, so the common name needs at least three parts; consecutive
		// spaces produce empty parts, and those still count.
		String [] nameParts = cnName.split(" ");
		if(nameParts.length < 3) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.cnformat.reason"));
		}
		// The JMBG is the text after the last hyphen of the third part, so a third part
		// "x-0101990710008" yields "0101990710008". A part with no hyphen means there is no JMBG,
		// and a trailing hyphen is a format error.
		String jikPart = nameParts[2];
		int jmbgIndex = jikPart.lastIndexOf('-');
		if(jmbgIndex < 0) {
			return false;
		}
		if(jmbgIndex == jikPart.length() - 1) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.cnformat.reason"));
		}
		String jmbg = jikPart.substring(jmbgIndex+1);
		validateJMBG(jmbg);
		return true;
	}
	
	//Validate JMBG (length, digits, date and control digit)
	protected void validateJMBG(String jmbg) {
		//Check is length is 13
		if(jmbg.length()  != 13) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.jmbglength.reason"));
		}
		//Check if all are digits
		int jmbgParts[] = new int[13];
		for(int i = 0; i < 13; i++) {
			if(!Character.isDigit(jmbg.charAt(i))) {
				throw new QualifiedCertifivateValidationException(
						GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
						GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
						GlobalRBundle.getBundle().getString("certificate.validation.jmbgnondigit.reason"));
			}
			// Digits are stored by position so that the date and checksum steps can index them.
			jmbgParts[i] = Integer.parseInt(String.valueOf(jmbg.charAt(i)));
		}
		//Day and month validaation
		if((jmbgParts[0]*10+jmbgParts[1]) > 31 || (jmbgParts[2]*10+jmbgParts[3]) > 12) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.jmbgbaddate.reason"));
		}
		//Special serials (8th and 9th digit both 6) skip the control digit check
		if(jmbgParts[7] == 6 && jmbgParts[8] == 6) {
			return;
		}
		//if control number is above 9, we normalize it to 0
		int controlNumber = 11 - (7*(jmbgParts[0]+jmbgParts[6]) + 
				  				  6*(jmbgParts[1]+jmbgParts[7]) + 
				  				  5*(jmbgParts[2]+jmbgParts[8]) +
				  				  4*(jmbgParts[3]+jmbgParts[9]) +
				  				  3*(jmbgParts[4]+jmbgParts[10]) +
				  				  2*(jmbgParts[5]+jmbgParts[11]))%11;
		// A remainder of 0 or 1 gives 11 or 10, and both become 0.
		if(controlNumber > 9) {
			controlNumber = 0;
		}
		if(controlNumber != jmbgParts[12]) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.jmbgcontrol.reason"));
		}
	}
	
	
	protected void checkRevocation(CertificateToken token, CertificateToken issuer) {
		//Validation data source request
		try {
			logger.debug("Checking certificate revocation...");
			// This runtime error is turned into a revocation-unknown rejection by the outer catch.
			if(ocspSource == null && crlSource == null) {
				throw new RuntimeException(GlobalRBundle.getBundle().getString("certificate.validation.revocation.error.norevocationsource"));
			}
			try {
				OCSPToken ocspResp = ocspSource.getRevocationToken(token, issuer);
				
				// A good OCSP status ends the check without consulting the CRL, and a revoked one
				// ends it as revoked. An unknown status, a response with no status, or no response
				// at all falls through to the CRL.
				if(ocspResp != null) {
					if(ocspResp.getStatus() != null && ocspResp.getStatus().isGood()) {
						logger.trace("CRL check returned true - certificate not revoked");
						return;
					}
					if(ocspResp.getStatus() != null && ocspResp.getStatus().isRevoked()) {
						logger.trace("OCSP check returned false - certificate IS revoked");
						throw new QualifiedCertifivateValidationException(
								GlobalRBundle.getBundle().getString("certificate.validation.result.revoked"),
								GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"),
								GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.ocsprevoked"));
					}
					logger.warn("OCSP check returned null - revocation unknown");
				}
				logger.trace("Certificate ocsp check didnt return anything.");
				
			}catch(QualifiedCertifivateValidationException revoked) {
				throw revoked;
			}catch(Exception ocspE) {
				// Any other OCSP error is logged, and the CRL lookup runs as if no response came
				// back.
				logger.error("Greska kod OCSP provere.", ocspE);
			}
			
			
			CRLToken crlResp = crlSource.getRevocationToken(token, issuer);
			if(crlResp != null) {
				// An invalid CRL becomes a revocation-unknown result through the outer catch, not
				// a revoked one.
				if(!crlResp.isValid()) {
					throw new RuntimeException("CRL check returned invalid CRL.");
				}
				if(crlResp.getStatus() != null && crlResp.getStatus().isGood()) {
					logger.trace("CRL check returned true - certificate not revoked");
					return;
				}
				// Any non-null status that is not good counts as revoked.
				if(crlResp.getStatus() != null) {
					throw new QualifiedCertifivateValidationException(
							GlobalRBundle.getBundle().getString("certificate.validation.result.revoked"),
							GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"),
							GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.crlrevoked"));
				}
				logger.warn("CRL unknown.");
			}
			// Reached when there is no CRL response or it has no status; the outer catch reports
			// this as revocation unknown.
			throw new RuntimeException(GlobalRBundle.getBundle().getString("certificate.validation.revocation.error.nocrl"));
			
		}catch(QualifiedCertifivateValidationException ex) {
			//Propagate on up
			throw ex;
		}catch(Exception e) {
			//Any other failure leaves the revocation status unknown
			logger.debug("Error while checking revocation", e);
			// The exception's message is appended to the localized reason text.
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.revocationunknown"),
					GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.error") + e.getMessage());
		}
	}


	/**
	 * The sign and seal flags are set independently, so a certificate may carry both, one or
	 * neither without failing validation.
	 */
	private void inspectFlags(CertificateToken token, ValidatedKeyEntry entry) {
		QcStatements qcStatements = QcStatementUtils.getQcStatements(token);
		List<QCType> qcTypeList = qcStatements.getQcTypes();
		
		boolean isSign = qcTypeList.contains(QCTypeEnum.QCT_ESIGN);
		boolean isSeal = qcTypeList.contains(QCTypeEnum.QCT_ESEAL);
		
		entry.setSignFlag(isSign);
		entry.setSealFlag(isSeal);
	}
}
