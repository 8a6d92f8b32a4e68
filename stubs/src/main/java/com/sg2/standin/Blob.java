// Stand-in for the platform's outside Azure blob storage (block blobs with a SAS), for local runs and tests.
package com.sg2.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The blob calls the Azure SDK makes for block blobs with a SAS: Put Block, Put Block List, Put Blob, Get Block
 * List, Get Blob Properties (HEAD) and Get Blob (ranged with x-ms-range or Range), plus container properties.
 * Paths are /{container}/{blob} or /{account}/{container}/{blob}, for a container that exists: the upload
 * endpoint has no path, and a download URL carries an account segment that the SDK drops, so both forms reach the
 * same blob. The blob name is the rest of the path, decoded (the SDK sends "/" inside it as %2F). Every call
 * must carry a valid SAS (Records.sas) allowing http and the permission it needs; errors are Azure's XML with
 * x-ms-error-code.
 */
public final class Blob {
    private static final String VERSION = Records.SAS_VERSION;
    private static final DateTimeFormatter RFC1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern BLOCK_ENTRY = Pattern.compile("<(Latest|Committed|Uncommitted)>\\s*([^<]*?)\\s*</\\1>");
    private final Records rec;

    /** Thrown for an Azure error reply. */
    private static final class AzureError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        AzureError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public Blob(State state) {
        this.rec = state.records;
    }

    public void register(Router r) {
        for (String method : new String[]{"PUT", "GET", "HEAD"}) {
            r.addRaw(method, this::isBlobPath, c -> {
                try {
                    handle(c);
                } catch (AzureError e) {
                    error(c, e);
                }
            });
        }
    }

    /** /{container}/… or /{account}/{container}/… for an existing container. */
    private boolean isBlobPath(String raw) {
        return containerAt(raw.substring(1).split("/", -1)) >= 0;
    }

    /** The index of the container segment (0 or 1), or -1. */
    private int containerAt(String[] segs) {
        if (rec.containers.contains(decode(segs[0]))) return 0;
        return segs.length >= 2 && rec.containers.contains(decode(segs[1])) ? 1 : -1;
    }

    private void handle(Call c) throws IOException {
        String[] segs = c.exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
        int from = containerAt(segs);
        if (from < 0) throw new AzureError(404, "ContainerNotFound", "The specified container does not exist.");
        String container = decode(segs[from]);
        List<String> rest = new ArrayList<>();
        for (int i = from + 1; i < segs.length; i++) rest.add(decode(segs[i]));
        String name = String.join("/", rest);
        Map<String, String> q = query(c);
        String method = c.exchange.getRequestMethod();
        if (name.isEmpty()) {
            if (!"container".equals(q.get("restype"))) throw new AzureError(400, "InvalidQueryParameterValue", "restype=container expected");
            container(c, method, container, q);
            return;
        }
        String comp = q.get("comp");
        if (method.equals("PUT")) {
            checkSas(q, container, name, 'w');
            if ("block".equals(comp)) putBlock(c, blob(container, name, true), q.get("blockid"));
            else if ("blocklist".equals(comp)) putBlockList(c, blob(container, name, true));
            else if (comp == null) putBlob(c, blob(container, name, true));
            else throw new AzureError(400, "InvalidQueryParameterValue", "comp=" + comp + " is not served");
        } else {
            checkSas(q, container, name, 'r');
            if ("blocklist".equals(comp) && method.equals("GET")) {
                blockList(c, blob(container, name, false), q.getOrDefault("blocklisttype", "committed"));
                return;
            }
            if (comp != null) throw new AzureError(400, "InvalidQueryParameterValue", "comp=" + comp + " is not served");
            Records.Blob b = blob(container, name, false);
            if (b == null || !b.exists()) throw new AzureError(404, "BlobNotFound", "The specified blob does not exist.");
            if (method.equals("HEAD")) properties(c, b);
            else download(c, b);
        }
    }

    private Records.Blob blob(String container, String name, boolean create) {
        String key = container + "/" + name;
        return create ? rec.blobs.computeIfAbsent(key, k -> new Records.Blob(container, name)) : rec.blobs.get(key);
    }

    // ---- SAS

    private static Map<String, String> query(Call c) {
        Map<String, String> q = new HashMap<>();
        String raw = c.exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
        }
        return q;
    }

    private void checkSas(Map<String, String> q, String container, String name, char permission) {
        String sig = q.get("sig");
        String sr = q.get("sr");
        String sp = q.getOrDefault("sp", "");
        String st = q.getOrDefault("st", "");
        String se = q.get("se");
        String spr = q.getOrDefault("spr", "");
        String sv = q.getOrDefault("sv", "");
        if (sig == null || se == null || !("c".equals(sr) || "b".equals(sr))) {
            throw new AzureError(403, "AuthenticationFailed", "No valid SAS in the request.");
        }
        String expected = rec.sasSignature(container, name, sr, sp, st, se, spr, sv);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), sig.getBytes(StandardCharsets.UTF_8))) {
            throw new AzureError(403, "AuthenticationFailed", "Signature did not match.");
        }
        Instant now = Instant.now();
        try {
            // Only full ISO instants parse here, so a date-only start or expiry, which Azure
            // accepts, ends as 403 AuthenticationFailed.
            if (Instant.parse(se).isBefore(now)) throw new AzureError(403, "AuthenticationFailed", "Signed expiry time has passed.");
            if (!st.isEmpty() && Instant.parse(st).isAfter(now)) throw new AzureError(403, "AuthenticationFailed", "Signed start time is in the future.");
        } catch (DateTimeParseException e) {
            throw new AzureError(403, "AuthenticationFailed", "Bad signed start or expiry.");
        }
        if (!Arrays.asList(spr.split(",")).contains("http")) {
            throw new AzureError(403, "AuthorizationProtocolMismatch", "This request is not authorized to perform this operation using this protocol.");
        }
        // Create permission ('c') is accepted for every write here, including overwriting an
        // existing blob, which Azure refuses when the SAS grants create alone.
        if (sp.indexOf(permission) < 0 && !(permission == 'w' && sp.indexOf('c') >= 0)) {
            throw new AzureError(403, "AuthorizationPermissionMismatch", "This request is not authorized to perform this operation using this permission.");
        }
    }

    // ---- containers

    private void container(Call c, String method, String container, Map<String, String> q) throws IOException {
        checkSas(q, container, "", method.equals("PUT") ? 'c' : 'r');
        if (method.equals("PUT")) {
            if (!rec.containers.add(container)) throw new AzureError(409, "ContainerAlreadyExists", "The specified container already exists.");
            common(c);
            c.empty(201);
        } else {
            if (!rec.containers.contains(container)) throw new AzureError(404, "ContainerNotFound", "The specified container does not exist.");
            common(c);
            c.addHeader("x-ms-lease-state", "available");
            c.addHeader("x-ms-lease-status", "unlocked");
            c.empty(200);
        }
    }

    // ---- writes

    private void putBlock(Call c, Records.Blob b, String blockId) throws IOException {
        // Block IDs are only checked for being Base64: unlike Azure, this stub neither requires
        // every block ID of one blob to have the same length nor limits an ID to 64 bytes before
        // encoding, and it caps neither block size nor the number of uncommitted blocks.
        if (blockId == null || blockId.isEmpty()) throw new AzureError(400, "InvalidQueryParameterValue", "blockid is required");
        try {
            Base64.getDecoder().decode(blockId);
        } catch (IllegalArgumentException e) {
            throw new AzureError(400, "InvalidQueryParameterValue", "blockid must be Base64");
        }
        byte[] data = c.bytes();
        checkMd5(c, data);
        synchronized (b) {
            b.uncommitted.put(blockId, data);
        }
        common(c);
        c.addHeader("Content-MD5", Base64.getEncoder().encodeToString(md5(data)));
        c.addHeader("x-ms-request-server-encrypted", "true");
        c.empty(201);
    }

    /** The listed blocks (Latest: uncommitted if staged, else committed) become the blob, in order. */
    private void putBlockList(Call c, Records.Blob b) throws IOException {
        String xml = c.body();
        synchronized (b) {
            conditions(c, b, true);
            Map<String, byte[]> committed = new HashMap<>();
            for (int i = 0; i < b.committedIds.size(); i++) committed.put(b.committedIds.get(i), b.committedBlocks.get(i));
            List<String> ids = new ArrayList<>();
            List<byte[]> blocks = new ArrayList<>();
            // The block list is read with a pattern rather than an XML parser, so an ID is used
            // exactly as written, without the entity decoding Azure's XML parsing would apply.
            Matcher m = BLOCK_ENTRY.matcher(xml);
            while (m.find()) {
                String kind = m.group(1);
                String id = m.group(2);
                byte[] data = kind.equals("Committed") ? committed.get(id)
                        : kind.equals("Uncommitted") ? b.uncommitted.get(id)
                        : b.uncommitted.containsKey(id) ? b.uncommitted.get(id) : committed.get(id);
                if (data == null) throw new AzureError(400, "InvalidBlockList", "The specified block list is invalid: no block " + id);
                ids.add(id);
                blocks.add(data);
            }
            if (!xml.contains("<BlockList")) throw new AzureError(400, "InvalidXmlDocument", "A BlockList is expected.");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            blocks.forEach(x -> content.write(x, 0, x.length));
            b.committedIds.clear();
            b.committedIds.addAll(ids);
            b.committedBlocks.clear();
            b.committedBlocks.addAll(blocks);
            b.uncommitted.clear();
            // Content headers sent with the commit, such as x-ms-blob-content-type, are not stored
            // here, unlike Azure, so later reads cannot return them.
            b.written(content.toByteArray());
        }
        common(c);
        c.addHeader("ETag", b.etag);
        c.addHeader("Last-Modified", RFC1123.format(b.lastModified));
        c.addHeader("x-ms-request-server-encrypted", "true");
        c.empty(201);
    }

    /** Put Blob: the body becomes the blob, as one committed block. */
    private void putBlob(Call c, Records.Blob b) throws IOException {
        byte[] data = c.bytes();
        checkMd5(c, data);
        synchronized (b) {
            conditions(c, b, true);
            b.committedIds.clear();
            b.committedBlocks.clear();
            b.committedIds.add(Base64.getEncoder().encodeToString("put-blob".getBytes(StandardCharsets.UTF_8)));
            b.committedBlocks.add(data);
            b.uncommitted.clear();
            b.written(data);
        }
        common(c);
        c.addHeader("ETag", b.etag);
        c.addHeader("Last-Modified", RFC1123.format(b.lastModified));
        c.addHeader("Content-MD5", Base64.getEncoder().encodeToString(md5(data)));
        c.addHeader("x-ms-request-server-encrypted", "true");
        c.empty(201);
    }

    private static String unquote(String etag) {
        return etag == null ? null : etag.trim().replaceAll("^(W/)?\"|\"$", "");
    }

    private static void checkMd5(Call c, byte[] data) {
        String md5 = c.header("Content-MD5");
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(md5(data)))) {
            throw new AzureError(400, "Md5Mismatch", "The MD5 value specified in the request did not match the MD5 value calculated by the server.");
        }
    }

    /** If-Match / If-None-Match (for writes, If-None-Match: * refuses an existing blob); ETags compare without their quotes. */
    private static void conditions(Call c, Records.Blob b, boolean write) {
        String ifMatch = unquote(c.header("If-Match"));
        String ifNoneMatch = unquote(c.header("If-None-Match"));
        String etag = unquote(b.etag);
        boolean exists = etag != null;
        // Only If-Match and If-None-Match are honoured; If-Modified-Since and If-Unmodified-Since,
        // which Azure also checks, are ignored here.
        if (ifMatch != null && !(ifMatch.equals("*") ? exists : ifMatch.equals(etag))) {
            throw new AzureError(412, "ConditionNotMet", "The condition specified using HTTP conditional header(s) is not met.");
        }
        if (ifNoneMatch != null && exists && (ifNoneMatch.equals("*") || ifNoneMatch.equals(etag))) {
            if (write && ifNoneMatch.equals("*")) throw new AzureError(409, "BlobAlreadyExists", "The specified blob already exists.");
            throw new AzureError(412, "ConditionNotMet", "The condition specified using HTTP conditional header(s) is not met.");
        }
    }

    // ---- reads

    private void blockList(Call c, Records.Blob b, String type) throws IOException {
        if (b == null) throw new AzureError(404, "BlobNotFound", "The specified blob does not exist.");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList>");
        synchronized (b) {
            if (!type.equals("uncommitted")) {
                xml.append("<CommittedBlocks>");
                for (int i = 0; i < b.committedIds.size(); i++) block(xml, b.committedIds.get(i), b.committedBlocks.get(i).length);
                xml.append("</CommittedBlocks>");
            }
            if (!type.equals("committed")) {
                xml.append("<UncommittedBlocks>");
                b.uncommitted.forEach((id, data) -> block(xml, id, data.length));
                xml.append("</UncommittedBlocks>");
            }
            if (b.etag != null) {
                c.addHeader("ETag", b.etag);
                c.addHeader("Last-Modified", RFC1123.format(b.lastModified));
            }
            c.addHeader("x-ms-blob-content-length", String.valueOf(b.content.length));
        }
        xml.append("</BlockList>");
        common(c);
        c.send(200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void block(StringBuilder xml, String id, int size) {
        xml.append("<Block><Name>").append(id).append("</Name><Size>").append(size).append("</Size></Block>");
    }

    private void blobHeaders(Call c, Records.Blob b) {
        common(c);
        c.addHeader("ETag", b.etag);
        c.addHeader("Last-Modified", RFC1123.format(b.lastModified));
        c.addHeader("x-ms-creation-time", RFC1123.format(b.created));
        c.addHeader("x-ms-blob-type", "BlockBlob");
        // Lease state and status are fixed at available and unlocked because this stub serves no
        // lease calls, whereas Azure reports the blob's actual lease.
        c.addHeader("x-ms-lease-state", "available");
        c.addHeader("x-ms-lease-status", "unlocked");
        c.addHeader("x-ms-server-encrypted", "true");
        c.addHeader("Accept-Ranges", "bytes");
    }

    private void properties(Call c, Records.Blob b) throws IOException {
        synchronized (b) {
            conditions(c, b, false);
            blobHeaders(c, b);
            // Content-Type is always application/octet-stream here, whereas Azure returns the
            // content type stored with the blob.
            c.addHeader("Content-Type", "application/octet-stream");
            c.addHeader("Content-Length", String.valueOf(b.content.length));
            // The access tier is fixed at Hot and marked inferred; Azure reports the blob's real
            // tier.
            c.addHeader("x-ms-access-tier", "Hot");
            c.addHeader("x-ms-access-tier-inferred", "true");
        }
        c.empty(200);
    }

    /** Whole blob (200), or the range of x-ms-range / Range "bytes=a-b" or "bytes=a-" (206, Content-Range). */
    private void download(Call c, Records.Blob b) throws IOException {
        byte[] content;
        synchronized (b) {
            conditions(c, b, false);
            content = b.content;
            blobHeaders(c, b);
        }
        String range = c.header("x-ms-range") != null ? c.header("x-ms-range") : c.header("Range");
        if (range == null) {
            // The MD5 is computed from the bytes on every whole-blob read, whereas Azure returns
            // the MD5 stored at upload, which a block-list commit sets only when the client
            // supplies one.
            c.addHeader("x-ms-blob-content-md5", Base64.getEncoder().encodeToString(md5(content)));
            c.send(200, "application/octet-stream", content);
            return;
        }
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (!m.matches()) throw new AzureError(400, "InvalidHeaderValue", "Bad range " + range);
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? content.length - 1 : Math.min(Long.parseLong(m.group(2)), content.length - 1L);
        if (start >= content.length || end < start) {
            c.addHeader("Content-Range", "bytes */" + content.length);
            throw new AzureError(416, "InvalidRange", "The range specified is invalid for the current size of the resource.");
        }
        byte[] slice = new byte[(int) (end - start + 1)];
        System.arraycopy(content, (int) start, slice, 0, slice.length);
        c.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        c.send(206, "application/octet-stream", slice);
    }

    // ---- replies

    private static void common(Call c) {
        c.exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
        c.exchange.getResponseHeaders().set("x-ms-version", VERSION);
        String clientRequestId = c.header("x-ms-client-request-id");
        if (clientRequestId != null) c.exchange.getResponseHeaders().set("x-ms-client-request-id", clientRequestId);
    }

    private static void error(Call c, AzureError e) throws IOException {
        common(c);
        c.addHeader("x-ms-error-code", e.code);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + e.code + "</Code><Message>"
                + e.getMessage() + "\nRequestId:" + UUID.randomUUID() + "\nTime:" + Instant.now() + "</Message></Error>";
        if (c.exchange.getRequestMethod().equals("HEAD")) c.empty(e.status);
        else c.send(e.status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
