/*
 * Remembers the cookies set by any response and sends all of them on each later request of the
 * same client. Cookies are keyed by name, so a newer cookie replaces an older one of the same
 * name.
 */
package com.velvafen.njams.plugin.replay.cmd.rest;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CookieFilter implements ClientRequestFilter, ClientResponseFilter {
    Map<String, Cookie> cookies = new HashMap<>();

    @Override
    public void filter(ClientRequestContext crc) throws IOException {
        if (!cookies.isEmpty()) {
            // Replaces any Cookie header already set on the request.
            crc.getHeaders().put(HttpHeaders.COOKIE, new ArrayList<>(cookies.values()));
        }
    }

    @Override
    public void filter(ClientRequestContext crc, ClientResponseContext responseContext) throws IOException {
        if (!responseContext.getCookies().isEmpty()) {
            cookies.putAll(responseContext.getCookies());
        }
    }

}
