package rs.garvilio.apr.nexu.api;

/**
 * Signature parameters of a request; each value is a DSS name and null when the request leaves it
 * to the configuration.
 */
public class AprSignatureParameters {
	/** A SignatureLevel name, such as PAdES-BASELINE-B. */
	private String level;
	/** A SignaturePackaging name. */
	private String packaging;
	/** A digest algorithm name. */
	private String digestAlgo;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getPackaging() {
		return packaging;
	}

	public void setPackaging(String packaging) {
		this.packaging = packaging;
	}

	public String getDigestAlgo() {
		return digestAlgo;
	}

	public void setDigestAlgo(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("\n--- Signature Parameters ---\n");
		sb.append("\tLevel: \t").append(this.level);
		sb.append("\n\tPackaging: \t").append(this.packaging);
		sb.append("\n\tDigest: \t").append(this.digestAlgo);
		sb.append("\n------------------------");
		return sb.toString();
	}
}
