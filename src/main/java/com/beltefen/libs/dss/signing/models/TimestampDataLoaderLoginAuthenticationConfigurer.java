/*
 * Sets up HTTP login authentication for the timestamp server. configure checks the username, takes
 * the host, port and scheme from the stored URL, clears the loader's earlier authentication and
 * registers the credentials for that host. The setters must be called first, because configure
 * reads only these fields.
 */
package com.beltefen.libs.dss.signing.models;

import eu.europa.esig.dss.service.http.commons.HostConnection;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.http.commons.UserCredentials;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class TimestampDataLoaderLoginAuthenticationConfigurer implements TimestampDataLoaderAuthenticationConfigurer {
    private String timestampUrl;
    private String username;
    private String password;

    @Override
    public TimestampDataLoader configure(TimestampDataLoader timestampDataLoader) throws MalformedURLException {
        if (StringUtils.isBlank(username)) {
            throw new RuntimeException("Корисничко име не сме бити празно!");
        }

        // A blank password becomes null rather than an empty array.
        char[] password = StringUtils.isBlank(this.password) ? null : this.password.toCharArray();

        // Throws MalformedURLException if the stored URL cannot be parsed.
        URL url = new URL(this.timestampUrl);
        HostConnection hostConnection = new HostConnection();
        hostConnection.setHost(url.getHost());
        // The port written in the URL, else the scheme's default port.
        hostConnection.setPort(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        hostConnection.setProtocol(url.getProtocol());

        timestampDataLoader = TimestampDataLoaderAuthenticationConfigurer.clearAuthenticationConfig(timestampDataLoader);
        // The credentials apply only to the host, port and scheme taken from the URL.
        timestampDataLoader.addAuthentication(hostConnection, new UserCredentials(username, password));

        return timestampDataLoader;
    }

    public void init() {}
    public void destroy() {}

    public void setTimestampUrl(String timestampUrl) {
        this.timestampUrl = timestampUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
