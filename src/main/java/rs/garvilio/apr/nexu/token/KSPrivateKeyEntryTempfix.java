package rs.garvilio.apr.nexu.token;

import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.security.KeyStore;

/**
 * Temporary fix that keeps its own copy of the alias given to the constructor.
 *
 */
@Deprecated
public class KSPrivateKeyEntryTempfix extends KSPrivateKeyEntry {

	private final String alias;

	/**
	 * Keeps its own copy of the alias so getAlias answers from this class rather than from the
	 * superclass.
	 */
	public KSPrivateKeyEntryTempfix(String alias, KeyStore.PrivateKeyEntry privateKeyEntry) {
		super(alias, privateKeyEntry);
		this.alias = alias;
	}

	/**
	 * Returns the alias passed to the constructor.
	 */
	@Override
	public String getAlias() {
		return alias;
	}
}
