/*
 * Picks the order in which revocation data is fetched: create() returns the library's OCSP-first
 * strategy when useOCSP is set and its CRL-first one otherwise, so the setters must be called
 * before create().
 */
package com.beltefen.libs.dss.signing.utils;

import eu.europa.esig.dss.spi.validation.CRLFirstRevocationDataLoadingStrategyFactory;
import eu.europa.esig.dss.spi.validation.OCSPFirstRevocationDataLoadingStrategyFactory;
import eu.europa.esig.dss.spi.validation.RevocationDataLoadingStrategy;
import eu.europa.esig.dss.spi.validation.RevocationDataLoadingStrategyFactory;

/**
 * Asks OCSP first when OCSP is used, CRL first otherwise.
 */
public class CustomRevocationDataLoadingStrategyFactory implements RevocationDataLoadingStrategyFactory {
    private boolean useOCSP;
    private boolean useCRL;

    @Override
    public RevocationDataLoadingStrategy create() {
        // Each call builds a new strategy; useOCSP starts false, so an unconfigured factory gives
        // CRL first.
        return useOCSP ? new OCSPFirstRevocationDataLoadingStrategyFactory().create()
                : new CRLFirstRevocationDataLoadingStrategyFactory().create();
    }

    public void setUseOCSP(boolean useOCSP) {
        this.useOCSP = useOCSP;
    }

    public void setUseCRL(boolean useCRL) {
        this.useCRL = useCRL;
    }
}
