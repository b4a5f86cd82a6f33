package rs.garvilio.apr.nexu.smartcard;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the cards present in the PC/SC readers.
 */
public class SmartcardDetector {
	private static final Logger logger = LoggerFactory.getLogger(SmartcardDetector.class);

	/**
	 * Every reader with a card present. No PC/SC service, no reader or no card gives an empty list.
	 */
	public List<DetectedCard> detectCards() {
		List<DetectedCard> detected = new ArrayList<>();
		List<CardTerminal> terminals;
		try {
			terminals = TerminalFactory.getDefault().terminals().list();
		} catch (Exception e) {
			logger.info("No smart card readers: {}", e.getMessage());
			return detected;
		}
		for (int i = 0; i < terminals.size(); i++) {
			CardTerminal terminal = terminals.get(i);
			try {
				if (terminal.isCardPresent()) {
					Card card = terminal.connect("*");
					String atr = HexFormat.of().withUpperCase().formatHex(card.getATR().getBytes());
					card.disconnect(false);
					detected.add(new DetectedCard(terminal.getName(), i, atr));
				}
			} catch (Exception e) {
				logger.warn("Error reading the card in reader {}", terminal.getName(), e);
			}
		}
		return detected;
	}
}
