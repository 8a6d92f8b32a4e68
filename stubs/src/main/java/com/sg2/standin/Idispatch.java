// Stand-in for the platform's outside idispatch service (sample-upload metadata), for local runs and tests.
package com.sg2.standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * idispatch: GET /api/idispatch/v1/sample-upload-metadata answers the dispatch samples of the token's client
 * (from the data file) that still wait for upload, i.e. whose sampleNumber no created sample carries as SIS number.
 */
public final class Idispatch {
    private final State state;

    public Idispatch(State state) {
        this.state = state;
    }

    public void register(Router r) {
        r.add("GET", "/api/idispatch/v1/sample-upload-metadata", this::pending);
    }

    private void pending(Call c) throws IOException {
        State.Caller who = state.caller(c.bearer(), "account");
        if (who == null) who = state.caller(c.header("X-Auth-Token"), "account");
        if (who == null || who.clientId == null) throw new Call.Fail(401, "invalid or expired token");
        List<Map<String, Object>> out = state.client(who.clientId).dispatchSamples.stream()
                .filter(d -> state.records.samples.values().stream().noneMatch(s -> String.valueOf(d.get("sampleNumber")).equals(s.sisNumber)))
                .collect(Collectors.toList());
        c.json(200, out);
    }
}
