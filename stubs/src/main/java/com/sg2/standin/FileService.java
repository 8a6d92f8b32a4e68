// Stand-in for the platform's outside file service (resumable upload of sample files, download), for local runs and tests.
package com.sg2.standin;

import java.io.IOException;

import static com.sg2.standin.Call.obj;

/**
 * File service (at the root: its configured host is the stand-in's base URL). HEAD /v2/upload/{fileId}: 200 when the file is complete, else 206 with
 * X-Paused-Length (bytes stored). PUT /v2/upload/{fileId}: the bytes from X-Content-First-Byte (which must be
 * the stored length) on; the first chunk announces the file's MD5 in X-Content-MD5. When the last byte arrives
 * the MD5 is checked: {"success":…} or {"error":…} (and the bytes are dropped, so the upload starts again);
 * before that, 202 {"position": n}. GET /v1/{fileId}: the complete file's bytes; for a result stored wrapped
 * (Records.addOutputFile), only with X-Encryption-Key and X-Encryption-Salt (the unwrapped key and salt), and
 * then its plain content. The file's size is the contentLength given when its sample was created.
 */
public final class FileService {
    private final State state;

    public FileService(State state) {
        this.state = state;
    }

    public void register(Router r) {
        r.add("HEAD", "/v2/upload/{fileId}", this::pausedPosition);
        r.add("PUT", "/v2/upload/{fileId}", this::chunk);
        r.add("GET", "/v1/{fileId}", this::download);
        r.add("GET", "/health", c -> c.json(200, Call.obj("status", "UP")));
    }

    private Records.FileRec file(Call c) {
        String auth = c.header("Authorization");
        String token = auth == null ? null : auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
        State.Caller who = state.caller(token, "account");
        if (who == null) throw new Call.Fail(401, "invalid or expired token");
        Records.FileRec f = state.records.files.get(c.longParam("fileId"));
        boolean mine = f != null && state.user(who.userId).account(f.clientId) != null
                && (who.clientId == null || who.clientId == f.clientId);
        if (!mine) throw new Call.Fail(404, "no file " + c.param("fileId"));
        return f;
    }

    private void pausedPosition(Call c) throws IOException {
        Records.FileRec f = file(c);
        if (f.complete) {
            c.empty(200);
        } else {
            c.addHeader("X-Paused-Length", String.valueOf(f.received()));
            c.empty(206);
        }
    }

    private void chunk(Call c) throws IOException {
        Records.FileRec f = file(c);
        long first;
        try {
            first = Long.parseLong(c.header("X-Content-First-Byte"));
        } catch (NumberFormatException | NullPointerException e) {
            throw new Call.Fail(400, "X-Content-First-Byte is required");
        }
        byte[] data = c.bytes();
        synchronized (f) {
            if (f.complete) throw new Call.Fail(409, "file " + f.id + " is already complete");
            if (first != f.received()) throw new Call.Fail(409, "expected the chunk at byte " + f.received() + ", not " + first);
            if (first + data.length > f.contentLength) throw new Call.Fail(400, "more bytes than the file's " + f.contentLength);
            if (first == 0) {
                String md5 = c.header("X-Content-MD5");
                f.expectedMd5 = md5 == null || md5.isEmpty() || md5.equals("null") ? null : md5;
            }
            f.append(data);
            if (f.received() < f.contentLength) {
                c.json(202, obj("position", f.received()));
                return;
            }
            String md5 = Records.md5Hex(f.content());
            if (f.expectedMd5 != null && !f.expectedMd5.equalsIgnoreCase(md5)) {
                String expected = f.expectedMd5;
                f.reset();
                c.json(200, obj("error", "MD5 mismatch: announced " + expected + ", received " + md5));
                return;
            }
            f.contentMd5 = md5;
            f.complete = true;
        }
        c.json(200, obj("success", true, "fileId", f.id, "contentMd5", f.contentMd5));
    }

    private void download(Call c) throws IOException {
        Records.FileRec f = file(c);
        if (!f.complete) throw new Call.Fail(404, "file " + f.id + " is not complete");
        byte[] body = f.content();
        if (f.wrapped()) {
            body = state.records.unwrapped(f, c.header("X-Encryption-Key"), c.header("X-Encryption-Salt"));
            if (body == null) throw new Call.Fail(403, "file " + f.id + " is wrapped: X-Encryption-Key and X-Encryption-Salt must be its unwrapped key and salt");
        }
        c.addHeader("Content-Disposition", "attachment; filename=\"" + f.filename + "\"");
        c.send(200, "application/octet-stream", body);
    }
}
