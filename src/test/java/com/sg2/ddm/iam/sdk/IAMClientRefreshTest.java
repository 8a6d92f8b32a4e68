/*
 * Runs IAMClient against a StandIn server, with sessions kept by FileSessionPersistence in a
 * temporary folder. The first test sets the lifetime of each newly issued access token through the
 * server state and reads the stored token after each isLoggedIn call to tell whether a refresh
 * happened. The second shows two persistences for different IAM addresses sharing one folder.
 */
package com.sg2.ddm.iam.sdk;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.standin.StandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IAMClientRefreshTest {
    @TempDir
    Path dir;

    @Test
    void anExpiredAccessTokenIsRefreshedOnce() throws Exception {
        try (StandIn standIn = StandIn.start(0)) {
            FileSessionPersistence persistence = new FileSessionPersistence(standIn.url(), dir);
            IAMClient iam = IAMClient.builder()
                    .httpClient(new DefaultHttpClient(null, standIn.url()))
                    .persistence(persistence)
                    .loginMaxDuration(Duration.ofSeconds(30))
                    .build();
            // Tokens issued from now on are already past their expiry.
            standIn.state().setAccessTokenSeconds(-120);
            // The callback requests the URI the login hands it with a plain HttpClient, as the
            // user would open it; any failure is rethrown unchecked so the login stops.
            ServiceTokens login = iam.deviceLogin(uri -> {
                try {
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Then they expire in two minutes, within the five-minute buffer.
            standIn.state().setAccessTokenSeconds(120);

            assertTrue(iam.isLoggedIn());
            // The login's tokens were issued already expired, so this first check must have
            // refreshed them and stored a different token.
            String nearExpiry = persistence.load(ServiceAudience.WellKnown.iam, null).orElseThrow().getTokens().getAccessToken();
            assertNotEquals(login.getAccessToken(), nearExpiry);
            // From here new tokens live ten minutes, outside the buffer, so the next refresh
            // yields one that the third check keeps.
            standIn.state().setAccessTokenSeconds(600);

            assertTrue(iam.isLoggedIn());
            String refreshed = persistence.load(ServiceAudience.WellKnown.iam, null).orElseThrow().getTokens().getAccessToken();
            assertNotEquals(nearExpiry, refreshed, "a token about to expire is refreshed");

            assertTrue(iam.isLoggedIn());
            assertTrue(refreshed.equals(persistence.load(ServiceAudience.WellKnown.iam, null).orElseThrow().getTokens().getAccessToken()),
                    "a live token is kept");
            // The account audience's session, built from the stored IAM session, must also name a
            // client.
            assertTrue(iam.getServiceSession(ServiceAudience.WellKnown.account, Optional.empty()).getClient().isPresent());
        }
    }

    @Test
    void savingAnAccountSessionKeepsTheSessionsAlreadyInThatClientsFile() {
        ServiceTokens tokens = new ServiceTokens("access", "refresh", "Bearer");
        // Client 2's account session is written for iam-a first; the iam-b persistence then loads
        // client 1 before saving its own client 2 session, and both sessions must still be found.
        new FileSessionPersistence("https://iam-a.example", dir)
                .save(new DefaultServiceSession("https://iam-a.example", ServiceAudience.WellKnown.account, 2L, tokens), 2L);

        FileSessionPersistence other = new FileSessionPersistence("https://iam-b.example", dir);
        other.loadClient(ServiceAudience.WellKnown.account, 1L);
        other.save(new DefaultServiceSession("https://iam-b.example", ServiceAudience.WellKnown.account, 2L, tokens), 2L);

        assertTrue(new FileSessionPersistence("https://iam-a.example", dir).loadClient(ServiceAudience.WellKnown.account, 2L).isPresent());
        assertTrue(new FileSessionPersistence("https://iam-b.example", dir).loadClient(ServiceAudience.WellKnown.account, 2L).isPresent());
    }
}
