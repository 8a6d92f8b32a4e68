// Stand-in for the platform's outside analysis-management GraphQL service (batch analyses, analyses, groups), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * Analysis-management GraphQL (/api/analysis/mgmt/graphql). A batch analysis takes its NGS run's id (one per
 * run); an analysis takes its sample's id when that id is free, so that the sample of an analysis can be found
 * by the analysis id. createNewWorkFlowInput starts the batch (records its pipeline parameters).
 */
public final class AnalysisMgmt {
    private static final Set<String> GROUP_TYPES =
            Set.of("REPLICATE", "FAMILY", "MYS", "MONITORING", "TUMOR_NORMAL", "MULTI_LIBRARY", "MODULAR");
    private final State state;
    private final Records rec;

    public AnalysisMgmt(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        Map<String, Gql.Resolver> m = new HashMap<>();
        m.put("createBatchAnalysis", this::createBatch);
        m.put("createAnalyses", this::createAnalyses);
        m.put("createGroup", this::createGroup);
        m.put("createNewWorkFlowInput", this::start);
        m.put("findRelevantAnalysisIdByGroupId", this::relevantAnalysis);
        r.add("POST", "/api/analysis/mgmt/graphql", c -> Gql.serve(c, state, m));
    }

    private Records.BatchAnalysis batch(long id, Gql.Who who) {
        Records.BatchAnalysis b = rec.batches.get(id);
        if (b == null || b.clientId != who.clientId) throw new Call.Fail(404, "no batch analysis " + id);
        return b;
    }

    Map<String, Object> batch(Records.BatchAnalysis b) {
        Records.NgsRun run = rec.runs.get(b.ngsRunId);
        List<Object> analyses = rec.analyses.values().stream().filter(a -> a.batchAnalysisId == b.id)
                .sorted((x, y) -> Long.compare(x.id, y.id)).map(this::analysis).collect(Collectors.toList());
        return obj("id", b.id, "ngsRunId", b.ngsRunId, "clientId", b.clientId, "userId", b.userId,
                "userRef", run.userRef, "status", rec.runStatus(run), "requestDate", run.requestDate.toString(),
                "createdAt", b.createdAt.toString(), "startedAt", b.startedAt == null ? null : b.startedAt.toString(),
                "pipelineParameters", b.pipelineParameters, "analyses", analyses);
    }

    private Map<String, Object> analysis(Records.Analysis a) {
        return obj("id", a.id, "batchAnalysisId", a.batchAnalysisId, "sampleId", a.sampleId, "pipId", a.pipId,
                "requestDate", a.requestDate.toString(), "processDate", null, "definitionTypeId", a.definitionTypeId,
                "sisClientUserRef", rec.samples.get(a.sampleId).sisNumber, "restrictionId", a.restrictionId,
                "genePanelId", null, "boxLotNumber", a.boxLotNumber, "pipelineVersion", null,
                "oncoportalDatabaseVersion", null, "clientId", a.clientId);
    }

    /** input {ngsRunId} → the run's batch analysis, with the run's id. */
    private Object createBatch(JsonNode args, Gql.Who who) {
        long runId = Gql.requiredLong(args.path("input"), "ngsRunId");
        Records.NgsRun run = rec.runs.get(runId);
        if (run == null || run.clientId != who.clientId) throw new Call.Fail(404, "no NGS run " + runId);
        Records.BatchAnalysis b = new Records.BatchAnalysis();
        b.id = runId;
        b.ngsRunId = runId;
        b.clientId = who.clientId;
        b.userId = who.userId;
        if (rec.batches.putIfAbsent(runId, b) != null) throw new Call.Fail(409, "run " + runId + " already has a batch analysis");
        return batch(b);
    }

    /** input [{batchAnalysisId, sampleId, pipId, requestDate, restrictionId, definitionTypeId, boxLotNumber}]; all checked first. */
    private Object createAnalyses(JsonNode args, Gql.Who who) {
        List<JsonNode> inputs = GenomicData.list(args.path("input"));
        for (JsonNode in : inputs) {
            Records.BatchAnalysis b = batch(Gql.requiredLong(in, "batchAnalysisId"), who);
            long sampleId = Gql.requiredLong(in, "sampleId");
            Records.Sample s = rec.samples.get(sampleId);
            if (s == null || s.ngsRunId != b.ngsRunId) throw new Call.Fail(400, "sample " + sampleId + " is not in run " + b.ngsRunId);
            long pipId = Gql.requiredLong(in, "pipId");
            boolean linked = state.client(who.clientId).pipelines.stream().anyMatch(p -> p.id == pipId && p.active);
            State.CatalogPipeline p = state.products.pipelines.stream().filter(x -> x.id == pipId).findFirst().orElse(null);
            if (!linked || p == null || !p.active) throw new Call.Fail(400, "pipeline " + pipId + " is not available to client " + who.clientId);
            if (!Long.valueOf(p.kitId).equals(s.kitId) || !Long.valueOf(p.analysisTypeId).equals(s.analysisTypeId)) {
                throw new Call.Fail(400, "sample " + sampleId + " does not fit pipeline " + pipId + " (kit, analysis type)");
            }
        }
        List<Object> out = new ArrayList<>();
        for (JsonNode in : inputs) {
            Records.Analysis a = new Records.Analysis();
            a.batchAnalysisId = in.path("batchAnalysisId").asLong();
            a.sampleId = in.path("sampleId").asLong();
            a.pipId = in.path("pipId").asLong();
            a.clientId = who.clientId;
            a.restrictionId = Gql.longArg(in, "restrictionId");
            a.definitionTypeId = Gql.longArg(in, "definitionTypeId");
            String box = Gql.textArg(in, "boxLotNumber");
            a.boxLotNumber = box == null || box.isEmpty() || box.equals("null") ? null : box;
            String date = Gql.textArg(in, "requestDate");
            a.requestDate = date == null ? Instant.now() : GenomicData.date(date);
            synchronized (rec.analyses) {
                a.id = rec.analyses.containsKey(a.sampleId) ? rec.nextId() : a.sampleId;
                rec.analyses.put(a.id, a);
            }
            out.add(analysis(a));
        }
        return out;
    }

    /** input {userRef, description, type, relations[{role, analysisId, affected}]}. */
    private Object createGroup(JsonNode args, Gql.Who who) {
        JsonNode in = args.path("input");
        String type = Gql.textArg(in, "type");
        if (type == null || !GROUP_TYPES.contains(type)) throw new Call.Fail(400, "unknown group type " + type);
        Records.Group g = new Records.Group();
        g.clientId = who.clientId;
        g.userRef = Gql.textArg(in, "userRef");
        g.description = Gql.textArg(in, "description");
        g.type = type;
        for (JsonNode rel : GenomicData.list(in.path("relations"))) {
            Records.Relation x = new Records.Relation();
            x.analysisId = Gql.requiredLong(rel, "analysisId");
            Records.Analysis a = rec.analyses.get(x.analysisId);
            if (a == null || a.clientId != who.clientId) throw new Call.Fail(400, "no analysis " + x.analysisId);
            x.role = Gql.textArg(rel, "role");
            if (x.role == null || x.role.isBlank()) throw new Call.Fail(400, "a relation needs a role");
            x.affected = rel.path("affected").asBoolean(false);
            g.relations.add(x);
        }
        if (g.relations.isEmpty()) throw new Call.Fail(400, "a group needs relations");
        g.id = rec.nextId();
        rec.groups.put(g.id, g);
        return group(g);
    }

    private static Map<String, Object> group(Records.Group g) {
        List<Object> rels = g.relations.stream().map(r -> obj("role", r.role, "analysisId", r.analysisId, "affected", r.affected))
                .collect(Collectors.toList());
        return obj("id", g.id, "clientId", g.clientId, "userRef", g.userRef, "description", g.description,
                "type", g.type, "relations", rels);
    }

    /** (id, pipelineParameters: [{key, value}]) → the started batch analysis. */
    private Object start(JsonNode args, Gql.Who who) {
        Records.BatchAnalysis b = batch(Gql.requiredLong(args, "id"), who);
        List<Map<String, String>> params = new ArrayList<>();
        for (JsonNode p : GenomicData.list(args.path("pipelineParameters"))) {
            String key = Gql.textArg(p, "key");
            if (key == null || key.isBlank()) throw new Call.Fail(400, "a pipeline parameter needs a key");
            Map<String, String> kv = new LinkedHashMap<>();
            kv.put("key", key);
            kv.put("value", Gql.textArg(p, "value"));
            params.add(kv);
        }
        b.pipelineParameters = params;
        b.startedAt = Instant.now();
        return batch(b);
    }

    /** The group's TUMOR analysis, else its first one. */
    private Object relevantAnalysis(JsonNode args, Gql.Who who) {
        long id = Gql.requiredLong(args, "id");
        Records.Group g = rec.groups.get(id);
        if (g == null || g.clientId != who.clientId) throw new Call.Fail(404, "no group " + id);
        return g.relations.stream().filter(r -> "TUMOR".equals(r.role)).findFirst().orElse(g.relations.get(0)).analysisId;
    }
}
