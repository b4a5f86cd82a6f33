package rs.garvilio.apr.nexu.smartcard.validation;

import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;

/**
 * Validates a key's certificate and records the outcome on the entry.
 */
public interface QualifiedCertificateValidator {

	void validateKey(ValidatedKeyEntry entry);
}
