// Stand-in for the platform's outside genomic-data GraphQL service (NGS runs, samples, specimens, files), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * Genomic-data GraphQL (/api/genomic/data/graphql): creates NGS runs, samples (each with its input files) and
 * specimens; answers run, sample and result queries. A run's status is computed from its files' upload state
 * and whether its batch analysis was started (Records.runStatus). An analysis result has the analysis's id.
 */
public final class GenomicData {
    private final State state;
    private final Records rec;

    public GenomicData(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        Map<String, Gql.Resolver> m = new HashMap<>();
        m.put("createNGSRun", this::createRun);
        m.put("createSamples", (a, w) -> createSamples(list(a.path("inputs")), w));
        m.put("createSample", (a, w) -> createSamples(List.of(a.path("input")), w).get(0));
        m.put("createSpecimen", this::createSpecimen);
        m.put("getNGSRun", (a, w) -> run(run(Gql.requiredLong(a, "id"), w)));
        m.put("findSamplesByNgsRun", (a, w) -> rec.samplesOfRun(run(Gql.requiredLong(a, "ngsRunId"), w).id)
                .stream().map(this::sample).collect(Collectors.toList()));
        m.put("findSamplesByIds", this::samplesByIds);
        m.put("findNGSRunsByRunRefAndSampleUserRef", this::runsByRefs);
        m.put("findBatchResults", this::batchResults);
        m.put("findAnalysisResults", (a, w) -> analysisResult(analysis(Gql.requiredLong(a, "analysisId"), w)));
        m.put("findAnalysisResultsList", this::analysisResultsList);
        r.add("POST", "/api/genomic/data/graphql", c -> Gql.serve(c, state, m));
        r.add("GET", "/api/genomic/data/health", c -> c.json(200, Call.obj("status", "UP")));
    }

    // ---- look-ups (a record of another client is "not found")

    Records.NgsRun run(long id, Gql.Who who) {
        Records.NgsRun run = rec.runs.get(id);
        if (run == null || run.clientId != who.clientId) throw new Call.Fail(404, "no NGS run " + id);
        return run;
    }

    private Records.Analysis analysis(long id, Gql.Who who) {
        Records.Analysis a = rec.analyses.get(id);
        if (a == null || a.clientId != who.clientId) throw new Call.Fail(404, "no analysis " + id);
        return a;
    }

    // ---- answers

    Map<String, Object> run(Records.NgsRun run) {
        List<Object> results = rec.analyses.values().stream().filter(a -> a.batchAnalysisId == run.id)
                .sorted((x, y) -> Long.compare(x.id, y.id)).map(this::analysisResult).collect(Collectors.toList());
        return obj("id", run.id, "userId", run.userId, "clientId", run.clientId, "requestNumber", run.requestNumber,
                "sequencerId", run.sequencerId, "requestDate", run.requestDate.toString(), "userRef", run.userRef,
                "status", rec.runStatus(run), "createdAt", run.createdAt.toString(),
                "samples", rec.samplesOfRun(run.id).stream().map(this::sample).collect(Collectors.toList()),
                "analysisResults", results);
    }

    Map<String, Object> sample(Records.Sample s) {
        Records.Specimen sp = s.specimen;
        return obj("id", s.id, "userRef", s.userRef, "ngsRunId", s.ngsRunId, "batchMidId", s.batchMidId,
                "batchMidAlt", s.batchMidAlt, "analysisTypeId", s.analysisTypeId, "experimentTypeId", s.experimentTypeId,
                "kitId", s.kitId, "sgpPpiId", s.sgpPpiId, "sgaPmiId", s.sgaPmiId, "pairEnded", s.pairEnded,
                "libraryType", s.libraryType, "controlSample", s.controlSample, "sisNumber", s.sisNumber,
                "sampleSource", s.sampleSource,
                "specimen", sp == null ? null : obj("id", sp.id, "sampleId", sp.sampleId,
                        "dateCollected", sp.dateCollected, "testDate", sp.testDate),
                "files", s.fileIds.stream().map(id -> file(rec.files.get(id), s.userRef)).collect(Collectors.toList()));
    }

    static Map<String, Object> file(Records.FileRec f, String userRef) {
        return obj("id", f.id, "clientId", f.clientId, "filename", f.filename, "userLocalPath", f.userLocalPath,
                "contentLength", f.contentLength, "contentMd5", f.contentMd5, "status", f.status(),
                "downloadable", f.downloadable && f.complete, "hasWrappedEncryption", f.wrapped(),
                "storageAccount", f.storageAccount, "userRef", userRef, "ioType", f.ioType,
                "createdAt", Records.epochText(f.createdAt));
    }

    /** An analysis's result: the sample's input files and the analysis's result files. */
    private Map<String, Object> analysisResult(Records.Analysis a) {
        Records.Sample s = rec.samples.get(a.sampleId);
        List<Object> files = new ArrayList<>();
        s.fileIds.forEach(id -> files.add(file(rec.files.get(id), s.userRef)));
        rec.files.values().stream().filter(f -> Long.valueOf(a.id).equals(f.analysisId))
                .sorted((x, y) -> Long.compare(x.id, y.id)).forEach(f -> files.add(file(f, s.userRef)));
        return obj("id", a.id, "analysisId", a.id, "batchAnalysisResultId", a.batchAnalysisId, "userRef", s.userRef,
                "clientId", a.clientId, "files", files);
    }

    // ---- mutations

    /** input {userRef, requestDate, sequencerId}. */
    private Object createRun(JsonNode args, Gql.Who who) {
        JsonNode in = args.path("input");
        String userRef = Gql.textArg(in, "userRef");
        if (userRef == null || userRef.isBlank()) throw new Call.Fail(400, "userRef is required");
        long sequencerId = Gql.requiredLong(in, "sequencerId");
        if (state.products.sequencers.stream().noneMatch(q -> q.id == sequencerId)) {
            throw new Call.Fail(400, "unknown sequencer " + sequencerId);
        }
        Records.NgsRun run = new Records.NgsRun();
        run.requestDate = date(Gql.textArg(in, "requestDate"));
        run.userRef = userRef;
        run.sequencerId = sequencerId;
        run.userId = who.userId;
        run.clientId = who.clientId;
        synchronized (rec.runs) {
            run.id = rec.nextId();
            run.requestNumber = rec.runs.values().stream().filter(x -> x.clientId == who.clientId).count() + 1;
            rec.runs.put(run.id, run);
        }
        return run(run);
    }

    /** Each input {ngsRunId, userRef, batchMidId, batchMidAlt, analysisTypeId, experimentTypeId, kitId, sgpPpiId?, sgaPmiId?, pairEnded, files[{userLocalPath, contentLength, downloadable, storageAccount?}], libraryType, controlSample, sisNumber?, sampleSource?}; all are checked before any is created. */
    private List<Object> createSamples(List<JsonNode> inputs, Gql.Who who) {
        if (inputs.isEmpty()) throw new Call.Fail(400, "no sample inputs");
        List<String> sisNumbers = new ArrayList<>();
        for (JsonNode in : inputs) check(in, who, sisNumbers);
        List<Object> out = new ArrayList<>();
        for (JsonNode in : inputs) {
            Records.Sample s = new Records.Sample();
            s.id = rec.nextId();
            s.clientId = who.clientId;
            s.ngsRunId = in.path("ngsRunId").asLong();
            s.userRef = in.path("userRef").asText();
            s.batchMidId = Gql.longArg(in, "batchMidId");
            s.batchMidAlt = Gql.textArg(in, "batchMidAlt");
            s.analysisTypeId = Gql.longArg(in, "analysisTypeId");
            s.experimentTypeId = Gql.longArg(in, "experimentTypeId");
            s.kitId = Gql.longArg(in, "kitId");
            s.sgpPpiId = Gql.longArg(in, "sgpPpiId");
            s.sgaPmiId = Gql.longArg(in, "sgaPmiId");
            s.pairEnded = in.path("pairEnded").asBoolean(false);
            s.libraryType = Gql.textArg(in, "libraryType");
            s.controlSample = Gql.textArg(in, "controlSample");
            s.sisNumber = Gql.textArg(in, "sisNumber");
            s.sampleSource = Gql.textArg(in, "sampleSource");
            for (JsonNode fin : in.path("files")) {
                Records.FileRec f = new Records.FileRec();
                f.id = rec.nextId();
                f.clientId = who.clientId;
                f.sampleId = s.id;
                f.userLocalPath = fin.path("userLocalPath").asText();
                Path name = Path.of(f.userLocalPath).getFileName();
                f.filename = name == null ? f.userLocalPath : name.toString();
                f.contentLength = fin.path("contentLength").asLong(0);
                f.downloadable = fin.path("downloadable").asBoolean(true);
                f.storageAccount = Gql.textArg(fin, "storageAccount");
                rec.files.put(f.id, f);
                s.fileIds.add(f.id);
            }
            if (s.sisNumber != null) useSisNumber(who.clientId, s.sisNumber);
            rec.samples.put(s.id, s);
            out.add(sample(s));
        }
        return out;
    }

    private void check(JsonNode in, Gql.Who who, List<String> sisNumbers) {
        run(Gql.requiredLong(in, "ngsRunId"), who);
        String userRef = Gql.textArg(in, "userRef");
        if (userRef == null || userRef.isBlank()) throw new Call.Fail(400, "userRef is required");
        Long kit = Gql.longArg(in, "kitId");
        if (kit == null || state.products.kits.stream().noneMatch(k -> k.id == kit)) throw new Call.Fail(400, "unknown kit " + kit);
        Long et = Gql.longArg(in, "experimentTypeId");
        if (et == null || state.products.experimentTypes.stream().noneMatch(e -> e.id == et)) {
            throw new Call.Fail(400, "unknown experiment type " + et);
        }
        Long at = Gql.longArg(in, "analysisTypeId");
        if (at == null || state.products.pipelines.stream().noneMatch(p -> p.analysisTypeId == at)) {
            throw new Call.Fail(400, "unknown analysis type " + at);
        }
        Long sgp = Gql.longArg(in, "sgpPpiId");
        Long pmi = Gql.longArg(in, "sgaPmiId");
        if (sgp != null) {
            JsonNode p = rec.sgpPatients.get(sgp);
            if (p == null || p.path("sgpcltId").asLong() != who.clientId) throw new Call.Fail(400, "no SGP patient " + sgp);
        }
        if (pmi != null) {
            Records.PmiPatient p = rec.pmiPatients.get(pmi);
            if (p == null || p.clientId != who.clientId) throw new Call.Fail(400, "no PMI patient " + pmi);
            if (sgp != null && p.personalInformationId != sgp) throw new Call.Fail(400, "sgpPpiId and sgaPmiId are not the same patient");
        }
        if (!in.path("files").isArray()) throw new Call.Fail(400, "files must be a list");
        for (JsonNode f : in.path("files")) {
            if (f.path("userLocalPath").asText("").isEmpty()) throw new Call.Fail(400, "a file has no userLocalPath");
        }
        String sis = Gql.textArg(in, "sisNumber");
        if (sis != null) {
            boolean taken = sisNumbers.contains(sis) || rec.samples.values().stream().anyMatch(s -> sis.equals(s.sisNumber));
            if (taken) throw new Call.Fail(409, "SIS number " + sis + " is already used");
            sisNumbers.add(sis);
        }
    }

    /** A sample made with a SIS number uses the purchase-order item; a PO with no item left "created" is completed. */
    private void useSisNumber(long clientId, String sis) {
        for (State.PurchaseOrder po : state.client(clientId).purchaseOrders) {
            for (State.PurchaseOrderItem item : po.purchaseOrderItems) {
                if (sis.equals(item.sisNumber)) item.status = "used";
            }
            if (po.purchaseOrderItems.stream().noneMatch(i -> "created".equals(i.status))) po.status = "completed";
        }
    }

    /** input {sampleId, dateCollected?, testDate?} → {id, ...}. */
    private Object createSpecimen(JsonNode args, Gql.Who who) {
        JsonNode in = args.path("input");
        long sampleId = Gql.requiredLong(in, "sampleId");
        Records.Sample s = rec.samples.get(sampleId);
        if (s == null || s.clientId != who.clientId) throw new Call.Fail(404, "no sample " + sampleId);
        Records.Specimen sp = new Records.Specimen();
        sp.sampleId = sampleId;
        sp.dateCollected = Gql.textArg(in, "dateCollected");
        sp.testDate = Gql.textArg(in, "testDate");
        if (sp.dateCollected == null && sp.testDate == null) throw new Call.Fail(400, "a specimen needs a date");
        synchronized (s) {
            if (s.specimen != null) throw new Call.Fail(409, "sample " + sampleId + " already has a specimen");
            sp.id = rec.nextId();
            s.specimen = sp;
        }
        return obj("id", sp.id, "sampleId", sp.sampleId, "dateCollected", sp.dateCollected, "testDate", sp.testDate);
    }

    // ---- queries

    private Object samplesByIds(JsonNode args, Gql.Who who) {
        List<Object> out = new ArrayList<>();
        for (JsonNode id : list(args.path("ids"))) {
            Records.Sample s = rec.samples.get(id.asLong());
            if (s != null && s.clientId == who.clientId) out.add(sample(s));
        }
        return out;
    }

    /** The client's runs with that userRef holding a sample with that userRef (any sample when not given). */
    private Object runsByRefs(JsonNode args, Gql.Who who) {
        String runRef = Gql.textArg(args, "runRef");
        String sampleRef = Gql.textArg(args, "sampleUserRef");
        return rec.runs.values().stream()
                .filter(r -> r.clientId == who.clientId && r.userRef.equals(runRef))
                .filter(r -> sampleRef == null || rec.samplesOfRun(r.id).stream().anyMatch(s -> s.userRef.equals(sampleRef)))
                .sorted((x, y) -> Long.compare(x.id, y.id)).map(this::run).collect(Collectors.toList());
    }

    private Object batchResults(JsonNode args, Gql.Who who) {
        long id = Gql.requiredLong(args, "batchAnalysisId");
        Records.BatchAnalysis b = rec.batches.get(id);
        if (b == null || b.clientId != who.clientId) throw new Call.Fail(404, "no batch analysis " + id);
        String runRef = rec.runs.get(b.ngsRunId).userRef;
        List<Object> files = rec.files.values().stream()
                .filter(f -> Long.valueOf(id).equals(f.batchAnalysisId) && f.analysisId == null)
                .sorted((x, y) -> Long.compare(x.id, y.id)).map(f -> file(f, runRef)).collect(Collectors.toList());
        List<Object> results = rec.analyses.values().stream().filter(a -> a.batchAnalysisId == id)
                .sorted((x, y) -> Long.compare(x.id, y.id)).map(this::analysisResult).collect(Collectors.toList());
        return obj("id", id, "batchAnalysisId", id, "files", files, "analysisResults", results);
    }

    private Object analysisResultsList(JsonNode args, Gql.Who who) {
        List<Object> out = new ArrayList<>();
        for (JsonNode id : list(args.path("analysisIds"))) {
            Records.Analysis a = rec.analyses.get(id.asLong());
            if (a == null || a.clientId != who.clientId) continue;
            out.add(obj("id", a.id, "analysisId", a.id, "userRef", rec.samples.get(a.sampleId).userRef));
        }
        return out;
    }

    // ---- helpers

    static List<JsonNode> list(JsonNode n) {
        List<JsonNode> out = new ArrayList<>();
        if (n.isArray()) n.forEach(out::add);
        else if (!n.isMissingNode() && !n.isNull()) out.add(n);
        return out;
    }

    /** The client sends a local date-time without zone (taken as UTC); answered as an ISO instant. */
    static Instant date(String text) {
        if (text == null || text.isBlank()) return Instant.now().truncatedTo(ChronoUnit.MILLIS);
        try {
            return Instant.parse(text).truncatedTo(ChronoUnit.MILLIS);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
            } catch (DateTimeParseException e2) {
                throw new Call.Fail(400, "not a date: " + text);
            }
        }
    }
}
