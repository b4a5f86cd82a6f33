/*
 * A checked exception carrying an AprOperationStatus; LocalSigningService.sign answers it with a
 * 500 JSON error holding the status's code, label and the message.
 */
package rs.garvilio.apr.nexu.api;

import lu.nowina.nexu.api.flow.AprOperationStatus;

/**
 * A failed operation, with the status the portal's page is told.
 */
public class KDPException extends Exception {
	private static final long serialVersionUID = 1L;

	private final AprOperationStatus status;

	public KDPException(AprOperationStatus status, String message) {
		super(message);
		this.status = status;
	}

	public KDPException(AprOperationStatus status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public AprOperationStatus getStatus() {
		return status;
	}
}
