package rs.garvilio.apr.nexu.smartcard.validation;

/**
 * A certificate that failed a validation check: the result, the check that failed and why.
 */
public class QualifiedCertifivateValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String result;
	private final String operation;
	private final String reason;

	public QualifiedCertifivateValidationException(String result, String operation, String reason) {
		super(result + ": " + reason);
		this.result = result;
		this.operation = operation;
		this.reason = reason;
	}

	public String getResult() {
		return result;
	}

	public String getOperation() {
		return operation;
	}

	public String getReason() {
		return reason;
	}
}
