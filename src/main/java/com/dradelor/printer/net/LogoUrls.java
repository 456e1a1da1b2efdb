package com.dradelor.printer.net;

import java.net.URI;

/**
 * Which logo URLs may be fetched: only those on the template server's own host, with its scheme.
 */
public final class LogoUrls {

    private LogoUrls() {}

    /** True for a URL with the template server's scheme and host; false for null or malformed. */
    public static boolean isAllowed(String url) {
        if (url == null) return false;
        try {
            URI logo = new URI(url);
            URI server = new URI(TemplateClient.baseUrl());
            return logo.getHost() != null
                    && server.getScheme().equalsIgnoreCase(logo.getScheme())
                    && server.getHost().equalsIgnoreCase(logo.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
