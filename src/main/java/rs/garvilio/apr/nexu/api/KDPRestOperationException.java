/*
 * Adds the server's RestOperationResponse to a KDPException, without a cause;
 * LocalSigningService.sign reports only its status and message.
 */
package rs.garvilio.apr.nexu.api;

import lu.nowina.nexu.api.flow.AprOperationStatus;

/**
 * A failed HTTP operation, with the server's answer.
 */
public class KDPRestOperationException extends KDPException {
	private static final long serialVersionUID = 1L;

	private final RestOperationResponse response;

	public KDPRestOperationException(AprOperationStatus status, String message, RestOperationResponse response) {
		super(status, message);
		this.response = response;
	}

	public RestOperationResponse getResponse() {
		return response;
	}
}
