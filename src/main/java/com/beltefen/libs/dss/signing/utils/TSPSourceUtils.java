/*
 * Builds an online timestamp source from a URL, proxy, timeouts, extra headers and an optional
 * authentication configurer. Headers whose value is the placeholder are located once, when the
 * source is built. Before each request reaches its parent, the returned source rewrites those
 * entries with the Base64 digest. The rewrite works on the list the extended loader returned, so
 * it reaches the request only if that list is the one the loader sends.
 */
package com.beltefen.libs.dss.signing.utils;

import com.beltefen.libs.dss.signing.models.ExtendedTimestampDataLoader;
import com.beltefen.libs.dss.signing.models.TimestampDataLoaderAuthenticationConfigurer;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Builds the online timestamp source from loose settings.
 */
public final class TSPSourceUtils {

    /**
     * A header with this value carries, for each timestamp request, the Base64 digest being
     * timestamped.
     */
    public static final String TIMESTAMP_HASH_PLACEHOLDER = "<TIMESTAMP_HASH_PLACEHOLDER>";

    /**
     * Only static methods; no instances.
     */
    private TSPSourceUtils() {
    }

    /**
     * The loader gets the proxy, both timeouts and the headers; a null configurer means no
     * authentication. A blank URL throws IllegalArgumentException.
     */
    public static TSPSource fromParameters(String tspUrl,
            TimestampDataLoaderAuthenticationConfigurer configurer, ProxyConfig proxyConfig,
            int connectionTimeout, int socketTimeout, Map<String, Object> headers) throws Exception {
        // Null, empty and whitespace-only URLs all count as blank.
        if (StringUtils.isBlank(tspUrl)) {
            throw new IllegalArgumentException("URL servera za vremenski žig nije zadat!");
        }

        ExtendedTimestampDataLoader extendedLoader = new ExtendedTimestampDataLoader();
        extendedLoader.setProxyConfig(proxyConfig);
        extendedLoader.setTimeoutConnection(connectionTimeout);
        extendedLoader.setTimeoutSocket(socketTimeout);
        if (headers != null) {
            extendedLoader.addAdditionalHeaders(headers);
        }

        // With a configurer, the loader it returns sends the requests, and that loader may differ
        // from the extended loader whose headers are scanned below.
        TimestampDataLoader dataLoader = configurer == null ? extendedLoader : configurer.configure(extendedLoader);

        // Positions of the headers whose value stands for the digest of each request.
        List<Header> additionalHeaders = extendedLoader.getAdditionalHeaders();
        // Indexes are kept rather than searched for on each request, because after the first
        // request the placeholder value has been replaced by a digest.
        List<Integer> hashHeaderIndexes = new ArrayList<>();
        for (int i = 0; i < additionalHeaders.size(); i++) {
            if (TIMESTAMP_HASH_PLACEHOLDER.equals(additionalHeaders.get(i).getValue())) {
                hashHeaderIndexes.add(i);
            }
        }

        return new OnlineTSPSource(tspUrl, dataLoader) {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized TimestampBinary getTimeStampResponse(DigestAlgorithm digestAlgorithm, byte[] digest) {
                // Standard Base64 with padding: a 32-byte SHA-256 digest gives 44 characters.
                String hash = Base64.getEncoder().encodeToString(digest);
                for (int index : hashHeaderIndexes) {
                    // A new header with the same name takes the old one's place, since a Header's
                    // value can't be set.
                    additionalHeaders.set(index, new BasicHeader(additionalHeaders.get(index).getName(), hash));
                }
                return super.getTimeStampResponse(digestAlgorithm, digest);
            }
        };
    }
}
