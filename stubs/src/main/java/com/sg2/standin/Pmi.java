// Stand-in for the platform's outside PMI GraphQL service (patients' medical information, diseases, orders), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * PMI GraphQL (/api/pmi/graphql). A PMI patient gets its own id and a personal-information id, which is the id
 * the SGP patient is then saved under (so SGP id = personalInformationId). Patients are per client.
 */
public final class Pmi {
    private static final Set<String> GENDERS = Set.of("M", "F", "U");
    private final State state;
    private final Records rec;

    public Pmi(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        Map<String, Gql.Resolver> resolvers = Map.of(
                "findPatientByPersonalInformationId", (a, w) -> patient(byPersonalId(Gql.requiredLong(a, "id"), w)),
                "createPatient", this::createPatient,
                "addPatientDiseases", this::addDiseases,
                "addPatientOrder", this::addOrder,
                "findPatientOrders", this::findOrders);
        r.add("POST", "/api/pmi/graphql", c -> Gql.serve(c, state, resolvers));
    }

    private Records.PmiPatient byPersonalId(long personalId, Gql.Who who) {
        return rec.pmiPatients.values().stream()
                .filter(p -> p.personalInformationId == personalId && p.clientId == who.clientId).findFirst()
                .orElseThrow(() -> new Call.Fail(404, "no patient with personal information id " + personalId));
    }

    private Records.PmiPatient byId(long id, Gql.Who who) {
        Records.PmiPatient p = rec.pmiPatients.get(id);
        if (p == null || p.clientId != who.clientId) throw new Call.Fail(404, "no patient " + id);
        return p;
    }

    Map<String, Object> patient(Records.PmiPatient p) {
        JsonNode sgp = rec.sgpPatients.get(p.personalInformationId);
        List<Object> diseases = p.diseases.stream().map(d -> obj("id", d.id, "patientId", d.patientId,
                "diseaseId", d.diseaseId, "insertUser", d.insertUser)).collect(Collectors.toList());
        return obj("id", p.id, "personalInformationId", p.personalInformationId, "clientId", p.clientId,
                "patientNumber", p.patientNumber, "birthYear", p.birthYear, "gender", p.gender,
                "userRef", sgp == null ? null : sgp.path("userRef").asText(null),
                "diseases", diseases, "orders", p.orders.stream().map(this::order).collect(Collectors.toList()));
    }

    private Map<String, Object> order(Records.Order o) {
        return obj("id", o.id, "orderId", o.orderId, "patientId", o.patientId, "virtualPanelId", o.virtualPanelId,
                "hpoPhenotypeIds", o.hpoPhenotypeIds, "cascadeRulesSetTemplateId", o.cascadeRulesSetTemplateId,
                "patientLock", o.patientLock, "diseaseIds", o.diseaseIds, "orderType", o.orderType,
                "createdAt", o.createdAt.toString(), "updatedAt", o.updatedAt.toString());
    }

    /** input {birthYear, gender: M|F|U} → {patient}. */
    private Object createPatient(JsonNode args, Gql.Who who) {
        JsonNode in = args.path("input");
        Long year = Gql.longArg(in, "birthYear");
        if (year == null || year < 1900 || year > Year.now().getValue()) throw new Call.Fail(400, "birthYear must be a year");
        String gender = Gql.textArg(in, "gender");
        if (gender == null || !GENDERS.contains(gender)) throw new Call.Fail(400, "gender must be one of M, F, U");
        Records.PmiPatient p = new Records.PmiPatient();
        synchronized (rec.pmiPatients) {
            p.id = rec.nextId();
            p.personalInformationId = rec.nextId();
            p.clientId = who.clientId;
            p.patientNumber = rec.pmiPatients.values().stream().filter(x -> x.clientId == who.clientId).count() + 1;
            p.birthYear = year.intValue();
            p.gender = gender;
            rec.pmiPatients.put(p.id, p);
        }
        return obj("patient", patient(p));
    }

    /** input {patientId, diseaseIds} → {patient}; diseases the patient already has are not added twice. */
    private Object addDiseases(JsonNode args, Gql.Who who) {
        JsonNode in = args.path("input");
        Records.PmiPatient p = byId(Gql.requiredLong(in, "patientId"), who);
        if (!in.path("diseaseIds").isArray()) throw new Call.Fail(400, "diseaseIds must be a list");
        for (JsonNode d : in.path("diseaseIds")) {
            if (!d.canConvertToLong() && !d.asText().matches("\\d+")) throw new Call.Fail(400, "disease ids must be numbers");
            long diseaseId = d.asLong();
            if (p.diseases.stream().anyMatch(x -> x.diseaseId == diseaseId)) continue;
            Records.Disease x = new Records.Disease();
            x.id = rec.nextId();
            x.patientId = p.id;
            x.diseaseId = diseaseId;
            x.insertUser = who.userId;
            p.diseases.add(x);
        }
        return obj("patient", patient(p));
    }

    /** input {patientId, orderId, virtualPanelId?, hpoPhenotypeIds?, cascadeRulesSetTemplateId?, patientLock?, diseaseIds?, orderType} → {order}. */
    private Object addOrder(JsonNode args, Gql.Who who) {
        JsonNode in = args.path("input");
        Records.PmiPatient p = byId(Gql.requiredLong(in, "patientId"), who);
        String orderId = Gql.textArg(in, "orderId");
        if (orderId == null || orderId.isBlank()) throw new Call.Fail(400, "orderId is required");
        String type = Gql.textArg(in, "orderType");
        if (type == null) type = "GEN1";
        if (!type.equals("GEN1") && !type.equals("GEN2")) throw new Call.Fail(400, "orderType must be GEN1 or GEN2");
        List<String> diseases = texts(in.get("diseaseIds"));
        if (diseases != null && !diseases.isEmpty() && !type.equals("GEN2")) {
            throw new Call.Fail(400, "disease ids are only allowed on GEN2 orders");
        }
        if (p.orders.stream().anyMatch(o -> o.orderId.equals(orderId))) {
            throw new Call.Fail(409, "patient " + p.id + " already has order " + orderId);
        }
        Records.Order o = new Records.Order();
        o.id = rec.nextId();
        o.patientId = p.id;
        o.orderId = orderId;
        o.orderType = type;
        o.virtualPanelId = Gql.longArg(in, "virtualPanelId");
        o.cascadeRulesSetTemplateId = Gql.longArg(in, "cascadeRulesSetTemplateId");
        o.hpoPhenotypeIds = texts(in.get("hpoPhenotypeIds"));
        o.diseaseIds = diseases;
        o.patientLock = in.path("patientLock").asBoolean(false);
        o.createdAt = Instant.now();
        o.updatedAt = o.createdAt;
        p.orders.add(o);
        return obj("order", order(o));
    }

    private Object findOrders(JsonNode args, Gql.Who who) {
        Records.PmiPatient p = byId(Gql.requiredLong(args, "patientId"), who);
        return obj("orders", p.orders.stream().map(this::order).collect(Collectors.toList()));
    }

    private static List<String> texts(JsonNode list) {
        if (list == null || list.isNull()) return null;
        if (!list.isArray()) throw new Call.Fail(400, "a list is expected");
        List<String> out = new ArrayList<>();
        list.forEach(n -> out.add(n.asText()));
        return out;
    }
}
