// Stand-in for the outside IAM web service (device login, JWT access and refresh tokens), for local runs and tests.
package com.sg2.standin;

import com.nimbusds.jwt.JWTClaimsSet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.sg2.standin.Call.obj;

/**
 * IAM: device login (opening the login page signs the seeded user in: the real sign-in services are not rebuilt),
 * then signed JWTs for the audiences "iam", "account" (one client) and "admin", and single-use refresh tokens.
 */
public final class Iam {
    private final State state;

    public Iam(State state) {
        this.state = state;
    }

    public void register(Router r) {
        r.add("GET", "/home", c -> c.text(200, "text/plain", "OK"));
        r.add("GET", "/device_login/init", this::init);
        r.add("GET", "/device_login/get/{code}", this::poll);
        r.add("GET", "/device_login/{code}", this::open);
        r.add("GET", "/account/token", c -> accountToken(c, null));
        r.add("GET", "/account/token/{clientId}", c -> accountToken(c, c.longParam("clientId")));
        r.add("GET", "/admin/token", c -> c.json(200, issue(iamUser(c), "admin", null)));
        r.add("POST", "/oauth/access_token", this::refresh);
    }

    private void init(Call c) throws IOException {
        String code = State.newSecret();
        state.deviceCodes.put(code, new State.DeviceCode());
        c.text(200, "text/plain", code);
    }

    /** The page a user opens in a browser. */
    private void open(Call c) throws IOException {
        State.DeviceCode dc = state.deviceCodes.get(c.param("code"));
        if (dc == null) throw new Call.Fail(404, "unknown or used login code");
        State.User u = state.seededUser();
        dc.userId = u.id;
        c.text(200, "text/html; charset=utf-8",
                "<html><body><p>Signed in as " + u.loginUsername + ", you may close this page.</p></body></html>");
    }

    /** Empty while the page was not opened; then the IAM tokens, once. */
    private void poll(Call c) throws IOException {
        String code = c.param("code");
        State.DeviceCode dc = state.deviceCodes.get(code);
        if (dc == null) throw new Call.Fail(404, "unknown or used login code");
        if (dc.userId == null) {
            c.text(200, "text/plain", "");
        } else {
            state.deviceCodes.remove(code);
            c.json(200, issue(dc.userId, "iam", null));
        }
    }

    /** The user of the request's IAM bearer token (audience "iam"). */
    private long iamUser(Call c) {
        State.Caller who = state.jwtCaller(c.bearer(), "iam");
        if (who == null) throw new Call.Fail(401, "invalid or expired IAM token");
        return who.userId;
    }

    private void accountToken(Call c, Long clientId) throws IOException {
        State.User u = state.user(iamUser(c));
        State.Account a = clientId == null ? u.mainAccount() : u.account(clientId);
        if (a == null || !a.usable()) throw new Call.Fail(403, "no usable account on that client");
        c.json(200, issue(u.id, "account", a.clientId));
    }

    /** form grant_type=refresh_token&refresh_token=... → new tokens for the same audience and client. */
    private void refresh(Call c) throws IOException {
        Map<String, String> form = c.form();
        if (!"refresh_token".equals(form.get("grant_type"))) throw new Call.Fail(400, "unsupported grant_type");
        String rt = form.get("refresh_token");
        State.Grant g = rt == null ? null : state.refreshTokens.remove(rt);
        if (g == null || g.expiresAtMillis < System.currentTimeMillis()) {
            throw new Call.Fail(401, "unknown, used or expired refresh token");
        }
        Map<String, Object> tokens = issue(g.userId, g.audience, g.clientId);
        c.addHeader("Set-Cookie", "JWT=" + tokens.get("access_token"));
        c.addHeader("Set-Cookie", "JWT_REFRESH_TOKEN=" + tokens.get("refresh_token"));
        c.json(200, tokens);
    }

    /** ServiceTokens JSON: a signed access token for the audience, and a new refresh token. */
    public Map<String, Object> issue(long userId, String audience, Long clientId) {
        State.User u = state.user(userId);
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .issuer(state.baseUrl())
                .subject(u.loginUsername)
                .audience(audience)
                .jwtID(State.newSecret())
                .issueTime(new Date(now))
                .expirationTime(new Date(now + state.accessTokenSeconds() * 1000))
                .claim("user_id", userId);
        if ("account".equals(audience)) {
            State.Client cl = state.client(clientId);
            claims.claim("client", obj("id", cl.id, "serviceEndpoint", obj("source", cl.source, "url", state.sgaUrl())))
                    .claim("service_infos", List.of(obj("type", "SGA", "url", state.sgaUrl()), obj("type", "SGP", "url", state.sgpUrl())))
                    .claim("roles", u.account(clientId).roles);
        }
        String refresh = State.newSecret();
        state.refreshTokens.put(refresh, new State.Grant(userId, audience, clientId, now + state.refreshTokenSeconds() * 1000));
        return obj("access_token", state.sign(claims.build()), "refresh_token", refresh, "token_type", "Bearer");
    }
}
