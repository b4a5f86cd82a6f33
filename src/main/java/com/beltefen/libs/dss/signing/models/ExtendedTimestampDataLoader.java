/*
 * A timestamp loader that sends caller-added HTTP headers with its GET and POST requests. The
 * headers live in one list, which is filled through addAdditionalHeaders or through the live list
 * that getAdditionalHeaders returns. Both the GET builder and the POST override read that list.
 * While the list is empty, both paths simply defer to the parent loader, so headers must be added
 * before the requests they should affect.
 */
package com.beltefen.libs.dss.signing.models;

import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.spi.exception.DSSExternalResourceException;
import eu.europa.esig.dss.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedTimestampDataLoader extends TimestampDataLoader {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(ExtendedTimestampDataLoader.class);

    private final ArrayList<Header> additionalHeaders = new ArrayList<>();

    @Override
    protected synchronized HttpGet getHttpRequest(String url) throws URISyntaxException {
        HttpGet httpRequest = super.getHttpRequest(url);
        // setHeaders replaces the headers already on the request with this list rather than
        // appending to them.
        if (this.additionalHeaders.size() > 0) {
            httpRequest.setHeaders(this.additionalHeaders.toArray(new Header[0]));
        }
        return httpRequest;
    }

    /**
     * Once headers exist, the POST is built here instead of by the parent. Content must not be
     * null, because its length is read for the entity.
     */
    @Override
    public byte[] post(String url, byte[] content) {
        // есть ли дополнительные подзаголовки
        if (this.additionalHeaders.size() <= 0) {
            return super.post(url, content);
        }

        /*
        OVERRIDE-нато тело ФУНКЦИЈА
         */
        LOG.debug("Fetching data via POST from url {}", url);
        HttpPost httpRequest = null;
        CloseableHttpClient client = null;
        try {

            // Surrounding whitespace is trimmed first. A malformed URL makes URI.create throw
            // IllegalArgumentException, which the IOException handler below does not catch.
            URI uri = URI.create(Utils.trim(url));
            httpRequest = new HttpPost(uri);

            // адитивни заглавнија
            httpRequest.setHeaders(this.additionalHeaders.toArray(new Header[0]));

            ByteArrayInputStream bis = new ByteArrayInputStream(content);
            // The inherited contentType is used only when it is not blank; otherwise the entity
            // carries no content type.
            HttpEntity httpEntity = new InputStreamEntity(bis, content.length,
                    Utils.isStringNotBlank(contentType) ? ContentType.create(contentType) : null);

            // Buffering makes the entity repeatable, so the same body can be written more than
            // once if the client needs to resend it.
            HttpEntity requestEntity = new BufferedHttpEntity(httpEntity);
            httpRequest.setEntity(requestEntity);

            client = getHttpClient(url);
            return execute(client, httpRequest);

        } catch (IOException e) {
            // I/O failures are rethrown as DSS's unchecked external-resource exception, with the
            // URL and the cause's message.
            throw new DSSExternalResourceException(
                    String.format("Unable to process POST call for url [%s]. Reason : [%s]",
                            url, e.getMessage()),
                    e);
        } finally {
            // Runs on success and on failure alike. Either reference may still be null if the
            // failure happened before it was assigned.
            closeQuietly(httpRequest, client);
        }
    }

    /**
     * Returns the internal list itself, so changes made through it affect every later request.
     */
    public ArrayList<Header> getAdditionalHeaders() {
        return additionalHeaders;
    }

    /**
     * Appends one header per map entry, in the map's iteration order. Calling this twice with the
     * same key sends that header twice.
     */
    public void addAdditionalHeaders(Map<String, Object> headerMap) {
        for (Map.Entry<String, Object> nextH : headerMap.entrySet()) {
            this.additionalHeaders.add(new BasicHeader(nextH.getKey(), nextH.getValue()));
        }
    }
}
