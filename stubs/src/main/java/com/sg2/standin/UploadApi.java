// Stand-in for the platform's outside Upload API (legacy BAR file upload: MD5, size, init), for local runs and tests.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import static com.sg2.standin.Call.obj;

/**
 * Upload API (base …/api/upload). Calls about one BAR file send X-Auth-Token (the file's auth_key from the
 * BAR API, or a user token of the file's client), X-Auth-Tenant and X-API-FIC. init tells the uploader where
 * the file's encrypted bytes go and from which plain-file position to go on. Per file, made at the first init
 * (or updateFicsBeforeUpload) and kept: encKey (AES-256, 64 hex digits), firstChunkIv (32 hex digits, the same
 * on every init) and fileServerRef. The blob is "{sgacltId}/{fileServerRef}" in the client's container at
 * endpoint (the stand-in's base URL), written with a container SAS. position: -1 once the blob is committed and
 * holds the file (Records.ficComplete); else k × chunkSize, k being the run of staged blocks 0…k-1 (block ids:
 * Base64 of the 8-digit chunk index); 0 when a committed blob is not the file or the chunk size changed.
 */
public final class UploadApi {
    private static final String BASE = "/api/upload";
    private static final Duration SAS_LIFETIME = Duration.ofHours(24);
    private final State state;
    private final Records rec;

    public UploadApi(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        r.add("GET", BASE + "/health", c -> c.json(200, obj("status", "UP")));
        r.add("GET", BASE + "/config/azure-endpoint", c -> c.text(200, "text/plain", state.baseUrl()));
        r.add("PUT", BASE + "/files/setmd5/{barId}/{ficId}", this::setMd5);
        r.add("PUT", BASE + "/files/setsize/{barId}/{ficId}/{size}", this::setSize);
        r.add("GET", BASE + "/files/init/{barId}/{anaId}/{nPartitions}/{ficId}/{partitionIndex}/{chunkSize}", this::init);
    }

    /** Makes the file's key, IV and blob name when missing (once per file). */
    static synchronized void prepare(Records.Fic f) {
        if (f.encKey == null) f.encKey = Records.randomHex(32);
        if (f.firstChunkIv == null) f.firstChunkIv = Records.randomHex(16);
        if (f.fileServerRef == null) f.fileServerRef = "fic-" + f.id + "-" + Records.randomHex(4);
    }

    /** The FIC of the path, checked against the BAR, the headers and the token. */
    private Records.Fic fic(Call c) {
        Records.Fic f = rec.fics.get(c.longParam("ficId"));
        if (f == null || f.barId != c.longParam("barId")) throw new Call.Fail(404, "no file " + c.param("ficId") + " in BAR " + c.param("barId"));
        String token = c.header("X-Auth-Token");
        State.Caller who = state.caller(token, "account");
        boolean allowed = f.authKey.equals(token) || (who != null && state.user(who.userId).account(f.clientId) != null
                && (who.clientId == null || who.clientId == f.clientId));
        if (!allowed) throw new Call.Fail(401, "invalid token for file " + f.id);
        if (!String.valueOf(f.clientId).equals(c.header("X-Auth-Tenant"))) throw new Call.Fail(403, "X-Auth-Tenant is not the file's client");
        String fic = c.header("X-API-FIC");
        if (fic != null && !fic.equals(String.valueOf(f.id))) throw new Call.Fail(400, "X-API-FIC is not the file in the path");
        return f;
    }

    /** Body {id, sgacltId, controlKey (MD5 hex of the file), controlKeyPlain (of its content), fileSize}; 208 when already set so. */
    private void setMd5(Call c) throws IOException {
        Records.Fic f = fic(c);
        JsonNode b = c.json();
        if (b.path("id").asLong(f.id) != f.id) throw new Call.Fail(400, "id is not the file in the path");
        if (b.path("sgacltId").asLong(f.clientId) != f.clientId) throw new Call.Fail(400, "sgacltId is not the file's client");
        String md5 = b.path("controlKey").asText("");
        if (!md5.matches("[0-9a-fA-F]{32}")) throw new Call.Fail(400, "controlKey must be an MD5 in hex");
        String plain = b.path("controlKeyPlain").asText(null);
        synchronized (f) {
            if (md5.equalsIgnoreCase(f.md5) && (plain == null || plain.equalsIgnoreCase(f.md5Plain))) {
                c.json(208, obj("id", f.id, "controlKey", f.md5));
                return;
            }
            if (f.md5 != null && rec.ficComplete(f)) throw new Call.Fail(409, "file " + f.id + " is uploaded with another MD5");
            f.md5 = md5.toLowerCase();
            f.md5Plain = plain == null ? null : plain.toLowerCase();
            if (b.path("fileSize").asLong(0) > 0) f.fileSize = b.path("fileSize").asLong();
        }
        c.json(200, obj("id", f.id, "controlKey", f.md5));
    }

    private void setSize(Call c) throws IOException {
        Records.Fic f = fic(c);
        long size = c.longParam("size");
        if (size < 0) throw new Call.Fail(400, "size must not be negative");
        if (size != f.fileSize && rec.ficComplete(f)) throw new Call.Fail(409, "file " + f.id + " is uploaded with another size");
        f.fileSize = size;
        c.json(200, obj("id", f.id, "fileSize", size));
    }

    /** 201 FileUploadTo {position, encKey, firstChunkIv, sgacltId, fileServerRef, blobContainerSAS, endpoint, containerName}. */
    private void init(Call c) throws IOException {
        Records.Fic f = fic(c);
        if (f.analysisId != c.longParam("anaId")) throw new Call.Fail(400, "file " + f.id + " is not in analysis " + c.param("anaId"));
        long parts = c.longParam("nPartitions");
        long index = c.longParam("partitionIndex");
        if (parts < 1 || index < 0 || index >= parts) throw new Call.Fail(400, "partition index out of range");
        long chunk = c.longParam("chunkSize");
        if (chunk <= 0 || chunk > Integer.MAX_VALUE) throw new Call.Fail(400, "chunk size out of range");
        prepare(f);
        String container = Records.containerOf(f.clientId);
        rec.containers.add(container);
        long position;
        synchronized (f) {
            Records.Blob blob = rec.ficBlob(f);
            if (blob == null) position = 0;
            else if (blob.exists()) position = rec.ficComplete(f) ? -1 : 0;
            else position = f.chunkSize == chunk ? (long) blob.stagedRun() * chunk : 0;
            f.chunkSize = (int) chunk;
        }
        c.json(201, obj("position", position, "encKey", f.encKey, "firstChunkIv", f.firstChunkIv, "sgacltId", f.clientId,
                "fileServerRef", f.fileServerRef,
                "blobContainerSAS", rec.sas(container, null, "rcwl", Instant.now().plus(SAS_LIFETIME)),
                "endpoint", state.baseUrl(), "containerName", container));
    }
}
