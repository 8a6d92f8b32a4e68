// Stand-in for the platform's outside FIC service (file attributes, encryption details, file search), for local runs and tests.
package com.sg2.standin;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.sg2.standin.Call.obj;

/**
 * FIC service (…/api/fic): what the platform knows about a file (a FIC is a file of the genomic-data records,
 * same id). Callers send "Authorization: Bearer <token>" (DDM key or IAM account JWT); a file is visible to a
 * user with an account on its client (and, when the token names a client, only to that client). Only complete
 * files are answered.
 * GET /v2/readable?ficId=F → {id, readUri, attributes{name, dataAttributes{checksum (MD5 hex of the content), length}}}.
 * GET /v1/F → {id, encryption{mode, key, salt}}: CLIENT_SIDE_WRAPPED with the SGP aliases of its key and salt for a
 * file stored wrapped, else SERVER_SIDE without aliases.
 * GET /v2/attributes/filter?internalStoragePath=*.vcf[,*.txt]&since=<local date-time, UTC>&downloadable=&ioType=
 * → [{id, fileAttributes, createdAt ("<epochSeconds>.<nanos>"), fileAssociations[{entityType SGAANA, entityId,
 * ioType}], downloadable, hasWrappedEncryption, ioType}], oldest first. A result is associated with its analysis,
 * an input file with the analyses of its sample; the storage path matched is the file name.
 */
public final class FicService {
    private static final String BASE = "/api/fic";
    private final State state;
    private final Records rec;

    public FicService(State state) {
        this.state = state;
        this.rec = state.records;
    }

    public void register(Router r) {
        r.add("GET", BASE + "/v2/readable", c -> c.json(200, readable(file(c, c.query("ficId")))));
        r.add("GET", BASE + "/v1/{ficId}", c -> c.json(200, encryption(file(c, c.param("ficId")))));
        r.add("GET", BASE + "/v2/attributes/filter", this::filter);
    }

    /** The caller of a platform REST call (Authorization: Bearer DDM key or IAM account JWT). */
    static State.Caller caller(Call c, State state) {
        State.Caller who = state.caller(c.bearer(), "account");
        if (who == null) throw new Call.Fail(401, "invalid or expired token");
        return who;
    }

    static boolean visible(State state, State.Caller who, long clientId) {
        return state.user(who.userId).account(clientId) != null && (who.clientId == null || who.clientId == clientId);
    }

    private Records.FileRec file(Call c, String id) {
        State.Caller who = caller(c, state);
        long ficId;
        try {
            ficId = Long.parseLong(id == null ? "" : id);
        } catch (NumberFormatException e) {
            throw new Call.Fail(400, "ficId must be a number");
        }
        Records.FileRec f = rec.files.get(ficId);
        if (f == null || !visible(state, who, f.clientId) || !f.complete) throw new Call.Fail(404, "no file " + ficId);
        return f;
    }

    private Map<String, Object> readable(Records.FileRec f) {
        return obj("id", f.id, "readUri", state.baseUrl() + "/v1/" + f.id, "attributes", attributes(f));
    }

    private static Map<String, Object> attributes(Records.FileRec f) {
        return obj("name", f.filename, "dataAttributes", obj("checksum", f.contentMd5, "length", f.contentLength));
    }

    private static Map<String, Object> encryption(Records.FileRec f) {
        return obj("id", f.id, "encryption", f.wrapped()
                ? obj("mode", "CLIENT_SIDE_WRAPPED", "key", f.wrapKeyAlias, "salt", f.wrapSaltAlias)
                : obj("mode", "SERVER_SIDE", "key", null, "salt", null));
    }

    private void filter(Call c) throws IOException {
        State.Caller who = caller(c, state);
        String paths = c.query("internalStoragePath");
        List<Pattern> globs = paths == null || paths.isEmpty() ? List.of(Pattern.compile(".*"))
                : Arrays.stream(paths.split(",")).map(FicService::glob).collect(Collectors.toList());
        String sinceText = c.query("since");
        Instant since = sinceText == null || sinceText.isEmpty() ? Instant.EPOCH : GenomicData.date(sinceText);
        String downloadable = c.query("downloadable");
        String ioType = c.query("ioType");
        if (ioType != null && !ioType.equals("INPUT") && !ioType.equals("OUTPUT")) throw new Call.Fail(400, "ioType must be INPUT or OUTPUT");
        List<Object> out = rec.files.values().stream()
                .filter(f -> f.complete && visible(state, who, f.clientId) && !f.createdAt.isBefore(since))
                .filter(f -> downloadable == null || Boolean.parseBoolean(downloadable) == f.downloadable)
                .filter(f -> ioType == null || ioType.equals(f.ioType))
                .filter(f -> globs.stream().anyMatch(g -> g.matcher(f.filename).matches()))
                .sorted((x, y) -> Long.compare(x.id, y.id))
                .map(f -> obj("id", f.id, "fileAttributes", attributes(f), "createdAt", Records.epochText(f.createdAt),
                        "fileAssociations", associations(f), "downloadable", f.downloadable,
                        "hasWrappedEncryption", f.wrapped(), "ioType", f.ioType))
                .collect(Collectors.toList());
        c.json(200, out);
    }

    private List<Object> associations(Records.FileRec f) {
        List<Object> out = new ArrayList<>();
        if (f.analysisId != null) out.add(obj("entityType", "SGAANA", "entityId", f.analysisId, "ioType", f.ioType));
        if (f.sampleId != null) {
            rec.analyses.values().stream().filter(a -> a.sampleId == f.sampleId).sorted((x, y) -> Long.compare(x.id, y.id))
                    .forEach(a -> out.add(obj("entityType", "SGAANA", "entityId", a.id, "ioType", f.ioType)));
        }
        return out;
    }

    /** "*.vcf" → a pattern for the whole name; only * is special. */
    private static Pattern glob(String glob) {
        return Pattern.compile(Arrays.stream(glob.trim().split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }
}
