// Stand-in for the platform's outside products GraphQL service (the product catalogue), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/** Products GraphQL (/api/products/v1/graphql): pipelines, sequencers, kits and experiment types from the data file. */
public final class Products {
    private final State state;

    public Products(State state) {
        this.state = state;
    }

    public void register(Router r) {
        Map<String, Gql.Resolver> resolvers = Map.of(
                "findSgapipByLabel", this::pipelines,
                "findSequencer", (a, w) -> entries(state.products.sequencers),
                "findKit", (a, w) -> entries(state.products.kits),
                "findExperimentType", (a, w) -> entries(state.products.experimentTypes));
        r.add("POST", "/api/products/v1/graphql", c -> Gql.serve(c, state, resolvers));
    }

    /** The catalogue pipelines; with ivdd given, only those with that IVDD flag. */
    private Object pipelines(JsonNode args, Gql.Who who) {
        JsonNode ivdd = args.get("ivdd");
        return state.products.pipelines.stream()
                .filter(p -> ivdd == null || ivdd.isNull() || p.ivdd == ivdd.asBoolean())
                .map(p -> obj("id", p.id, "active", p.active, "kitId", p.kitId, "analysisTypeId", p.analysisTypeId,
                        "sampleTypeId", p.sampleTypeId, "sequencerId", p.sequencerId, "dgName", p.dgName,
                        "genePanel", p.genePanel, "paired", p.paired, "ivdd", p.ivdd))
                .collect(Collectors.toList());
    }

    private static List<Object> entries(List<State.Product> list) {
        return list.stream().map(e -> obj("id", e.id, "code", e.code, "fullName", e.fullName)).collect(Collectors.toList());
    }
}
