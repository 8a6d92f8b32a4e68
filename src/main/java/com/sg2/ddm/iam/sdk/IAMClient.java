/*
 * Handles an IAM login session and, from it, per-audience service sessions. deviceLogin stores the
 * login session obtained through the browser device flow. getServiceSession reads a stored session
 * for an audience and client and refreshes its tokens with the refresh grant when the access token
 * counts as expired; when nothing is stored, it fetches tokens from the audience's token endpoint
 * using the login session's access token. Account sessions are kept per client id through
 * save(session, clientId) and loadClient, and all others through save and load.
 */
package com.sg2.ddm.iam.sdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.shaded.json.JSONObject;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.util.DateUtils;

import io.micronaut.http.HttpStatus;
import io.micronaut.http.uri.UriBuilder;

import java.text.ParseException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IAMClient implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(IAMClient.class);
    /**
     * Passed as the clock-skew argument of DateUtils.isAfter in getOrRefreshAccessToken.
     */
    private static final long TOKEN_EXPIRY_BUFFER_SECONDS = 300; // 5 minutes
    private final IAMHttpClient httpInterface;
    private final ServiceSessionPersistence<DefaultServiceSession> persistence;
    /**
     * Claim names read by getClientIdFromClaims: the client object and its id field.
     */
    public final static String IAM_CLIENT = "client";
    public final static String IAM_CLIENT_ID = "id";
    /**
     * Upper bound on how long deviceLoginGetToken keeps polling.
     */
    private final Duration loginMaxDuration;

    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Package-private, so code in other packages goes through builder(); all three arguments are
     * required.
     */
    IAMClient(IAMHttpClient httpInterface, ServiceSessionPersistence<DefaultServiceSession> persistence, Duration maxDuration) {
        this.httpInterface = Objects.requireNonNull(httpInterface, "HTTP interface should not be null");
        this.persistence = Objects.requireNonNull(persistence, "Session Persistence should not be null");
        this.loginMaxDuration = Objects.requireNonNull(maxDuration, "loginMaxDuration should not be null");
    }

    public static IAMClientBuilder builder() {
        return new IAMClientBuilder();
    }

    public boolean isLoggedIn() throws IAMSessionFileException, IAMHttpClientException, IAMException {
        try {
            // The login session is the one stored for the iam audience with no client.
            Optional<DefaultServiceSession> serviceSession = persistence.load(ServiceAudience.WellKnown.iam, null);
            if (serviceSession.isPresent()) {
                // Returns true once the stored login session is still valid or has been refreshed;
                // a refresh the server rejects lands in the catch below.
                refreshSession(serviceSession.get());
                LOG.info("Successfully refreshed IAM login session");
                return true;
            } else {
                LOG.info("User has NOT been logged in with IAM");
                return false;
            }
        } catch(IAMHttpClientException exception){
            LOG.error("Error refreshing  IAM Session", exception);
            // A 400 or 401 means the server rejected the refresh, so the stored sessions are
            // dropped and false is returned. Other statuses, such as 500 for a network error,
            // still propagate.
            if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED.getCode() || exception.getStatusCode() ==HttpStatus.BAD_REQUEST.getCode()) {
                persistence.logout();
                return false;
            } else {
                throw exception;
            }
        }catch(IAMSessionFileException ex){
            LOG.error("Error with IAM session files : ", ex);
            throw ex;
        } catch(IAMException ex){
            LOG.error("Error with IAM : ", ex);
            throw ex;
        }
    }

    public ServiceTokens deviceLogin(UserInteraction ux) throws IAMLoginException {
        try {
            // The init response body is used directly as the device code.
            String code = httpInterface.get(null, "/device_login/init");
            ux.openBrowser(UriBuilder.of(httpInterface.getBaseUri()).path("/device_login/" + code).build());

            String tokensResponse = deviceLoginGetToken(code, loginMaxDuration);
            ServiceTokens tokens = mapper.readValue(tokensResponse, ServiceTokens.class);
            // The tokens are saved through the general store, the one that load reads in
            // isLoggedIn and acquireSession.
            persistence.save(new IAMServiceSession( httpInterface.getBaseUri(), tokens));

            return tokens;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IAMLoginException(e);
        } catch (Exception e) {
            throw new IAMLoginException(e);
        }
    }

    private String deviceLoginGetToken(String code, Duration maxDuration) throws InterruptedException {
        // Polls every 5 seconds until the deadline; a 2 minute maximum allows at most 24 attempts,
        // and fewer if requests are slow. An empty body or any exception counts as not yet
        // approved.
        ZonedDateTime deadline = ZonedDateTime.now().plus(maxDuration);
        while (ZonedDateTime.now().isBefore(deadline)) {
            try {
                String tokens = httpInterface.get(null, "/device_login/get/" + code);
                if (!"".equals(tokens)) {
                    return tokens;
                }

                LOG.warn("Empty tokens from code {}", code);
            } catch (Exception e) {
                LOG.info("Cannot get tokens from code {} will try again", code);
            }

            Thread.sleep(Duration.ofSeconds(5).toMillis());
        }

        // deviceLogin wraps this timeout in IAMLoginException.
        throw new IllegalStateException("Cannot get tokens from code " + code + " - timeout");
    }

    public void deviceLogout() {
        persistence.logout();
    }
    public ServiceSession getServiceSession(ServiceAudience audience, Optional<Long> client) throws IAMException , IAMHttpClientException{
        // Account sessions use their own per-client store. Without a client id, the tokens are
        // always fetched from IAM and saved under the client id they carry.
        if(ServiceAudience.WellKnown.account.equals(audience)){
            if(!client.isPresent()) {
                return persistAccountSession(audience, client);
            } else {
                Optional<DefaultServiceSession> session = persistence.loadClient(audience, client.orElse(null));
                if (session.isPresent()) {
                    return refreshAccountSession(session.get(), client.get());
                } else { //get session for account from iam
                    return persistAccountSession(audience, client);
                }
            }
        }

        // Any other audience is looked up in the general store and refreshed, or acquired from IAM
        // when nothing is stored.
        Optional<DefaultServiceSession> session = persistence.load(audience, client.orElse(null));
        if (session.isPresent()) {
            return refreshSession(session.get());
        }
        return acquireSession(audience, client);
    }

    private DefaultServiceSession persistAccountSession(ServiceAudience audience, Optional<Long> client) throws IAMException, IAMHttpClientException{
        DefaultServiceSession defaultServiceSession = acquireAccountSession(audience, client); //always access to account from iam to get existing valid account token if any
        String accessToken = defaultServiceSession.getTokens().getAccessToken();
        // The client id comes from the session, else from the client claim of the access token. If
        // both are absent it is null, and the session goes to the null client's file.
        Long clientId = defaultServiceSession.getClient().orElse(getClientIdFromClaims(accessToken));
        DefaultServiceSession session = new DefaultServiceSession(httpInterface.getBaseUri(), audience, clientId, defaultServiceSession.getTokens());
        persistence.save(session, clientId);

        return session;
    }

    /**
     * Parses the token without checking its signature and returns the client claim's id, so claims
     * {"client":{"id":42}} give 42. A missing claim or an unparseable token gives null.
     */
    static Long getClientIdFromClaims(String jwtToken){
        try {
            JWT jwt = JWTParser.parse(jwtToken);
            Map<String, Object> claims = jwt.getJWTClaimsSet().getClaims();

            if (! claims.containsKey(IAM_CLIENT)){
                LOG.error("No client info in jwt token");
                return null;
            }
            JSONObject clientNode = (JSONObject) claims.get(IAM_CLIENT);

            return Long.valueOf(clientNode.get(IAM_CLIENT_ID ).toString());

        } catch (ParseException e) {
            LOG.error("Error parsing jwt token", e);
        }
        return null;
    }

    private DefaultServiceSession refreshAccountSession(DefaultServiceSession session, Long clientId) throws IAMException, IAMHttpClientException {
        DefaultServiceSession newSession = new DefaultServiceSession(session.getIAMHost(), session.getAudience(), session.getClient().orElse(null), getOrRefreshAccessToken(session)) ;

        // A changed access token string is how a refresh is detected; an unchanged one means the
        // stored session is still current and nothing is written.
        if(!session.getTokens().getAccessToken().contentEquals(newSession.getTokens().getAccessToken())) {
            LOG.debug("Tokens are expired so need to persist again.");
            persistence.save(newSession, clientId);
        }

        return newSession;
    }

    /**
     * Makes the same request as acquireSession but saves nothing; persistAccountSession saves the
     * result under the resolved client id.
     */
    private DefaultServiceSession acquireAccountSession(ServiceAudience audience, Optional<Long> client) throws IAMException, IAMHttpClientException {
        try {
            DefaultServiceSession session = persistence.load(ServiceAudience.WellKnown.iam, null)
                    .orElseThrow(() -> new IllegalStateException("Not logged in"));
            String accessToken = getOrRefreshAccessToken(session).getAccessToken();
            String serviceTokens = httpInterface.get(accessToken, "/" + audience.name() + "/token" + client.map(c -> "/" + c).orElse(""));

            return new DefaultServiceSession(httpInterface.getBaseUri(), audience, client.orElse(null), mapper.readValue(serviceTokens, ServiceTokens.class));
        } catch (JsonProcessingException e) {
            throw new IAMException("Could not map the response ", e);
        }
    }

    private DefaultServiceSession acquireSession(ServiceAudience audience, Optional<Long> client) throws IAMException, IAMHttpClientException {
        try {
            DefaultServiceSession session = persistence.load(ServiceAudience.WellKnown.iam, null)
                    .orElseThrow(() -> new IllegalStateException("Not logged in"));
            String accessToken = getOrRefreshAccessToken(session).getAccessToken();
            // The endpoint is the audience name plus /token, then the client id if one is given;
            // an audience named account with client 42 gives /account/token/42. With no login
            // session stored, the orElseThrow above ends the call with IllegalStateException.
            String serviceTokens = httpInterface.get(accessToken, "/" + audience.name() + "/token" + client.map(c -> "/" + c).orElse(""));

            session = new DefaultServiceSession(httpInterface.getBaseUri(), audience, client.orElse(null), mapper.readValue(serviceTokens, ServiceTokens.class));
            persistence.save(session);
            return session;
        } catch (JsonProcessingException e) {
            throw new IAMException("Could not map the response ", e);
        }
    }

    /**
     * Works like refreshAccountSession but writes to the general store.
     */
    private DefaultServiceSession refreshSession(DefaultServiceSession session) throws IAMException {
        DefaultServiceSession newSession = new DefaultServiceSession(session.getIAMHost(), session.getAudience(), session.getClient().orElse(null), getOrRefreshAccessToken(session)) ;
        if(!session.getTokens().getAccessToken().contentEquals(newSession.getTokens().getAccessToken())) {
            LOG.debug("Tokens are expired so need to persist again.");
            persistence.save(newSession);
        }

        return newSession;
    }

    /**
     * Returns the stored tokens unless the access token counts as expired, in which case it
     * returns new tokens from the refresh grant. The access token must parse as a signed JWT; a
     * parse failure or any other unexpected error becomes an IAMHttpClientException with status
     * 500.
     */
    private ServiceTokens getOrRefreshAccessToken(DefaultServiceSession session)
            throws IAMException, IAMHttpClientException {
        try {
            ServiceTokens tokens = session.getTokens();
            SignedJWT jwt = SignedJWT.parse(tokens.getAccessToken());
            Date exp = jwt.getJWTClaimsSet().getExpirationTime();

            // The token counts as expired once it has less than TOKEN_EXPIRY_BUFFER_SECONDS left,
            // and a token with no exp is always refreshed.
            if (exp == null || DateUtils.isAfter(new Date(), exp, TOKEN_EXPIRY_BUFFER_SECONDS)) {
                LOG.debug("Access token has expired for {}", session);
                tokens = refreshTokens(session);
            }

            LOG.debug("Access token is still valid for {}", session);
            return tokens;
        } catch (IAMHttpClientException e) {
            LOG.warn("Failed to refresh token due to IAM error (status {}): {}", e.getStatusCode(), e.getMessage());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST.getCode() ||
                    e.getStatusCode() == HttpStatus.UNAUTHORIZED.getCode()) {
                // A service session whose refresh is refused is replaced by fetching and saving
                // fresh tokens with the login session. A refused login session has no such
                // fallback, and its 400 or 401 goes to the caller. Exceptions from acquireSession
                // here propagate unchanged, because the sibling catch below does not cover this
                // block.
                if (session.getAudience() != ServiceAudience.WellKnown.iam) {
                    DefaultServiceSession refreshedSession = acquireSession(session.getAudience(), session.getClient());
                    return refreshedSession.getTokens();
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        } catch (Exception e) {
            LOG.error("Unexpected error while validating or refreshing token for session: {}", session, e);
            throw new IAMHttpClientException("Failed to validate or refresh token", HttpStatus.INTERNAL_SERVER_ERROR.getCode(), e);
        }
    }

    /**
     * Sends the refresh token as a form-encoded refresh grant; DefaultHttpClient.post takes the
     * new tokens from the JWT cookies or from the JSON body.
     */
    private ServiceTokens refreshTokens(DefaultServiceSession session) throws IAMHttpClientException {
        ServiceTokens tokens = session.getTokens();
        LOG.debug("Refreshing access token for session {}", session);

        return httpInterface.post("grant_type=refresh_token&refresh_token="+ tokens.getRefreshToken(),"/oauth/access_token");

    }

    @Override
    public void close() throws Exception {
        // With DefaultHttpClient this does nothing, since its close is empty.
        httpInterface.close();
    }

}
