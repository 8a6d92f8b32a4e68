// Stand-in for the platform's outside feature-toggle service, for local runs and tests.
package com.sg2.standin;

import java.io.IOException;

/** Feature toggles per client and name (UPLV2, SERIAL_NO, ...), initially from the data file; unknown names are off. */
public final class FeatureToggle {
    private final State state;

    public FeatureToggle(State state) {
        this.state = state;
    }

    public void register(Router r) {
        r.add("GET", "/api/core/toggle-service/v1/toggle/activated/{name}/{clientId}/{region}", this::activated);
    }

    private void activated(Call c) throws IOException {
        State.Caller who = state.caller(c.header("X-Auth-Token"), "account");
        if (who == null) throw new Call.Fail(401, "invalid or expired token");
        long clientId = c.longParam("clientId");
        if (state.user(who.userId).account(clientId) == null) throw new Call.Fail(403, "no account on that client");
        c.json(200, state.toggle(clientId, c.param("name")));
    }
}
