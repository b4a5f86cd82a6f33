/*
 * Applies one issuer's validation policy by reusing the common checks and overriding two of them.
 * The key-usage override still rejects every certificate that lacks NON_REPUDIATION, whatever the
 * DIGITAL_SIGNATURE bit holds. The policy hook ties a fixed certificate-policy OID to the JMBG
 * outcome that the inherited name checks compute.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.extension.CertificatePolicies;
import eu.europa.esig.dss.model.x509.extension.CertificatePolicy;
import eu.europa.esig.dss.spi.CertificateExtensionsUtils;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

public class PostaCertificateValidator extends CommonCertificateValidator {
	
	public PostaCertificateValidator(Collection<ValidationContextModel> list, OCSPSource ocspSource, CRLSource crlSource) {
		super(list, ocspSource, crlSource);
	}
	
	@Override
	protected void checkKeyUsage(CertificateToken token) {
		//Check key usage (with are of the key chosen for signing present in the key usage)
		List<KeyUsageBit> kus = token.getKeyUsageBits();
		// The first operand alone is true whenever NON_REPUDIATION is missing, so the whole
		// condition is false only when that bit is present.
		if(!kus.contains(KeyUsageBit.NON_REPUDIATION) && (!kus.contains(KeyUsageBit.DIGITAL_SIGNATURE) || !kus.contains(KeyUsageBit.NON_REPUDIATION))) {
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString("certificate.validation.keyusage.reason"));
		}
	}
	
	@Override
	protected void additionalNoJMBGPolicyCheck(CertificateToken token, boolean hasJmbg) {
		// Certificates with a JMBG must not list this policy OID, and those without one must list
		// it.
		String foreignerPolicyOID = "1.3.6.1.4.1.15672.10.136.1.0";
		if(foreignerPolicyOID != null) {
			CertificatePolicies certificatePolicies = CertificateExtensionsUtils.getCertificatePolicies(token); 
			List<CertificatePolicy> policies = certificatePolicies.getPolicyList();
			// Only the policy OIDs are compared; any qualifiers are ignored.
			List<String> contextPolicyIdentifiers = policies.stream().map(e -> e.getOid()).collect(Collectors.toList());
			
			// hasJmbg comes from checkCertificateName, which has already required the
			// foreign-identity extensions in the no-JMBG case.
			if(hasJmbg) {
				//Policy must not be present -->
				if(contextPolicyIdentifiers.contains(foreignerPolicyOID)){
					//Policy should not be present since there is a jmbg
					throw new QualifiedCertifivateValidationException(
							GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
							GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
							GlobalRBundle.getBundle().getString("certificate.validation.nojmbgpolicypresent.reason"));
				}
				return;
			}else {
				if(!contextPolicyIdentifiers.contains(foreignerPolicyOID)) {
					//Policy should be present since there is no jmbg
					throw new QualifiedCertifivateValidationException(
							GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
							GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
							GlobalRBundle.getBundle().getString("certificate.validation.nojmbgpolicyabsent.reason"));
				}
			}
		}
	}
}
