// Stand-in for the platform's outside web services, for local runs and tests: the records the platform services keep, in memory.
package com.sg2.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

/**
 * The records of the platform services: NGS runs, samples, specimens and files (genomic data), batch analyses,
 * analyses and groups (analysis management), PMI patients with diseases and orders, SGP patients and sessions,
 * BARs with their files ("fics") and patients (BAR API), and the blob store. Ids come from one sequence, so
 * no two records share an id, except where the platform makes them equal on purpose: a batch analysis has
 * its NGS run's id, and an analysis has its sample's id (the first analysis of a sample).
 * Statuses are computed from what was received, unless a test sets an explicit one.
 */
public final class Records {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(100000);
    private final byte[] sasKey = new byte[32];

    public Records() {
        RANDOM.nextBytes(sasKey);
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    // ---- genomic data

    public static final class NgsRun {
        public long id, clientId, userId, requestNumber, sequencerId;
        public String userRef;
        public Instant requestDate;
        public final Instant createdAt = Instant.now();
        /** When set, answered instead of the computed status. */
        public volatile String status;
    }

    public static final class Sample {
        public long id, clientId, ngsRunId;
        public String userRef, batchMidAlt, libraryType, controlSample, sisNumber, sampleSource;
        public Long batchMidId, analysisTypeId, experimentTypeId, kitId, sgpPpiId, sgaPmiId;
        public boolean pairEnded;
        public final List<Long> fileIds = new CopyOnWriteArrayList<>();
        public volatile Specimen specimen;
    }

    public static final class Specimen {
        public long id, sampleId;
        public String dateCollected, testDate;
    }

    /** A file of the platform: a sample's input (bytes come through the file service) or a result. */
    public static final class FileRec {
        public long id, clientId;
        public Long sampleId, batchAnalysisId, analysisId;
        public String filename, userLocalPath, storageAccount;
        /** INPUT or OUTPUT. */
        public String ioType = "INPUT";
        public long contentLength;
        public boolean downloadable = true;
        public final Instant createdAt = Instant.now();
        /** MD5 hex of the stored bytes, set once the file is complete. */
        public volatile String contentMd5;
        /** MD5 hex the uploader announced with the first chunk ("" or null: none). */
        public volatile String expectedMd5;
        public volatile boolean complete;
        /** For a result stored client-side wrapped: the SGP aliases of its key and salt (see addOutputFile); else null. */
        public volatile String wrapKeyAlias, wrapSaltAlias;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public boolean wrapped() {
            return wrapKeyAlias != null;
        }

        public synchronized long received() {
            return bytes.size();
        }

        public synchronized void append(byte[] b) {
            bytes.write(b, 0, b.length);
        }

        public synchronized byte[] content() {
            return bytes.toByteArray();
        }

        public synchronized void reset() {
            bytes.reset();
            complete = false;
            contentMd5 = null;
        }

        /** INPUT files are "CREATED", then "UPLOADING", then "UPLOADED"; results are "AVAILABLE". */
        public String status() {
            if (!"INPUT".equals(ioType)) return "AVAILABLE";
            return complete ? "UPLOADED" : received() > 0 ? "UPLOADING" : "CREATED";
        }
    }

    public final Map<Long, NgsRun> runs = new ConcurrentHashMap<>();
    public final Map<Long, Sample> samples = new ConcurrentHashMap<>();
    public final Map<Long, FileRec> files = new ConcurrentHashMap<>();

    public List<Sample> samplesOfRun(long runId) {
        return samples.values().stream().filter(s -> s.ngsRunId == runId)
                .sorted((a, b) -> Long.compare(a.id, b.id)).collect(Collectors.toList());
    }

    public List<FileRec> inputFiles(long runId) {
        return samplesOfRun(runId).stream().flatMap(s -> s.fileIds.stream()).map(files::get).collect(Collectors.toList());
    }

    /**
     * CR (waiting for upload) until a byte of an input file arrives, WD while uploading, FD once every input
     * file is complete, RI once it is complete and the batch analysis was started; or the status a test set.
     */
    public String runStatus(NgsRun run) {
        if (run.status != null) return run.status;
        List<FileRec> inputs = inputFiles(run.id);
        boolean all = !inputs.isEmpty() && inputs.stream().allMatch(f -> f.complete);
        if (all) {
            BatchAnalysis b = batches.get(run.id);
            return b != null && b.startedAt != null ? "RI" : "FD";
        }
        return inputs.stream().anyMatch(f -> f.received() > 0) ? "WD" : "CR";
    }

    /**
     * The BAR status matching the state of the batch's run: 104000 (waiting for upload), 304000 (uploading), 904000
     * (every file uploaded) or 1001000 (pipeline running); a status set by a test has none.
     */
    public int batchBarStatus(BatchAnalysis b) {
        String status = runStatus(runs.get(b.ngsRunId));
        switch (status) {
            case "CR": return 104000;
            case "WD": return 304000;
            case "FD": return 904000;
            case "RI": return 1001000;
            default: throw new IllegalStateException("no BAR status for run status " + status);
        }
    }

    /** A result file of a batch or of an analysis (for the download jobs; tests add them). */
    public FileRec addOutputFile(long clientId, Long batchAnalysisId, Long analysisId, String name, byte[] content) {
        return addOutputFile(clientId, batchAnalysisId, analysisId, name, content, false);
    }

    /**
     * As above; wrapped: stored client-side wrapped, i.e. as AES/CTR(key, IV = salt, content) with a random
     * AES-256 key (64 hex digits) and salt (32 hex digits) that SGP unwraps from two new aliases (unwrapKeys).
     * The file service gives the content back only to a download sending that key and salt. contentMd5 is
     * always the MD5 of the content.
     */
    public FileRec addOutputFile(long clientId, Long batchAnalysisId, Long analysisId, String name, byte[] content, boolean wrapped) {
        FileRec f = new FileRec();
        f.id = nextId();
        f.clientId = clientId;
        f.batchAnalysisId = batchAnalysisId;
        f.analysisId = analysisId;
        f.filename = name;
        f.ioType = "OUTPUT";
        f.contentLength = content.length;
        if (wrapped) {
            String key = randomHex(32), salt = randomHex(16);
            f.wrapKeyAlias = "wk-" + f.id + "-" + randomHex(4);
            f.wrapSaltAlias = "ws-" + f.id + "-" + randomHex(4);
            unwrapKeys.put(f.wrapKeyAlias, key);
            unwrapKeys.put(f.wrapSaltAlias, salt);
            f.append(aesCtr(key, unhex(salt), content));
        } else {
            f.append(content);
        }
        f.contentMd5 = md5Hex(content);
        f.complete = true;
        files.put(f.id, f);
        return f;
    }

    /** A result file of an analysis (its batch and client taken from the analysis), plain or wrapped. */
    public FileRec addAnalysisOutput(long analysisId, String name, byte[] content, boolean wrapped) {
        Analysis a = analyses.get(analysisId);
        if (a == null) throw new IllegalArgumentException("no analysis " + analysisId);
        return addOutputFile(a.clientId, a.batchAnalysisId, analysisId, name, content, wrapped);
    }

    /** The content of a wrapped file for that key and salt (the unwrapped texts), or null when they are not its own. */
    public byte[] unwrapped(FileRec f, String key, String salt) {
        if (key == null || salt == null || !key.equals(unwrapKeys.get(f.wrapKeyAlias)) || !salt.equals(unwrapKeys.get(f.wrapSaltAlias))) {
            return null;
        }
        byte[] plain = aesCtr(key, unhex(salt), f.content());
        return md5Hex(plain).equals(f.contentMd5) ? plain : null;
    }

    // ---- analysis management

    public static final class BatchAnalysis {
        public long id, ngsRunId, clientId, userId;
        public final Instant createdAt = Instant.now();
        public volatile Instant startedAt;
        public volatile List<Map<String, String>> pipelineParameters;
    }

    public static final class Analysis {
        public long id, batchAnalysisId, sampleId, pipId, clientId;
        public Long restrictionId, definitionTypeId;
        public String boxLotNumber;
        public Instant requestDate;
    }

    public static final class Group {
        public long id, clientId;
        public String userRef, description, type;
        public final List<Relation> relations = new ArrayList<>();
    }

    public static final class Relation {
        public long analysisId;
        public String role;
        public boolean affected;
    }

    public final Map<Long, BatchAnalysis> batches = new ConcurrentHashMap<>();
    public final Map<Long, Analysis> analyses = new ConcurrentHashMap<>();
    public final Map<Long, Group> groups = new ConcurrentHashMap<>();

    // ---- PMI and SGP patients

    public static final class PmiPatient {
        public long id, personalInformationId, clientId, patientNumber;
        public int birthYear;
        public String gender;
        public final List<Disease> diseases = new CopyOnWriteArrayList<>();
        public final List<Order> orders = new CopyOnWriteArrayList<>();
    }

    public static final class Disease {
        public long id, patientId, diseaseId, insertUser;
    }

    public static final class Order {
        public long id, patientId;
        public String orderId, orderType;
        public Long virtualPanelId, cascadeRulesSetTemplateId;
        public List<String> hpoPhenotypeIds, diseaseIds;
        public boolean patientLock;
        public Instant createdAt, updatedAt;
    }

    public final Map<Long, PmiPatient> pmiPatients = new ConcurrentHashMap<>();
    /** SGP patients by id (the personal-information id), as the client sent them (plus version and status). */
    public final Map<Long, ObjectNode> sgpPatients = new ConcurrentHashMap<>();
    /** SGP login.jsp tokens → expiry (ms). */
    public final Map<String, Long> sgpLoginTokens = new ConcurrentHashMap<>();
    /** One-time SGP passwords given by SGA → {userId, clientId}. */
    public final Map<String, long[]> sgpPasswords = new ConcurrentHashMap<>();
    /** SGP JSESSIONID → {userId, clientId}. */
    public final Map<String, long[]> sgpSessions = new ConcurrentHashMap<>();
    /** SGP key aliases → unwrapped key text (dg/unwrapkey); tests add them. */
    public final Map<String, String> unwrapKeys = new ConcurrentHashMap<>();

    /**
     * Interpretations: a PMI order (Order.id) → the analysis, or the group, it interprets. Tests set them; an
     * order with neither is answered from its patient's most recent analysis (Interpretation).
     */
    public final Map<Long, Long> orderAnalyses = new ConcurrentHashMap<>();
    public final Map<Long, Long> orderGroups = new ConcurrentHashMap<>();

    public void linkOrderToAnalysis(long orderId, long analysisId) {
        orderGroups.remove(orderId);
        orderAnalyses.put(orderId, analysisId);
    }

    public void linkOrderToGroup(long orderId, long groupId) {
        orderAnalyses.remove(orderId);
        orderGroups.put(orderId, groupId);
    }

    /** The order with that id (Order.id), or null. */
    public Order order(long id) {
        return pmiPatients.values().stream().flatMap(p -> p.orders.stream()).filter(o -> o.id == id).findFirst().orElse(null);
    }

    // ---- BAR API

    public static final class Bar {
        public long id, clientId, userId;
        public String userRef, sequencer;
        public Integer version;
        public boolean pairend;
        public final List<BarAnalysis> analyses = new ArrayList<>();
        public final Instant createdAt = Instant.now();
        public volatile Instant workflowsTriggeredAt;
        /** When set, answered instead of the computed status_id. */
        public volatile Integer statusId;
        /** Result files (tests add them with addBarOutputFile); not counted in the BAR's status. */
        public final List<Fic> outputFiles = new CopyOnWriteArrayList<>();
    }

    public static final class BarAnalysis {
        public long id;
        public String userRef, mid, kit, analysisType, experimentType;
        public boolean pairend;
        public Long patientId;
        /** FASTQ pairs {r1, r2} (r2 null when single-end). */
        public final List<Fic[]> fastqFiles = new ArrayList<>();
        public final List<Fic> bamFiles = new ArrayList<>();
    }

    /**
     * A BAR file (FIC). Its bytes go, encrypted, to the blob "{clientId}/{fileServerRef}" in the client's container:
     * IV (16 bytes) then AES/CTR/NoPadding(encKey, IV, the plain file), so the blob is 16 bytes longer than the file.
     */
    public static final class Fic {
        public long id, barId, analysisId, clientId;
        public String fileName;
        /** Per-file key the Upload API accepts as X-Auth-Token. */
        public String authKey;
        public volatile long fileSize;
        /** encKey: AES-256 key, 64 hex digits; firstChunkIv: the file's IV, 32 hex digits; both made once. */
        public volatile String encKey, firstChunkIv, fileServerRef, md5, md5Plain;
        /** The chunk size the uploader announced to init (one blob block per chunk). */
        public volatile int chunkSize;
        /** What ficComplete last checked (blob ETag, size, MD5), and the outcome. */
        volatile String checked;
        volatile boolean checkedOk;
        public final Instant createdAt = Instant.now();

        public String blobName() {
            return clientId + "/" + fileServerRef;
        }
    }

    public static final class BarPatient {
        public long id, clientId;
        public Long personalInformationId;
        public String userRef;
    }

    public final Map<Long, Bar> bars = new ConcurrentHashMap<>();
    public final Map<Long, Fic> fics = new ConcurrentHashMap<>();
    public final Map<Long, BarPatient> barPatients = new ConcurrentHashMap<>();

    /**
     * A result file of a BAR: of one of its analyses, or of the run itself (barAnalysisId null). Stored as the
     * uploaded files are: blob "{clientId}/{fileServerRef}" = IV, then AES/CTR(encKey, IV, payload). payload is
     * the gzip of the content unless the name ends in .gz or .bam, since the client gunzips any other name.
     */
    public Fic addBarOutputFile(long barId, Long barAnalysisId, String name, byte[] content) {
        Bar bar = bars.get(barId);
        if (bar == null) throw new IllegalArgumentException("no BAR " + barId);
        if (barAnalysisId != null && bar.analyses.stream().noneMatch(a -> a.id == barAnalysisId)) {
            throw new IllegalArgumentException("no analysis " + barAnalysisId + " in BAR " + barId);
        }
        byte[] payload = name.endsWith(".gz") || name.toLowerCase().endsWith(".bam") ? content : gzip(content);
        Fic f = new Fic();
        f.id = nextId();
        f.barId = barId;
        f.analysisId = barAnalysisId == null ? 0 : barAnalysisId;
        f.clientId = bar.clientId;
        f.fileName = name;
        f.authKey = State.newSecret();
        f.encKey = randomHex(32);
        f.firstChunkIv = randomHex(16);
        f.fileServerRef = "fic-" + f.id + "-" + randomHex(4);
        f.fileSize = payload.length;
        f.md5 = md5Hex(payload);
        f.md5Plain = md5Hex(content);
        byte[] iv = unhex(f.firstChunkIv);
        byte[] enc = aesCtr(f.encKey, iv, payload);
        byte[] stored = Arrays.copyOf(iv, 16 + enc.length);
        System.arraycopy(enc, 0, stored, 16, enc.length);
        String container = containerOf(f.clientId);
        containers.add(container);
        Blob b = new Blob(container, f.blobName());
        synchronized (b) {
            b.committedIds.add(blockId(0));
            b.committedBlocks.add(stored);
            b.written(stored);
        }
        blobs.put(container + "/" + f.blobName(), b);
        fics.put(f.id, f);
        bar.outputFiles.add(f);
        return f;
    }

    public List<Fic> ficsOfBar(Bar bar) {
        List<Fic> out = new ArrayList<>();
        for (BarAnalysis a : bar.analyses) {
            for (Fic[] pair : a.fastqFiles) {
                for (Fic f : pair) if (f != null) out.add(f);
            }
            out.addAll(a.bamFiles);
        }
        return out;
    }

    /** The FIC's blob (maybe holding staged blocks only), or null. */
    public Blob ficBlob(Fic f) {
        return f.fileServerRef == null ? null : blobs.get(containerOf(f.clientId) + "/" + f.blobName());
    }

    /**
     * True when the FIC's blob is committed and is the file: fileSize + 16 bytes, starting with the file's IV, and
     * (once an MD5 was set) decrypting to plain bytes with that MD5. Checked once per blob version.
     */
    public boolean ficComplete(Fic f) {
        Blob b = ficBlob(f);
        if (b == null || f.encKey == null || f.firstChunkIv == null) return false;
        byte[] content;
        String etag;
        synchronized (b) {
            content = b.content;
            etag = b.etag;
        }
        if (etag == null) return false;
        String md5 = f.md5;
        String key = etag + "|" + f.fileSize + "|" + md5;
        if (key.equals(f.checked)) return f.checkedOk;
        boolean ok = content.length == f.fileSize + 16
                && Arrays.equals(Arrays.copyOf(content, 16), unhex(f.firstChunkIv))
                && (md5 == null || md5.equalsIgnoreCase(md5Hex(decrypt(f.encKey, content))));
        f.checkedOk = ok;
        f.checked = key;
        return ok;
    }

    /** AES/CTR/NoPadding of the bytes with that hex key and IV (the same call encrypts and decrypts). */
    public static byte[] aesCtr(String hexKey, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(hexKey), "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The plain bytes of a stored blob: IV, then AES/CTR/NoPadding(key, IV, plain). */
    public static byte[] decrypt(String hexKey, byte[] blob) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unhex(hexKey), "AES"), new IvParameterSpec(Arrays.copyOf(blob, 16)));
            return c.doFinal(blob, 16, blob.length - 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 104000 waiting for upload; 304000 once a file was initialised or has committed bytes; 904000 when every
     * file is complete; 1001000 (pipeline running) once the post-upload workflows were triggered.
     */
    public int barStatus(Bar bar) {
        if (bar.statusId != null) return bar.statusId;
        if (bar.workflowsTriggeredAt != null) return 1001000;
        List<Fic> all = ficsOfBar(bar);
        if (!all.isEmpty() && all.stream().allMatch(this::ficComplete)) return 904000;
        return all.stream().anyMatch(f -> f.chunkSize > 0) ? 304000 : 104000;
    }

    // ---- blob store

    public static final class Blob {
        public final String container, name;
        /** Staged blocks in staging order (guarded by the blob). */
        public final Map<String, byte[]> uncommitted = new LinkedHashMap<>();
        public final List<String> committedIds = new ArrayList<>();
        public final List<byte[]> committedBlocks = new ArrayList<>();
        public byte[] content = new byte[0];
        /** Null until a block list or the whole blob was committed (until then the blob does not exist). */
        public String etag;
        public Instant created, lastModified;

        public Blob(String container, String name) {
            this.container = container;
            this.name = name;
        }

        public synchronized int committedCount() {
            return committedIds.size();
        }

        public synchronized boolean exists() {
            return etag != null;
        }

        /** Commits these bytes as the blob's content, with a new ETag. */
        public synchronized void written(byte[] bytes) {
            Instant now = Instant.now();
            if (created == null) created = now;
            content = bytes;
            lastModified = now;
            etag = "\"0x" + Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT) + "\"";
        }

        /**
         * k such that blocks 0…k-1 are staged (uncommitted or committed), block ids being Base64 of the chunk
         * index on 8 digits ("MDAwMDAwMDM=" = "00000003").
         */
        public synchronized int stagedRun() {
            Set<String> ids = new HashSet<>(uncommitted.keySet());
            ids.addAll(committedIds);
            int k = 0;
            while (ids.contains(blockId(k))) k++;
            return k;
        }
    }

    public static String blockId(int index) {
        return Base64.getEncoder().encodeToString(String.format("%08d", index).getBytes(StandardCharsets.US_ASCII));
    }

    /** Containers that exist; blobs by "container/name". */
    public final Set<String> containers = ConcurrentHashMap.newKeySet();
    public final Map<String, Blob> blobs = new ConcurrentHashMap<>();

    public static String containerOf(long clientId) {
        return "sgaclt-" + clientId;
    }

    /**
     * A SAS query string for a container (blob null, sr=c) or one blob (sr=b), with standard parameters only:
     * sv, spr=https,http, st, se, sr, sp, sig. sig is an HMAC, with the stand-in's key, of container, blob, sr,
     * sp, st, se, spr and sv, so the blob store can check it (in any parameter order: the SDK re-orders them).
     */
    public String sas(String container, String blob, String permissions, Instant expiry) {
        String st = Instant.now().minus(5, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        String se = expiry.truncatedTo(ChronoUnit.SECONDS).toString();
        String sr = blob == null ? "c" : "b";
        String spr = "https,http";
        return "sv=" + SAS_VERSION + "&spr=" + enc(spr) + "&st=" + enc(st) + "&se=" + enc(se) + "&sr=" + sr
                + "&sp=" + permissions + "&sig=" + enc(sasSignature(container, blob, sr, permissions, st, se, spr, SAS_VERSION));
    }

    public static final String SAS_VERSION = "2020-10-02";

    /**
     * Azure Storage signs a different text with the storage account key: the account name, the
     * full resource path and more fields, in its own order. This signature uses a random key made
     * for each Records and covers only these eight values, so it checks against this blob store
     * and never against Azure.
     */
    public String sasSignature(String container, String blob, String sr, String sp, String st, String se, String spr, String sv) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sasKey, "HmacSHA256"));
            String text = String.join("\n", container, "b".equals(sr) ? blob : "", sr, sp, st, se, spr, sv);
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers

    public static String md5Hex(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** "<epochSeconds>.<nanos>", the form the client's date reader for file listings expects. */
    public static String epochText(Instant t) {
        return t.getEpochSecond() + "." + String.format("%09d", t.getNano());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
