/*
 * Collapses a DSS signature level into its baseline profile and drops which format it belongs to
 * (XAdES, CAdES, PKCS7, PAdES or JAdES).
 */
package com.beltefen.libs.dss.signing.models;

import eu.europa.esig.dss.enumerations.SignatureLevel;

public enum BasicSignatureLevel {
    BASELINE_B,
    BASELINE_T,
    BASELINE_LT,
    BASELINE_LTA;

    /**
     * Each group of fall-through cases shares one return, so PAdES_BASELINE_LTA and
     * CAdES_BASELINE_LTA both give BASELINE_LTA. Any level not listed here, such as a non-baseline
     * one, leaves the switch and gets null. A null argument throws NullPointerException when the
     * switch reads it.
     */
    public static BasicSignatureLevel valueBySignatureLevel(SignatureLevel level) {
        switch (level) {
            case XAdES_BASELINE_B:
            case CAdES_BASELINE_B:
            case PKCS7_B:
            case PAdES_BASELINE_B:
            case JAdES_BASELINE_B:
                return BASELINE_B;
            case XAdES_BASELINE_T:
            case CAdES_BASELINE_T:
            case PKCS7_T:
            case PAdES_BASELINE_T:
            case JAdES_BASELINE_T:
                return BASELINE_T;
            case XAdES_BASELINE_LT:
            case CAdES_BASELINE_LT:
            case PKCS7_LT:
            case PAdES_BASELINE_LT:
            case JAdES_BASELINE_LT:
                return BASELINE_LT;
            case XAdES_BASELINE_LTA:
            case CAdES_BASELINE_LTA:
            case PKCS7_LTA:
            case PAdES_BASELINE_LTA:
            case JAdES_BASELINE_LTA:
                return BASELINE_LTA;
        }

        return null;
    }
}
