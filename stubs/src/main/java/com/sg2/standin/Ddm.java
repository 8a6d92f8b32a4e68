// Stand-in for the outside DDM web service (login with password and grid card, tokens, users, clients), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/** DDM: sign-in with password and grid card, per-client tokens, user and client look-ups, SIS purchase orders. */
public final class Ddm {
    private static final Set<String> PO_STATUSES = Set.of("created", "inprogress", "completed", "cancelled");
    private final State state;

    public Ddm(State state) {
        this.state = state;
    }

    public void register(Router r) {
        r.add("POST", "/ddm/json/login", this::login);
        r.add("POST", "/ddm/admin/json/token/create", c -> createToken(c, null));
        r.add("POST", "/ddm/admin/json/token/create/{clientId}", c -> createToken(c, c.longParam("clientId")));
        r.add("GET", "/ddm/svc/user/{userId}", this::user);
        r.add("GET", "/ddm/svc/client/{clientId}/sgpinfo", this::sgpInfo);
        r.add("GET", "/ddm/svc/sis/partner/{clientId}/pos", this::purchaseOrders);
    }

    /** {"username","password","coords","grid"} → Set-Cookie DDMSESSION, {"user_id"}. */
    private void login(Call c) throws IOException {
        JsonNode b = c.json();
        State.User u = state.userByLogin(b.path("username").asText());
        if (u == null || !u.password.equals(b.path("password").asText(null))) {
            throw new Call.Fail(401, "wrong username or password");
        }
        String expected = u.grid(b.path("coords").asText(""));
        if (expected == null || !expected.equals(b.path("grid").asText(null))) {
            throw new Call.Fail(401, "wrong grid token");
        }
        String cookie = State.newSecret();
        state.ddmSessions.put(cookie, u.id);
        c.addHeader("Set-Cookie", "DDMSESSION=" + cookie + "; Path=/");
        c.json(200, obj("user_id", u.id));
    }

    /** For the session's user: a token on its main account's client, or on the client named in the path. */
    private void createToken(Call c, Long clientId) throws IOException {
        String cookie = c.cookie("DDMSESSION");
        Long userId = cookie == null ? null : state.ddmSessions.get(cookie);
        if (userId == null) throw new Call.Fail(401, "no live DDM session");
        State.User u = state.user(userId);
        State.Account a = clientId == null ? u.mainAccount() : u.account(clientId);
        if (a == null || (clientId != null && !a.usable())) throw new Call.Fail(401, "no account on that client");
        JsonNode b = c.json();
        String service = b.path("service").asText("");
        if (service.isEmpty()) throw new Call.Fail(400, "service is required");
        List<String> roles = new ArrayList<>();
        b.path("roles").forEach(n -> roles.add(n.asText()));
        String target = "DDM_" + service + "_" + state.client(a.clientId).source;
        String key = State.newSecret();
        state.ddmTokens.put(key, new State.DdmToken(u.id, a.clientId, target, roles));
        c.json(200, obj("key", key, "target", obj("service", target)));
    }

    private State.Caller caller(Call c) {
        State.Caller who = state.caller(c.header("X-Auth-Token"), "admin", "account");
        if (who == null) throw new Call.Fail(401, "invalid or expired token");
        return who;
    }

    /** SVCUser: the user, its main client, and all its accounts. */
    private void user(Call c) throws IOException {
        long id = c.longParam("userId");
        if (caller(c).userId != id) throw new Call.Fail(401, "token is not that user's");
        State.User u = state.user(id);
        List<Object> accounts = new ArrayList<>();
        for (State.Account a : u.accounts) {
            List<Object> roles = a.roles == null ? null : a.roles.stream().map(r -> obj("code", r)).collect(Collectors.toList());
            accounts.add(obj("main", a.main, "expired", a.expired, "active", a.active,
                    "client", client(state.client(a.clientId)), "roles", roles));
        }
        State.Account main = u.mainAccount();
        c.json(200, obj("id", u.id, "loginUsername", u.loginUsername,
                "client", main == null ? null : client(state.client(main.clientId)), "accounts", accounts));
    }

    private Map<String, Object> client(State.Client cl) {
        List<Object> pipelines = new ArrayList<>();
        for (State.Pipeline p : cl.pipelines) {
            pipelines.add(obj("active", p.active, "pipeline", obj(
                    "id", p.id,
                    "name", p.name,
                    "analysisType", obj("id", p.analysisTypeId, "code", p.analysisTypeCode),
                    "kit", obj("code", p.kitCode),
                    "sequencer", obj("id", p.sequencerId, "code", p.sequencerCode),
                    "experimentType", obj("code", p.experimentTypeCode),
                    "paired", p.paired)));
        }
        return obj("id", cl.id, "salesforceId", cl.salesforceId,
                "origin", obj("url", state.sgaUrl(), "source", cl.source),
                "sequencingPartner", cl.sequencingPartner, "clientPipelines", pipelines);
    }

    /** {"url","username"} of the client's SGP, for a user with an account on that client. */
    private void sgpInfo(Call c) throws IOException {
        State.Caller who = caller(c);
        State.Client cl = state.client(c.longParam("clientId"));
        if (cl == null) throw new Call.Fail(404, "no such client");
        if (state.user(who.userId).account(cl.id) == null) throw new Call.Fail(403, "no account on that client");
        c.json(200, obj("url", state.sgpUrl(), "username", cl.sgpUsername));
    }

    /**
     * ?status=created|inprogress|completed|cancelled (optional): the SIS purchase orders of a sequencing-partner client (or of a
     * user with the ID_CORE_LAB role on it). X-Auth-Token: an IAM admin JWT or a DDM key; X-Auth-DDM: the
     * client's source, alone or as the end of a DDM target (e.g. DDM_SGA_FR).
     */
    private void purchaseOrders(Call c) throws IOException {
        State.Caller who = state.caller(c.header("X-Auth-Token"), "admin");
        if (who == null) throw new Call.Fail(401, "invalid or expired token");
        State.Client cl = state.client(c.longParam("clientId"));
        State.Account a = cl == null ? null : state.user(who.userId).account(cl.id);
        if (a == null || !a.usable()) throw new Call.Fail(403, "no usable account on that client");
        String target = c.header("X-Auth-DDM");
        if (target == null || !(target.equals(cl.source) || target.endsWith("_" + cl.source))) {
            throw new Call.Fail(403, "X-Auth-DDM does not name the client's source " + cl.source);
        }
        if (!cl.sequencingPartner && (a.roles == null || !a.roles.contains("ID_CORE_LAB"))) throw new Call.Fail(403, "not a sequencing partner");
        String status = c.query("status");
        if (status != null && !PO_STATUSES.contains(status)) throw new Call.Fail(400, "unknown status " + status);
        List<Object> pos = new ArrayList<>();
        for (State.PurchaseOrder po : cl.purchaseOrders) {
            if (status != null && !status.equals(po.status)) continue;
            List<Object> items = po.purchaseOrderItems.stream()
                    .map(i -> obj("id", i.id, "sisNumber", i.sisNumber, "status", i.status)).collect(Collectors.toList());
            pos.add(obj("id", po.id, "purchaseOrderNumber", po.purchaseOrderNumber, "status", po.status, "purchaseOrderItems", items));
        }
        c.json(200, pos);
    }
}
