package rs.garvilio.apr.nexu.smartcard;

/**
 * A card present in a reader, with its ATR in the upper-case hex form the CA database uses.
 */
public class DetectedCard {
	private final String readerName;
	private final int readerIndex;
	private final String atr;

	public DetectedCard(String readerName, int readerIndex, String atr) {
		this.readerName = readerName;
		this.readerIndex = readerIndex;
		this.atr = atr;
	}

	public String getAtr() {
		return atr;
	}

	@Override
	public String toString() {
		return readerName + " #" + readerIndex + " [" + atr + "]";
	}
}
