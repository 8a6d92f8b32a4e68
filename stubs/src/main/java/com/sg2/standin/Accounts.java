// Stand-in for the platform's outside accounts GraphQL service (a client's pipelines), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * Accounts GraphQL (/api/accounts/v1/graphql): the links between a client and the catalogue pipelines it may
 * use ("sgaclt pipelines"), taken from the client's active pipelines in the data file.
 */
public final class Accounts {
    private final State state;

    public Accounts(State state) {
        this.state = state;
    }

    public void register(Router r) {
        Map<String, Gql.Resolver> resolvers = Map.of(
                "findSgacltPipelinesByClientId", this::byClient,
                "findSgacltPipelineByClientIdAndPipelineId", this::byClientAndPipeline);
        r.add("POST", "/api/accounts/v1/graphql", c -> Gql.serve(c, state, resolvers));
    }

    private State.Client client(JsonNode args, Gql.Who who) {
        long id = Gql.requiredLong(args, "sgacltId");
        State.Client cl = state.client(id);
        if (cl == null) throw new Call.Fail(404, "no client " + id);
        if (state.user(who.userId).account(id) == null) throw new Call.Fail(403, "no account on client " + id);
        return cl;
    }

    private static Map<String, Object> link(State.Client cl, State.Pipeline p) {
        return obj("id", p.sgacltPipelineId, "sgacltId", cl.id, "sgapipId", p.id,
                "solutionType", p.solutionType, "active", p.active);
    }

    /** The client's active pipeline links. */
    private Object byClient(JsonNode args, Gql.Who who) {
        State.Client cl = client(args, who);
        List<Object> links = cl.pipelines.stream().filter(p -> p.active).map(p -> link(cl, p)).collect(Collectors.toList());
        return links;
    }

    /** The client's active link to that pipeline; an error when there is none. */
    private Object byClientAndPipeline(JsonNode args, Gql.Who who) {
        State.Client cl = client(args, who);
        long pipelineId = Gql.requiredLong(args, "sgapipId");
        return cl.pipelines.stream().filter(p -> p.id == pipelineId && p.active).findFirst().map(p -> link(cl, p))
                .orElseThrow(() -> new Call.Fail(404, "client " + cl.id + " has no active pipeline " + pipelineId));
    }
}
