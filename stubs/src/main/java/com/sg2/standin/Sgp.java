// Stand-in for the platform's outside SGA token service and SGP patient service, for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.sg2.standin.Call.obj;

/**
 * SGA and SGP. An SGP session takes three steps: GET /sgp/login.jsp gives a login token; POST
 * /sga/token/sgp.json?loginToken=… (with the user's token and X-Auth-DDM "DDM_SGA_<source>") turns it into a
 * one-time password; POST /sgp/j_spring_security_check with a form of the client's SGP user name and that password
 * gives the JSESSIONID cookie (Path=/sgp/SGP, HttpOnly). Then patients can be found and saved, per client.
 */
public final class Sgp {
    private static final long LOGIN_TOKEN_MILLIS = 5 * 60 * 1000;
    private final State state;
    private final Records rec;

    public Sgp(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        r.add("GET", "/sgp/login.jsp", this::loginPage);
        r.add("POST", "/sga/token/sgp.json", this::sgpPassword);
        r.add("POST", "/sgp/j_spring_security_check", this::signIn);
        r.add("GET", "/sgp/dg/patients/userref/{ref}", this::findPatient);
        r.add("POST", "/sgp/dg/patients", this::savePatients);
        r.add("GET", "/sgp/dg/unwrapkey/{alias}", this::unwrapKey);
        r.add("GET", "/sgp/health", c -> c.json(200, Call.obj("status", "UP")));
    }

    private void loginPage(Call c) throws IOException {
        String token = State.newSecret();
        rec.sgpLoginTokens.put(token, System.currentTimeMillis() + LOGIN_TOKEN_MILLIS);
        c.json(200, obj("lsgp", token));
    }

    /** Body: the one-time SGP password, bound to the token's user and client. */
    private void sgpPassword(Call c) throws IOException {
        State.Caller who = state.caller(c.header("X-Auth-Token"), "account");
        if (who == null || who.clientId == null) throw new Call.Fail(401, "invalid or expired token");
        State.Client cl = state.client(who.clientId);
        if (!("DDM_SGA_" + cl.source).equals(c.header("X-Auth-DDM"))) throw new Call.Fail(403, "X-Auth-DDM is not DDM_SGA_" + cl.source);
        String loginToken = c.query("loginToken");
        Long expiry = loginToken == null ? null : rec.sgpLoginTokens.remove(loginToken);
        if (expiry == null || expiry < System.currentTimeMillis()) throw new Call.Fail(401, "unknown, used or expired SGP login token");
        String password = State.newSecret();
        rec.sgpPasswords.put(password, new long[]{who.userId, cl.id});
        c.text(200, "text/plain", password);
    }

    /** Form j_username=…&j_password=… (URL-encoded). */
    private void signIn(Call c) throws IOException {
        Map<String, String> form = c.form();
        String password = form.containsKey("j_password") ? URLDecoder.decode(form.get("j_password"), StandardCharsets.UTF_8) : null;
        long[] owner = password == null ? null : rec.sgpPasswords.remove(password);
        if (owner == null) throw new Call.Fail(401, "bad SGP credentials");
        State.Client cl = state.client(owner[1]);
        if (!cl.sgpUsername.equals(URLDecoder.decode(form.getOrDefault("j_username", ""), StandardCharsets.UTF_8))) throw new Call.Fail(401, "bad SGP credentials");
        String session = Records.randomHex(16).toUpperCase(Locale.ROOT);
        rec.sgpSessions.put(session, owner);
        c.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/sgp/SGP; HttpOnly");
        c.text(200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>");
    }

    /** The {userId, clientId} of the request's JSESSIONID. */
    private long[] session(Call c) {
        String id = c.cookie("JSESSIONID");
        long[] owner = id == null ? null : rec.sgpSessions.get(id);
        if (owner == null) throw new Call.Fail(401, "no SGP session");
        return owner;
    }

    /** The client's patient with that reference, or the body null. */
    private void findPatient(Call c) throws IOException {
        long clientId = session(c)[1];
        String ref = c.param("ref");
        JsonNode p = rec.sgpPatients.values().stream()
                .filter(x -> x.path("sgpcltId").asLong() == clientId && ref.equals(x.path("userRef").asText()))
                .findFirst().orElse(null);
        if (p == null) c.text(200, "application/json", "null");
        else c.json(200, p);
    }

    /**
     * Body [patient...]: each with a userRef new to the client; an id > 0 must be a personal-information id of
     * one of the client's PMI patients (id 0: SGP gives one). Answers the saved patients.
     */
    private void savePatients(Call c) throws IOException {
        long clientId = session(c)[1];
        JsonNode body = c.json();
        if (!body.isArray() || body.isEmpty()) throw new Call.Fail(400, "a list of patients is expected");
        Set<String> refs = new HashSet<>();
        synchronized (rec.sgpPatients) {
            for (JsonNode p : body) {
                String ref = p.path("userRef").asText("");
                if (ref.isEmpty()) throw new Call.Fail(400, "userRef is required");
                long cl = p.path("sgpcltId").asLong(0);
                if (cl != 0 && cl != clientId) throw new Call.Fail(403, "sgpcltId is not the session's client");
                boolean known = rec.sgpPatients.values().stream()
                        .anyMatch(x -> x.path("sgpcltId").asLong() == clientId && ref.equals(x.path("userRef").asText()));
                if (known || !refs.add(ref)) throw new Call.Fail(409, "patient " + ref + " already exists");
                long id = p.path("id").asLong(0);
                if (id != 0) {
                    boolean pmi = rec.pmiPatients.values().stream().anyMatch(x -> x.personalInformationId == id && x.clientId == clientId);
                    if (!pmi) throw new Call.Fail(400, "no PMI patient with personal information id " + id);
                    if (rec.sgpPatients.containsKey(id)) throw new Call.Fail(409, "patient id " + id + " is taken");
                }
            }
            ArrayNode saved = Call.JSON.createArrayNode();
            for (JsonNode p : body) {
                ObjectNode x = ((ObjectNode) p).deepCopy();
                long id = x.path("id").asLong(0);
                if (id == 0) id = rec.nextId();
                x.put("id", id);
                x.put("sgpcltId", clientId);
                x.put("version", x.path("version").asLong(0));
                rec.sgpPatients.put(id, x);
                saved.add(x);
            }
            c.json(200, saved);
        }
    }

    /** The unwrapped key text for the alias (verbatim), or the body null. */
    private void unwrapKey(Call c) throws IOException {
        session(c);
        String key = rec.unwrapKeys.get(c.param("alias"));
        c.text(200, "text/plain", key == null ? "null" : key);
    }
}
