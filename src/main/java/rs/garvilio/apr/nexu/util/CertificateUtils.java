/*
 * Reads display fields and qualified-statement identifiers from an X.509 certificate by plain
 * string search over the subject and issuer distinguished names and by decoding the qcStatements
 * extension. ExtractCertificateInfo calls getAttributeFromSubjectDN once per attribute and passes
 * the common name through extractPersonNameFromCN. getOids works only on the raw extension bytes.
 * All methods are static and keep no state.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSASN1Utils;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

import rs.garvilio.apr.nexu.model.CertificateInfo;

public class CertificateUtils {

	
	public static CertificateInfo ExtractCertificateInfo(CertificateToken token) {
		
		CertificateInfo podaci = new CertificateInfo();
		String subject = token.getSubject().getPrincipal().toString();
		
		
		// The common name is cut to its first two words, and only when it has three or more words;
		// otherwise CN is set to null.
		podaci.setCN(extractPersonNameFromCN(getAttributeFromSubjectDN(subject, "CN")));
		podaci.setGivenName(getAttributeFromSubjectDN(subject, "GIVENNAME"));
		podaci.setSurname(getAttributeFromSubjectDN(subject, "SURNAME"));
		// The pseudonym is searched by its dotted attribute type rather than by a keyword.
		podaci.setPseudonym(getAttributeFromSubjectDN(subject, "2.5.4.65"));

		
		String issuer = token.getIssuerX500Principal().toString();
		String issuerO = getAttributeFromSubjectDN(issuer, "O");
		// Falls back to the issuer's CN when the issuer has no O attribute or it is empty.
		if (issuerO == null || issuerO.isEmpty()) {
			issuerO = getAttributeFromSubjectDN(issuer, "CN");
		}
		podaci.setIssuer(issuerO);	
		
		return podaci;
	}
	
	
	/**
	 * Splits on single spaces, so "A B C" gives "A B", while "A B" or null gives null; a double
	 * space yields an empty token that still counts.
	 */
	public static String extractPersonNameFromCN(String commonName) {
		if (commonName != null) {			
			String[] tokens = commonName.split(" ");
			if (tokens.length > 2) {
				return tokens[0] + " " + tokens[1]; 
				
			} 
		}
		
		return null;
	}
	
	/**
	 * Returns the text after the first standalone "attr=" up to the next comma, or to the end of
	 * the string, or null if there is none. The match is case-sensitive, and subjectDN must not be
	 * null.
	 */
	public static String getAttributeFromSubjectDN(String subjectDN, String attr) {

	    String attrubute = attr + "=";
	    int index = subjectDN.indexOf(attrubute);
	    if (index == -1) {
	        return null;
	    }
	    // A match preceded by a letter is the tail of a longer keyword: when looking for "NAME=",
	    // a hit inside "SURNAME=X, NAME=Y" is skipped, and the search resumes after the next comma
	    // and finds the standalone "NAME=".
	    if (index > 0) {
	        while (index != -1 && Character.isLetter(subjectDN.charAt(index - 1))) {
	            // moramo da proveramo jos jednu pojavu
	            index += attrubute.length();
	            int stop = subjectDN.indexOf(",", index);
	            // nije nadjena sledeca pojava
	            if (stop == -1) {
	                // No comma after a rejected match means no further attributes remain to
	                // search.
	                return null;
	            }
	            index = subjectDN.indexOf(attrubute, stop + 1);
	            
	        }
	        if (index == -1) {
	            return null;
	        }

	    } 

	    index += attrubute.length();
	    int stop = subjectDN.indexOf(",", index);
	    if (stop == -1) { // nema zareza
	        return subjectDN.substring(index);
	    }

	    return subjectDN.substring(index, stop);
	}
	
	 public static List<String> getOids(CertificateToken token) {
		List<String> oids = new ArrayList<>();

		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, which the next
		// call unwraps into the statement sequence.
		byte[] qcStatementsExtension = token.getCertificate().getExtensionValue(Extension.qCStatements.getId());
		if (qcStatementsExtension == null || qcStatementsExtension.length == 0) {
			return oids;
		}

		ASN1Sequence qcStatementsSeq = DSSASN1Utils.getAsn1SequenceFromDerOctetString(qcStatementsExtension);
		for (int i = 0; i < qcStatementsSeq.size(); i++) {
			QCStatement statement = QCStatement.getInstance(qcStatementsSeq.getObjectAt(i));
			// Yields each statement's identifier in extension order; a certificate without the
			// extension gives an empty list.
			if (statement!=null) {
				oids.add(statement.getStatementId().getId());
			}
		}

		return oids;
	}
}
