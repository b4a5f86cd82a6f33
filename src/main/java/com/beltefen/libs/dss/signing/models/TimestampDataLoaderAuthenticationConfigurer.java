/*
 * A strategy for putting one kind of authentication onto a TimestampDataLoader. It comes with a
 * factory that picks the kind from plain settings. It also has a helper that wipes the loader's
 * earlier credentials and SSL settings, so each implementation starts from a known state.
 */
package com.beltefen.libs.dss.signing.models;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;

import java.security.KeyStore;

import org.apache.commons.lang3.StringUtils;

public interface TimestampDataLoaderAuthenticationConfigurer {
    TimestampDataLoader configure(TimestampDataLoader timestampDataLoader) throws Exception;

    /**
     * A non-blank username wins: with a username set and keystoreType PKCS12, a login configurer
     * is returned and the keystore arguments are ignored. Otherwise a non-blank keystoreType gives
     * the SSL configurer. If both are blank, null is returned, which means no authentication.
     */
    static TimestampDataLoaderAuthenticationConfigurer getAutoresolvedConfigurer(
            String timestampUrl, String timestampUsername, String timestampPassword,
            DSSDocument keystore, String keystorePassword, String keystoreType) {
        if (!StringUtils.isBlank(timestampUsername)) {
            TimestampDataLoaderLoginAuthenticationConfigurer configurer = new TimestampDataLoaderLoginAuthenticationConfigurer();
            configurer.setTimestampUrl(timestampUrl);
            configurer.setUsername(timestampUsername);
            configurer.setPassword(timestampPassword);
            return configurer;
        }

        if (!StringUtils.isBlank(keystoreType)) {
            TimestampDataLoaderSSLAuthenticationConfigurer configurer = new TimestampDataLoaderSSLAuthenticationConfigurer();
            configurer.setKeystore(keystore);
            configurer.setKeystoreType(keystoreType);
            configurer.setKeystorePassword(keystorePassword);
            return configurer;
        }

        return null; // без автентификација
    }

    /**
     * Mutates and returns the same loader. Both implementations call it before adding their own
     * settings, so switching from login to SSL, or back, leaves nothing of the previous mode
     * behind.
     */
    static TimestampDataLoader clearAuthenticationConfig(TimestampDataLoader timestampDataLoader) {
        timestampDataLoader.getAuthenticationMap().clear();
        timestampDataLoader.setPreemptiveAuthentication(false);
        timestampDataLoader.setSslTruststore(null);
        timestampDataLoader.setSslTruststorePassword(new char[0]);
        timestampDataLoader.setSslTruststoreType(KeyStore.getDefaultType());
        timestampDataLoader.setSslKeystore(null);
        timestampDataLoader.setSslKeystorePassword(new char[0]);
        timestampDataLoader.setSslKeystoreType(KeyStore.getDefaultType());
        timestampDataLoader.setKeyStoreAsTrustMaterial(false);
        timestampDataLoader.setSslProtocol(null);
        timestampDataLoader.setSupportedSSLProtocols(null);
        timestampDataLoader.setSupportedSSLCipherSuites(null);

        return timestampDataLoader;
    }
}
