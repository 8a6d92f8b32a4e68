// Stand-in for the platform's outside interpretation service (which analysis an order's interpretation is about), for local runs and tests.
package com.sg2.standin;

import java.io.IOException;
import java.util.Comparator;

import static com.sg2.standin.Call.obj;

/**
 * Interpretation service (…/api/interpretation). GET /v1/search/project/analysis/{orderId}, orderId being the
 * PMI order's id (Order.id), with "Authorization: Bearer <token>" and X-Auth-Tenant → {clientId, analysisId,
 * projectId, orderId, groupId}. The interpretation is about the analysis or group a test linked to the order
 * (Records.linkOrderToAnalysis / linkOrderToGroup); else about the most recent analysis of the order's patient
 * (a sample with its PMI id or SGP id), or, when that analysis is in a group, about the group. For a group,
 * analysisId is 0 (the caller then asks analysis management for the group's relevant analysis); projectId is
 * the analysis's batch analysis. 404 when the order is not the client's or has nothing to interpret.
 */
public final class Interpretation {
    private final State state;
    private final Records rec;

    public Interpretation(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        r.add("GET", "/api/interpretation/v1/search/project/analysis/{orderId}", this::search);
    }

    /** The token's client, which X-Auth-Tenant (when sent) must name. */
    private long tenant(Call c) {
        return state.tenant(FicService.caller(c, state), c.header("X-Auth-Tenant"));
    }

    private void search(Call c) throws IOException {
        long clientId = tenant(c);
        long orderId = c.longParam("orderId");
        Records.Order order = rec.order(orderId);
        Records.PmiPatient patient = order == null ? null : rec.pmiPatients.get(order.patientId);
        if (patient == null || patient.clientId != clientId) throw new Call.Fail(404, "no order " + orderId);
        Long analysisId = rec.orderAnalyses.get(orderId);
        Long groupId = rec.orderGroups.get(orderId);
        if (analysisId == null && groupId == null) {
            Records.Analysis latest = rec.analyses.values().stream().filter(a -> a.clientId == clientId)
                    .filter(a -> {
                        Records.Sample s = rec.samples.get(a.sampleId);
                        return s != null && (Long.valueOf(patient.id).equals(s.sgaPmiId)
                                || Long.valueOf(patient.personalInformationId).equals(s.sgpPpiId));
                    })
                    .max(Comparator.comparingLong(a -> a.id)).orElse(null);
            if (latest == null) throw new Call.Fail(404, "no interpretation for order " + orderId);
            groupId = rec.groups.values().stream().filter(g -> g.clientId == clientId)
                    .filter(g -> g.relations.stream().anyMatch(x -> x.analysisId == latest.id))
                    .map(g -> g.id).min(Long::compare).orElse(null);
            if (groupId == null) analysisId = latest.id;
        }
        Records.Analysis analysis = analysisId == null ? null : rec.analyses.get(analysisId);
        Records.Group group = groupId == null ? null : rec.groups.get(groupId);
        if ((analysisId != null && (analysis == null || analysis.clientId != clientId))
                || (groupId != null && (group == null || group.clientId != clientId))) {
            throw new Call.Fail(404, "no interpretation for order " + orderId);
        }
        c.json(200, obj("clientId", clientId, "analysisId", analysis == null ? 0L : analysis.id,
                "projectId", analysis == null ? null : analysis.batchAnalysisId, "orderId", orderId, "groupId", groupId));
    }
}
