/*
 * Opens a PKCS#11 token through the DSS base token class, supplying its own provider configuration
 * and teardown. The constructor keeps the slot index so that buildConfig, which overrides the base
 * class hook, can write it as slotListIndex. buildConfig also writes the escaped library path and
 * a unique name. close logs out of the provider when it supports login, clears it and removes it
 * from the Java security providers, logging failures instead of throwing them.
 */
package rs.garvilio.apr.nexu.token;

import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.security.AuthProvider;
import java.security.Provider;
import java.security.Security;
import java.util.UUID;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11SignatureTokenAprAdapter extends Pkcs11SignatureToken {

	private static final Logger logger = LoggerFactory.getLogger(Pkcs11SignatureTokenAprAdapter.class);
	/**
	 * New line
	 */
	private static final String NEW_LINE = "\n";
	/**
	 * Double quote
	 */
	private static final String DOUBLE_QUOTE = "\"";
	private int slotListIndex;

	public Pkcs11SignatureTokenAprAdapter(String pkcs11lib, PasswordInputCallback callback, int slotIndex) {
		super(pkcs11lib, callback, slotIndex);
		this.slotListIndex = slotIndex;
	}

	@Override
	protected String buildConfig() {
		String aPKCS11LibraryFileName = this.getPkcs11Path();
		aPKCS11LibraryFileName = escapePath(aPKCS11LibraryFileName);
		StringBuilder pkcs11Config = new StringBuilder();
		// The random UUID gives each built configuration a distinct name, so two tokens never
		// share one name.
		pkcs11Config.append("name = SmartCard").append(UUID.randomUUID());
		// The escaped path is quoted so that spaces inside it stay part of the library value.
		pkcs11Config.append(NEW_LINE).append("library = ").append(DOUBLE_QUOTE).append(aPKCS11LibraryFileName).append(DOUBLE_QUOTE);
		pkcs11Config.append(NEW_LINE).append("slotListIndex = ").append(slotListIndex);
		String pkcs11ConfigString = pkcs11Config.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Pkcs11 provider config: \n" + pkcs11ConfigString);
		}
		return pkcs11ConfigString;
	}


	@Override
	public void close() {

		// smart card provider
		Provider provider = this.getProvider();

		if (provider != null) {
			try {
				// Logout is tried only for an AuthProvider, and a LoginException is logged so the
				// rest of the cleanup still runs.
				if (provider instanceof AuthProvider) {
					((AuthProvider) provider).logout();
				}
			} catch (LoginException e) {
				logger.error("LoginException on logout of '" + provider.getName() + "'", e);
			}

			provider.clear();
			try {
				// A SecurityException from removal is logged instead of being thrown, so close
				// itself does not fail.
				Security.removeProvider(provider.getName());
			} catch (SecurityException e) {
				logger.error("Unable to remove provider '" + provider.getName() + "'", e);
			}
			provider = null;
		}
	}

}
