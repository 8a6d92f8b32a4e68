// Stand-in for the platform's outside BAR API (legacy runs, their files and patients), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * BAR API (base …/api/bar). Replies wrap their payload in {"data": …}; errors are
 * {"status","title","description","data":{same}}. Callers send X-Auth-Token (DDM key or IAM account JWT) and
 * X-Auth-Tenant. A BAR's files (FICs) are uploaded through the Upload API into the blob store; the BAR's
 * status_id is computed from that (Records.barStatus). BARs and patients are answered with exactly the fields of
 * the client's BarApiTo / PatientTo, which it reads with a mapper failing on unknown properties.
 */
public final class BarApi {
    private static final String BASE = "/api/bar";
    private final State state;
    private final Records rec;

    public BarApi(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        r.add("GET", BASE + "/health", c -> c.json(200, obj("status", "UP")));
        r.add("GET", BASE + "/conf/uploader/upload-limit", guard(this::uploadLimit));
        r.add("POST", BASE + "/bars/legacy", guard(this::createBar));
        r.add("POST", BASE + "/bars", guard(this::createBar));
        r.add("GET", BASE + "/bars/{barId}", guard(c -> c.json(200, obj("data", barOrBatch(c, tenant(state, c))))));
        r.add("POST", BASE + "/bars/{barId}/workflows", guard(this::workflows));
        r.add("PUT", BASE + "/fics/{barId}/updateFicsBeforeUpload", guard(this::updateFics));
        r.add("POST", BASE + "/patients", guard(this::createPatient));
        r.add("GET", BASE + "/patients", guard(this::findPatients));
        r.add("GET", BASE + "/patients/", guard(this::findPatients));
    }

    /** Errors in the BAR API's shape. */
    static Router.Handler guard(Router.Handler h) {
        return c -> {
            try {
                h.handle(c);
            } catch (Call.Fail f) {
                String title = f.status == 401 ? "Unauthorized" : f.status == 404 ? "Not found" : "Request refused";
                Map<String, Object> e = obj("status", f.status, "title", title, "description", f.getMessage());
                Map<String, Object> body = new LinkedHashMap<>(e);
                body.put("data", e);
                c.json(f.status, body);
            }
        };
    }

    /** The client of the call: the token's, which X-Auth-Tenant (when sent) must name. */
    static long tenant(State state, Call c) {
        return state.tenant(state.caller(c.header("X-Auth-Token"), "account"), c.header("X-Auth-Tenant"));
    }

    private long user(Call c) {
        return state.caller(c.header("X-Auth-Token"), "account").userId;
    }

    private Records.Bar bar(Call c, long clientId) {
        Records.Bar bar = rec.bars.get(c.longParam("barId"));
        if (bar == null || bar.clientId != clientId) throw new Call.Fail(404, "no BAR " + c.param("barId"));
        return bar;
    }

    /**
     * The client's BAR, or else its batch analysis of the platform path (whose id the program stores as the run's):
     * no analyses, and its run's status as the matching BAR status (Records.batchBarStatus).
     */
    private Map<String, Object> barOrBatch(Call c, long clientId) {
        Records.BatchAnalysis b = rec.batches.get(c.longParam("barId"));
        if (b == null || b.clientId != clientId) return bar(bar(c, clientId));
        return obj("id", b.id, "client_id", b.clientId, "status_id", rec.batchBarStatus(b), "analyses", List.of());
    }

    /** A BarApiTo, exactly its fields (the client reads it strictly): id, client_id, status_id, analyses. */
    Map<String, Object> bar(Records.Bar bar) {
        List<Object> analyses = new ArrayList<>();
        for (Records.BarAnalysis a : bar.analyses) {
            List<Object> fastq = a.fastqFiles.stream().map(p -> obj("r1", fic(p[0]), "r2", p[1] == null ? null : fic(p[1])))
                    .collect(Collectors.toList());
            List<Object> bam = a.bamFiles.stream().map(this::fic).collect(Collectors.toList());
            analyses.add(obj("id", a.id, "pairend", a.pairend,
                    "fastqFiles", fastq.isEmpty() ? null : fastq, "bamFiles", bam.isEmpty() ? null : bam));
        }
        return obj("id", bar.id, "client_id", bar.clientId, "status_id", rec.barStatus(bar), "analyses", analyses);
    }

    private Map<String, Object> fic(Records.Fic f) {
        return obj("id", f.id, "file_name", f.fileName, "enc_key", f.encKey, "file_server_ref", f.fileServerRef, "auth_key", f.authKey);
    }

    private void uploadLimit(Call c) throws IOException {
        c.text(200, "text/plain", String.valueOf(state.client(tenant(state, c)).uploadLimitBytes));
    }

    /**
     * Body {sequencer, client_id, user_id, user_ref, version, pairend, analyses[{user_ref, mid, kit, analysis_type,
     * experiment_type, pairend, patient_id, files[{r1, r2, r1_size, r2_size}]}]}: each analysis must fit an active
     * pipeline of the client (analysis type code or pipeline name, kit, sequencer, experiment type).
     */
    private void createBar(Call c) throws IOException {
        long clientId = tenant(state, c);
        JsonNode b = c.json();
        if (b.path("client_id").asLong(clientId) != clientId) throw new Call.Fail(403, "client_id is not the caller's client");
        if (b.path("user_id").asLong(user(c)) != user(c)) throw new Call.Fail(403, "user_id is not the caller");
        String sequencer = b.path("sequencer").asText("");
        if (state.products.sequencers.stream().noneMatch(s -> s.code.equals(sequencer))) throw new Call.Fail(400, "unknown sequencer " + sequencer);
        if (b.path("user_ref").asText("").isEmpty()) throw new Call.Fail(400, "user_ref is required");
        if (!b.path("analyses").isArray() || b.path("analyses").isEmpty()) throw new Call.Fail(400, "analyses are required");
        State.Client cl = state.client(clientId);
        for (JsonNode a : b.path("analyses")) {
            boolean fits = cl.pipelines.stream().anyMatch(p -> p.active && p.sequencerCode.equals(sequencer)
                    && p.kitCode.equals(a.path("kit").asText()) && p.experimentTypeCode.equals(a.path("experiment_type").asText())
                    && (p.analysisTypeCode.equals(a.path("analysis_type").asText()) || p.name.equals(a.path("analysis_type").asText())));
            if (!fits) throw new Call.Fail(400, "no active pipeline of client " + clientId + " fits analysis " + a.path("user_ref").asText());
            if (a.hasNonNull("patient_id")) {
                Records.BarPatient p = rec.barPatients.get(a.get("patient_id").asLong());
                if (p == null || p.clientId != clientId) throw new Call.Fail(400, "no patient " + a.get("patient_id").asText());
            }
            if (!a.path("files").isArray() || a.path("files").isEmpty()) throw new Call.Fail(400, "an analysis needs files");
            for (JsonNode f : a.path("files")) {
                if (f.path("r1").asText("").isEmpty()) throw new Call.Fail(400, "a file entry has no r1");
                if (a.path("pairend").asBoolean() && !f.path("r1").asText().endsWith(".bam") && f.path("r2").asText("").isEmpty()) {
                    throw new Call.Fail(400, "a paired-end file entry has no r2");
                }
            }
        }
        Records.Bar bar = new Records.Bar();
        bar.id = rec.nextId();
        bar.clientId = clientId;
        bar.userId = user(c);
        bar.userRef = b.path("user_ref").asText();
        bar.sequencer = sequencer;
        bar.version = b.hasNonNull("version") ? b.get("version").asInt() : null;
        bar.pairend = b.path("pairend").asBoolean();
        for (JsonNode a : b.path("analyses")) {
            Records.BarAnalysis x = new Records.BarAnalysis();
            x.id = rec.nextId();
            x.userRef = a.path("user_ref").asText(null);
            x.mid = a.path("mid").asText(null);
            x.kit = a.path("kit").asText();
            x.analysisType = a.path("analysis_type").asText();
            x.experimentType = a.path("experiment_type").asText();
            x.pairend = a.path("pairend").asBoolean();
            x.patientId = a.hasNonNull("patient_id") ? a.get("patient_id").asLong() : null;
            for (JsonNode f : a.path("files")) {
                Records.Fic r1 = fic(bar, x, f.path("r1").asText(), f.path("r1_size").asLong(0));
                if (r1.fileName.endsWith(".bam")) {
                    x.bamFiles.add(r1);
                } else {
                    boolean r2 = x.pairend && !f.path("r2").asText("").isEmpty();
                    x.fastqFiles.add(new Records.Fic[]{r1, r2 ? fic(bar, x, f.path("r2").asText(), f.path("r2_size").asLong(0)) : null});
                }
            }
            bar.analyses.add(x);
        }
        rec.bars.put(bar.id, bar);
        c.json(200, obj("data", bar(bar)));
    }

    private Records.Fic fic(Records.Bar bar, Records.BarAnalysis a, String name, long size) {
        Records.Fic f = new Records.Fic();
        f.id = rec.nextId();
        f.barId = bar.id;
        f.analysisId = a.id;
        f.clientId = bar.clientId;
        f.fileName = name;
        f.fileSize = size;
        f.authKey = State.newSecret();
        rec.fics.put(f.id, f);
        return f;
    }

    /** Body {"clientId": "<id>"}: every file must be complete; the BAR then goes to "pipeline running". */
    private void workflows(Call c) throws IOException {
        long clientId = tenant(state, c);
        Records.Bar bar = bar(c, clientId);
        if (c.json().path("clientId").asLong(-1) != bar.clientId) throw new Call.Fail(400, "clientId is not the BAR's client");
        List<Records.Fic> missing = rec.ficsOfBar(bar).stream().filter(f -> !rec.ficComplete(f)).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            throw new Call.Fail(409, "files not uploaded yet: " + missing.stream().map(f -> String.valueOf(f.id)).collect(Collectors.joining(",")));
        }
        if (bar.workflowsTriggeredAt == null) bar.workflowsTriggeredAt = Instant.now();
        c.json(200, obj("data", bar(bar)));
    }

    /** Body {clientId, barId, fileData[{fileId, fileName}]} → {"<ficId>": "<encKey>"}; keys and blob names are made when missing. */
    private void updateFics(Call c) throws IOException {
        long clientId = tenant(state, c);
        Records.Bar bar = bar(c, clientId);
        JsonNode b = c.json();
        if (b.path("barId").asLong(-1) != bar.id || b.path("clientId").asLong(-1) != clientId) {
            throw new Call.Fail(400, "barId/clientId do not match the path and the caller");
        }
        Map<String, String> keys = new LinkedHashMap<>();
        for (JsonNode d : b.path("fileData")) {
            Records.Fic f = rec.fics.get(d.path("fileId").asLong());
            if (f == null || f.barId != bar.id) throw new Call.Fail(400, "file " + d.path("fileId").asText() + " is not in BAR " + bar.id);
            if (!f.fileName.equals(d.path("fileName").asText())) throw new Call.Fail(400, "file " + f.id + " is not named " + d.path("fileName").asText());
            UploadApi.prepare(f);
            keys.put(String.valueOf(f.id), f.encKey);
        }
        c.json(200, keys);
    }

    /** A PatientTo, exactly its fields: id, personalInformationId, user_ref. */
    private static Map<String, Object> patient(Records.BarPatient p) {
        return obj("id", p.id, "personalInformationId", p.personalInformationId, "user_ref", p.userRef);
    }

    /** Body PatientTo {personalInformationId, user_ref} for the tenant; a patient already known by personalInformationId is answered as is. */
    private void createPatient(Call c) throws IOException {
        long clientId = tenant(state, c);
        JsonNode b = c.json();
        Long pid = b.hasNonNull("personalInformationId") ? Long.valueOf(b.get("personalInformationId").asLong()) : null;
        String ref = b.path("user_ref").asText("");
        if (pid == null && ref.isEmpty()) throw new Call.Fail(400, "personalInformationId or user_ref is required");
        synchronized (rec.barPatients) {
            Records.BarPatient p = rec.barPatients.values().stream()
                    .filter(x -> x.clientId == clientId && pid != null && pid.equals(x.personalInformationId)).findFirst().orElse(null);
            if (p == null) {
                p = new Records.BarPatient();
                p.id = rec.nextId();
                p.clientId = clientId;
                p.personalInformationId = pid;
                p.userRef = ref.isEmpty() ? null : ref;
                rec.barPatients.put(p.id, p);
            }
            c.json(200, obj("data", patient(p)));
        }
    }

    /** ?personalInformationIds=a,b: the client's patients with one of those personal-information ids or user refs. */
    private void findPatients(Call c) throws IOException {
        long clientId = tenant(state, c);
        String ids = c.query("personalInformationIds");
        List<String> wanted = ids == null || ids.isEmpty() ? List.of() : Arrays.asList(ids.split(","));
        List<Object> out = rec.barPatients.values().stream().filter(p -> p.clientId == clientId)
                .filter(p -> wanted.contains(String.valueOf(p.personalInformationId)) || wanted.contains(p.userRef))
                .map(BarApi::patient).collect(Collectors.toList());
        c.json(200, obj("data", out));
    }
}
