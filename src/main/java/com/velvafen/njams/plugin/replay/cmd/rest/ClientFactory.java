/*
 * Opens and owns a JAX-RS client session against a REST server whose base URL is read from
 * properties and made to end in "/api". connect() builds the client once and logs in. If the login
 * is redirected, it logs in again at the new base. It then reads and caches the server version and
 * checks that replay is available, picking the check by that version. The registered CookieFilter
 * keeps cookies set by the server, so later requests reuse the login session, including requests
 * made through getWebTarget(). close() logs out and releases the client, and the static helpers
 * turn error responses into NjamsResponseException.
 */
package com.velvafen.njams.plugin.replay.cmd.rest;

import com.velvafen.njams.plugin.replay.cmd.ReplayCommandLine;
import com.velvafen.njams.plugin.replay.cmd.rest.entity.AuthenticationToken;
import com.velvafen.njams.plugin.replay.cmd.rest.entity.PluginInfo;
import com.velvafen.njams.plugin.replay.cmd.rest.entity.RestError;
import com.velvafen.njams.plugin.replay.cmd.util.VersionCompareUtility;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFactory implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ClientFactory.class);

    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_PASSWORD = "password";
    public static final String PROPERTY_USER = "user";
    private static final String API_PATH = "/api";

    private final String user;
    private final String password;

    /**
     * Base URL ending in the API path; connect() replaces it with the redirect target when the
     * login answers 302.
     */
    private String url;
    private Client client = null;
    private WebTarget webTarget = null;
    /**
     * Version text cached by getServerVersion(); close() leaves it set, so a later connect()
     * reuses it.
     */
    private String serverVersion = null;

    /**
     * The url property is required, because endsWith is called on it. One trailing slash is
     * dropped and "/api" is added unless already present: "srv/" becomes "srv/api", and "srv/api/"
     * becomes "srv/api".
     */
    public ClientFactory(final Properties properties) {
        user = properties.getProperty(PROPERTY_USER);
        password = properties.getProperty(PROPERTY_PASSWORD);
        String baseUrl = properties.getProperty(PROPERTY_URL);
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (!baseUrl.endsWith(API_PATH)) {
            baseUrl = baseUrl + API_PATH;
        }
        url = baseUrl;
    }

    public void connect() {
        // Only the first call builds a session; later calls do nothing until close() sets client
        // back to null.
        if (client == null) {
            client = ClientBuilder.newClient();
            client.register(new ObjectMapperProvider());
            client.register(new JacksonFeature());
            // The mapper provider configures JSON reading and writing, and the cookie filter
            // carries the session cookie to every later request of this client.
            client.register(new CookieFilter());

            webTarget = client.target(url);

            // A non-blank result means the server redirected; the base is switched and login
            // repeated once, and the second login's result is ignored.
            String redirectUrl = performLogin();
            if (StringUtils.isNotBlank(redirectUrl)) {
                url = redirectUrl;
                webTarget = client.target(url);
                LOG.info("Redirected to {}", webTarget.getUri());
                performLogin();
            }

            serverVersion = getServerVersion();
            LOG.info("nJAMS server version {}", serverVersion);

            // Runs after login, so the version-dependent checks go to the final base URL with the
            // session cookie present.
            validateServer();
        }
    }

    /**
     * Versions below 5.0.0 are rejected, 5.0.x uses the plugin info check, and 5.1.0 and later use
     * the feature status check: "5.0.3" goes to verifyReplayPlugin and "5.2.0" to
     * verifyReplayFeature.
     */
    private void validateServer() {
        if (VersionCompareUtility.compare(getServerVersion(), "5.0.0") < 0) {
            throw new UnsupportedOperationException("Replay CLI requires nJAMS server 5.0.0 or later.");
        }
        if (VersionCompareUtility.compare(getServerVersion(), "5.1.0") >= 0) {
            verifyReplayFeature();
        } else {
            verifyReplayPlugin();
        }
    }

    /**
     * Posts the user and password as JSON and returns the redirect base on a 302 that has a
     * Location header, or null on 200. Any other status throws via createException.
     */
    private String performLogin() {
        Response response = webTarget.path("/usermanagement/authentication").request()
                .post(Entity.json(new AuthenticationToken(user, password)));
        LOG.debug("Login to {} - result: {}", webTarget.getUri(), response.getStatus());
        if (response.getStatus() == 302) {
            Object location = response.getHeaders().getFirst("Location");
            if (location != null) {
                // The cut below turns "x/api/usermanagement/authentication" into "x/api". The
                // appended "/" lets a Location that ends exactly in "/api" match as well.
                String locationUrl = String.valueOf(location);
                response.close();
                // keep the redirect target up to and including the API path, which may end it
                return locationUrl.substring(0, Math.min(locationUrl.length(), (locationUrl + "/").indexOf(API_PATH + "/") + API_PATH.length()));
            }
        }
        // A 302 without a Location header also reaches this check and throws.
        if (response.getStatus() != 200) {
            throw createException(response);
        }
        response.close();
        LOG.info("Successfully connected {}@{}", user, webTarget.getUri());
        return null;
    }

    /**
     * Ends the server session with a DELETE on the login resource; the response status is not
     * checked.
     */
    private void performLogout() {
        webTarget.path("/usermanagement/authentication").request()
                .delete();
    }

    /**
     * Reads the version as plain text from the public endpoint and caches it, fetching again
     * whenever the cached value is blank. A non-200 answer throws WebApplicationException carrying
     * the response rather than NjamsResponseException.
     */
    public String getServerVersion() {
        if (StringUtils.isBlank(serverVersion)) {
            Response response = webTarget.path("/public/version").request().get();
            if (response.getStatus() != 200) {
                throw new WebApplicationException(response);
            }
            serverVersion = response.readEntity(String.class);
        }
        return serverVersion;
    }

    /**
     * Check for 5.0.x servers: a null plugin info means the plugin is not installed. A CLI version
     * that differs, ignoring case, only logs a warning, and the status must equal STARTED ignoring
     * case.
     */
    @Deprecated
    private void verifyReplayPlugin() {
        Response response = webTarget.path("/plugin/replay/plugininfo").request().get();
        if (response.getStatus() == 200) {
            PluginInfo replay = response.readEntity(PluginInfo.class);
            if (replay == null) {
                throw new IllegalStateException("Replay plugin is not installed.");
            }
            LOG.info("{} V{} found.", replay.getName(), replay.getCurrentVersion());
            String cliVersion = ReplayCommandLine.getVersionProperties().getProperty("version");
            if (StringUtils.isNoneBlank(cliVersion) && !cliVersion.equalsIgnoreCase(replay.getCurrentVersion())) {
                LOG.warn("Version mismatch! {} != {}", cliVersion, replay.getCurrentVersion());
            }
            if (!"STARTED".equalsIgnoreCase(replay.getStatus())) {
                throw new IllegalStateException("Replay plugin is not started (status=" + replay.getStatus() + ").");
            }
        } else {
            throw createException(response);
        }
    }

    /**
     * Check for 5.1.0 and later: the "rpl" field of the status object must equal STARTED ignoring
     * case, and a missing field reads as empty text and fails. The CLI version property must be
     * set, since replace is called on it.
     */
    private void verifyReplayFeature() {
        Response response = webTarget.path("/public/featureStatus").request().get();
        if (response.getStatus() == 200) {
            JsonNode responseJson = response.readEntity(JsonNode.class);
            if (responseJson != null && responseJson.isObject()) {
                if (!"STARTED".equalsIgnoreCase(responseJson.path("rpl").asText())) {
                    throw new IllegalStateException("Replay feature is not started (status=" + responseJson.get("rpl") + ").");
                }
                String cliVersion = ReplayCommandLine.getVersionProperties().getProperty("version");
                // The server's answer to the CLI version decides the outcome: any status other
                // than 200 aborts connect().
                response = webTarget.path("/feature/replay/cliversion/{version}").resolveTemplate("version", cliVersion.replace("${", "XX")).request().get();
                if (response.getStatus() != 200) {
                    throw createException(response);
                }
                LOG.info("Replay feature is ready.");
            } else {
                throw new IllegalStateException("Failed to get replay feature info.");
            }
        } else {
            throw createException(response);
        }
    }

    /**
     * Logs out while the client and target are still open, then releases them, even if the logout
     * fails. A second call, or a call without connect(), does nothing.
     */
    @Override
    public void close() {
        if (client != null) {
            // The URI is captured before the target is cleared so it can still be logged
            // afterwards.
            URI uri = webTarget.getUri();
            try {
                performLogout();
            } finally {
                webTarget = null;
                client.close();
                client = null;
            }
            LOG.info("Disconnected from {}", uri);
        }
    }

    /**
     * Null before connect() and after close(); requests through it share the client's cookies and
     * JSON providers.
     */
    public WebTarget getWebTarget() {
        return webTarget;
    }

    /**
     * Returns null instead of throwing when the body cannot be read as RestError, so
     * createException falls back to the status message.
     */
    public static RestError getError(Response response) {
        try {
            return response.readEntity(RestError.class);
        } catch (Exception e) {
            LOG.debug("Failed to read RestError from response (status={}).", response.getStatus(), e);
            return null;
        }
    }

    /**
     * Builds "requestId - errorCode: message", adding " Cause: ..." only when the cause is
     * non-blank and differs from the message. Without a readable body the text is like "Server
     * returned status: 404 (Not Found)". The exception is returned, not thrown, so callers write
     * throw createException(response).
     */
    public static RuntimeException createException(Response response) {
        String msg = null;
        RestError error = null;
        if (response.hasEntity()) {
            error = getError(response);
            if (error != null) {
                msg = error.getRequestId() + " - " + error.getErrorCode() + ": " + error.getMessage();
                if (StringUtils.isNoneBlank(error.getCauseMessage())
                        && !error.getCauseMessage().equals(error.getMessage())) {
                    msg += " Cause: " + error.getCauseMessage();
                }
            }
        }
        if (StringUtils.isBlank(msg)) {
            msg = "Server returned status: " + response.getStatus() + " (" + response.getStatusInfo().getReasonPhrase() + ")";
        }
        LOG.error(msg);
        if (error != null && StringUtils.isNoneBlank(error.getStackTrace())) {
            LOG.debug("Server stack-trace (Req-ID: {}):\n{}", error.getRequestId(), error.getStackTrace());
        }
        return new NjamsResponseException(msg);
    }

}
