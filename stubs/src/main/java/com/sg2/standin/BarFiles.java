// Stand-in for the platform's outside BAR API, the reading side (analyses, file lists, file keys and download URLs), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * BAR API reads (base …/api/bar; X-Auth-Token, X-Auth-Tenant; replies {"data": …}, errors as in BarApi), over the
 * BARs that run creation and upload stored. A BAR's files are its uploaded inputs (the FICs whose blob holds
 * the whole file) and its results (Records.addBarOutputFile), listed as FileMeta {id, name, patient}: patient
 * is the user_ref of the analysis's patient, null for run-level results; name is the file name without the local
 * folder the run JSON gave.
 * GET /analysis/?batch_id=R → [analysis]; GET /analysis/{id} → analysis; GET /analysis/{id}/files, GET
 * /bars/{id}/files → [FileMeta]; GET /files?since=<epoch ms>&extension=<.ext or empty> → the client's files
 * created since then whose name ends with ext; GET /fics/{id}/key → {key: the file's encKey, hex};
 * GET /fics/{id}/url → {url: http://host:port/{account}/{container}/{clientId}/{fileServerRef}?<read SAS>}.
 */
public final class BarFiles {
    private static final String BASE = "/api/bar";
    /** The account segment of the blob URLs (the SDK drops it when the host has a port; the blob store takes both). */
    private static final String ACCOUNT = "standinstore";
    private static final Duration URL_LIFETIME = Duration.ofHours(1);
    private final State state;
    private final Records rec;

    public BarFiles(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        r.add("GET", BASE + "/analysis/", BarApi.guard(this::analysesOfBar));
        r.add("GET", BASE + "/analysis/{analysisId}", BarApi.guard(c -> c.json(200, obj("data", analysis(analysis(c))))));
        r.add("GET", BASE + "/analysis/{analysisId}/files", BarApi.guard(c -> {
            Records.BarAnalysis a = analysis(c);
            c.json(200, obj("data", files(barOf(a), a.id)));
        }));
        r.add("GET", BASE + "/bars/{barId}/files", BarApi.guard(c -> c.json(200, obj("data", files(bar(c, c.param("barId")), null)))));
        r.add("GET", BASE + "/files", BarApi.guard(this::filesSince));
        r.add("GET", BASE + "/fics/{ficId}/key", BarApi.guard(this::key));
        r.add("GET", BASE + "/fics/{ficId}/url", BarApi.guard(this::url));
    }

    private static long number(String text, String name) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            throw new Call.Fail(400, name + " must be a number");
        }
    }

    private Records.Bar bar(Call c, String id) {
        long clientId = BarApi.tenant(state, c);
        Records.Bar bar = rec.bars.get(number(id, "the BAR id"));
        if (bar == null || bar.clientId != clientId) throw new Call.Fail(404, "no BAR " + id);
        return bar;
    }

    private Records.BarAnalysis analysis(Call c) {
        long clientId = BarApi.tenant(state, c);
        long id = number(c.param("analysisId"), "the analysis id");
        for (Records.Bar bar : rec.bars.values()) {
            if (bar.clientId != clientId) continue;
            for (Records.BarAnalysis a : bar.analyses) if (a.id == id) return a;
        }
        throw new Call.Fail(404, "no analysis " + id);
    }

    private Records.Bar barOf(Records.BarAnalysis a) {
        return rec.bars.values().stream().filter(b -> b.analyses.contains(a)).findFirst().orElseThrow();
    }

    private void analysesOfBar(Call c) throws IOException {
        String id = c.query("batch_id");
        if (id == null || id.isEmpty()) throw new Call.Fail(400, "batch_id is required");
        Records.Bar bar = bar(c, id);
        c.json(200, obj("data", bar.analyses.stream().map(this::analysis).collect(Collectors.toList())));
    }

    /** An analysis of a BAR as the run JSON gave it, with its patient, the BAR's status and its files. */
    private Map<String, Object> analysis(Records.BarAnalysis a) {
        Records.Bar bar = barOf(a);
        List<Object> files = new ArrayList<>();
        for (Records.Fic f : inputs(a)) {
            files.add(obj("id", f.id, "name", name(f), "file_name", f.fileName, "size", f.fileSize, "io_type", "INPUT", "uploaded", rec.ficComplete(f)));
        }
        for (Records.Fic f : bar.outputFiles) {
            if (f.analysisId == a.id) files.add(obj("id", f.id, "name", name(f), "file_name", f.fileName, "size", f.fileSize, "io_type", "OUTPUT", "uploaded", true));
        }
        return obj("id", a.id, "bar_id", bar.id, "bar_user_ref", bar.userRef, "user_ref", a.userRef, "mid", a.mid,
                "kit", a.kit, "analysis_type", a.analysisType, "experiment_type", a.experimentType, "pairend", a.pairend,
                "patient_id", a.patientId, "patient", patientRef(a), "sequencer", bar.sequencer,
                "status_id", rec.barStatus(bar), "files", files);
    }

    private static List<Records.Fic> inputs(Records.BarAnalysis a) {
        List<Records.Fic> out = new ArrayList<>();
        for (Records.Fic[] pair : a.fastqFiles) {
            for (Records.Fic f : pair) if (f != null) out.add(f);
        }
        out.addAll(a.bamFiles);
        return out;
    }

    /** The user_ref of the analysis's patient (from SGP when the BAR patient has none), or null. */
    private String patientRef(Records.BarAnalysis a) {
        Records.BarPatient p = a == null || a.patientId == null ? null : rec.barPatients.get(a.patientId);
        if (p == null) return null;
        if (p.userRef != null || p.personalInformationId == null) return p.userRef;
        JsonNode sgp = rec.sgpPatients.get(p.personalInformationId);
        return sgp == null ? null : sgp.path("userRef").asText(null);
    }

    /** FileMeta of the BAR's uploaded inputs and results (of one analysis when analysisId is given), by id. */
    private List<Object> files(Records.Bar bar, Long analysisId) {
        List<Records.Fic> all = new ArrayList<>(rec.ficsOfBar(bar));
        all.removeIf(f -> !rec.ficComplete(f));
        all.addAll(bar.outputFiles);
        return all.stream().filter(f -> analysisId == null || f.analysisId == analysisId)
                .sorted((x, y) -> Long.compare(x.id, y.id)).map(f -> fileMeta(bar, f)).collect(Collectors.toList());
    }

    private Map<String, Object> fileMeta(Records.Bar bar, Records.Fic f) {
        Records.BarAnalysis a = bar.analyses.stream().filter(x -> x.id == f.analysisId).findFirst().orElse(null);
        return obj("id", f.id, "name", name(f), "patient", patientRef(a));
    }

    /** The file's name without the uploader's local folder (a BAR keeps the local path the run JSON gave). */
    static String name(Records.Fic f) {
        return f.fileName.substring(Math.max(f.fileName.lastIndexOf('/'), f.fileName.lastIndexOf('\\')) + 1);
    }

    private void filesSince(Call c) throws IOException {
        long clientId = BarApi.tenant(state, c);
        long since = number(c.query("since"), "since");
        String ext = c.query("extension") == null ? "" : c.query("extension");
        List<Object> out = new ArrayList<>();
        rec.bars.values().stream().filter(b -> b.clientId == clientId).sorted((x, y) -> Long.compare(x.id, y.id)).forEach(bar -> {
            List<Records.Fic> all = new ArrayList<>(rec.ficsOfBar(bar));
            all.removeIf(f -> !rec.ficComplete(f));
            all.addAll(bar.outputFiles);
            all.stream().filter(f -> f.createdAt.toEpochMilli() >= since && name(f).endsWith(ext))
                    .sorted((x, y) -> Long.compare(x.id, y.id)).forEach(f -> out.add(fileMeta(bar, f)));
        });
        c.json(200, obj("data", out));
    }

    /** The caller's FIC with a stored blob: an uploaded input or a result. */
    private Records.Fic fic(Call c) {
        long clientId = BarApi.tenant(state, c);
        Records.Fic f = rec.fics.get(number(c.param("ficId"), "the file id"));
        if (f == null || f.clientId != clientId) throw new Call.Fail(404, "no file " + c.param("ficId"));
        if (!rec.ficComplete(f)) throw new Call.Fail(409, "file " + f.id + " is not uploaded");
        return f;
    }

    private void key(Call c) throws IOException {
        c.json(200, obj("data", obj("key", fic(c).encKey)));
    }

    private void url(Call c) throws IOException {
        Records.Fic f = fic(c);
        String container = Records.containerOf(f.clientId);
        String sas = rec.sas(container, f.blobName(), "r", Instant.now().plus(URL_LIFETIME));
        c.json(200, obj("data", obj("url", state.baseUrl() + "/" + ACCOUNT + "/" + container + "/" + f.blobName() + "?" + sas)));
    }
}
