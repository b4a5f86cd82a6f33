/*
 * Sets up client-certificate authentication for the timestamp server by giving the loader a
 * keystore, its password and its type. configure requires a keystore type, clears the loader's
 * earlier authentication and then installs these values.
 */
package com.beltefen.libs.dss.signing.models;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampDataLoaderSSLAuthenticationConfigurer implements TimestampDataLoaderAuthenticationConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimestampDataLoaderSSLAuthenticationConfigurer.class);
    private static final String KEYSTORE_TYPE_WINDOWS_MY = "Windows-MY";

    private DSSDocument keystore;
    private String keystorePassword;
    private String keystoreType;

    @Override
    public TimestampDataLoader configure(TimestampDataLoader timestampDataLoader) {
        if (StringUtils.isBlank(keystoreType)) {
            throw new RuntimeException("KeystoreType не сме бити празан!");
        }

        // For the Windows-MY type, whose keys come from the Windows certificate store rather than
        // a file, a missing keystore is replaced by an empty in-memory document. The replacement
        // is written back to the field, so it stays for later calls. Any other type with a null
        // keystore is let through with only a warning.
        this.keystore = (this.keystore == null && StringUtils.equals(this.keystoreType, KEYSTORE_TYPE_WINDOWS_MY)) ? new InMemoryDocument(new byte[0]) : this.keystore;
        if (this.keystore == null) {
            LOGGER.warn("Keystore је NULL; без њега аутентификација се неће догодити. Ако очекујете load keystore-а са овим празним параметром, размотрите да га поставите на new InMemoryDocument(new byte[0])");
        }
        // A blank password becomes null rather than an empty array.
        char[] keystorePassword = StringUtils.isBlank(this.keystorePassword) ? null : this.keystorePassword.toCharArray();

        timestampDataLoader = TimestampDataLoaderAuthenticationConfigurer.clearAuthenticationConfig(timestampDataLoader);
        // These are set after the clear, so the reset defaults do not overwrite them.
        timestampDataLoader.setSslKeystore(this.keystore);
        timestampDataLoader.setSslKeystorePassword(keystorePassword);
        timestampDataLoader.setSslKeystoreType(this.keystoreType);

        return timestampDataLoader;
    }

    public void init() {}
    public void destroy() {}

    public void setKeystore(DSSDocument keystore) {
        this.keystore = keystore;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }
}
