/*
 * Tests of the upload core. BarFormatterServicesImpl.createJsonForUpload must enforce a byte limit
 * when turning a created run's JSON into an UploadBarTo. FileChunkReader must produce AES/CTR
 * chunks that join into one decryptable blob, even when resumed part way through. An upload cut
 * off and then resumed through a StandIn server's init endpoint must continue from the position
 * the server reports. UploadService.checkDataCorrectness must check paired lanes only. The helpers
 * build files, analyses and init calls.
 */
package com.sg2.upload.cli.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.crypto.AesBytesEncryptor;
import com.sg2.commons.lib.io.FileChunkReader;
import com.sg2.standin.Records;
import com.sg2.standin.StandIn;
import com.sg2.upload.api.lib.to.UploadBarAnalysisFilesTo;
import com.sg2.upload.api.lib.to.UploadBarAnalysisTo;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.to.FileUploadTo;
import com.sg2.upload.cli.tools.ClientLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the core upload path: the upload limit, the chunked encryption of run files, and the
 * resume of an interrupted blob upload.
 */
class UploadRulesTest {
    @TempDir
    Path dir;

    @Test
    void theUploadLimitAllowsTheExactTotalAndRefusesOneByteMore() throws Exception {
        // The two files total 1000 + 2345 = 3345 bytes, so a limit of 3345 is accepted and 3344
        // must throw.
        Path r1 = file("R1.fastq.gz", 1000);
        Path r2 = file("R2.fastq.gz", 2345);
        // One paired analysis with a single R1/R2 lane, whose file_name fields point at the real
        // temporary files.
        String created = "{\"id\":7,\"client_id\":501,\"status_id\":104000,\"analyses\":[{\"id\":8,\"pairend\":true,"
                + "\"fastqFiles\":[{\"r1\":{\"id\":9,\"file_name\":\"" + r1 + "\",\"auth_key\":\"k1\"},"
                + "\"r2\":{\"id\":10,\"file_name\":\"" + r2 + "\",\"auth_key\":\"k2\"}}],\"bamFiles\":null}]}";
        BarFormatterServicesImpl formatter = new BarFormatterServicesImpl();

        UploadBarTo run = formatter.createJsonForUpload(created, 3345);
        assertEquals(7, run.id);
        assertEquals(r2.toString(), run.analyses.get(0).files.get(0).r2);

        BarFormatterServicesImpl.SG_UploadLimitExceededException over = assertThrows(
                BarFormatterServicesImpl.SG_UploadLimitExceededException.class, () -> formatter.createJsonForUpload(created, 3344));
        // The message must name both the total (3345) and the limit (3344).
        assertTrue(over.getMessage().contains("3345") && over.getMessage().contains("3344"), over.getMessage());
    }

    @Test
    void chunksReadFromAnyPositionDecryptAsOneStreamWithTheKeyAlone() throws Exception {
        // 10007 bytes in chunks of 1000 gives 10 full chunks plus one of 7 bytes, which is the
        // count of 11 checked below.
        byte[] plain = randomBytes(10_007, 1);
        Path f = Files.write(dir.resolve("P01_S1_L001_R1_001.fastq.gz"), plain);
        String key = Records.randomHex(32);
        // The counter's low bytes are near their top, so the counter carries into the higher bytes.
        String iv = "0123456789abcdef01234567fffffff0";
        int chunkSize = 1000; // not a multiple of the AES block: chunks start inside a block
        ByteArrayOutputStream stored = new ByteArrayOutputStream();

        // A first run stops after four chunks; a second starts from a position inside chunk 4.
        try (FileChunkReader first = new FileChunkReader(1, 2, 3, f.toFile(), 0, chunkSize, new AesBytesEncryptor(key), iv)) {
            // Writes chunks 0 to 3, which cover file bytes 0 to 3999.
            for (int i = 0; i < 4; i++) stored.write(first.next().data);
        }
        // The start position is 4000 + 123 = 4123. The test expects the reader to return chunk 4,
        // starting at byte 4000, or the joined blob would not decrypt.
        try (FileChunkReader second = new FileChunkReader(1, 2, 3, f.toFile(), 4 * chunkSize + 123, chunkSize, new AesBytesEncryptor(key), iv)) {
            assertEquals(11, second.getChunkCount());
            FileChunkReader.Chunk next = second.next();
            assertEquals(4, next.index);
            stored.write(next.data);
            while (second.hasNext()) stored.write(second.next().data);
        }
        // The blob is now the first reader's four chunks followed by the second reader's chunks 4
        // to 10.
        byte[] blob = stored.toByteArray();

        // Only the key is given, so the decryptor must take the IV from the blob's head.
        assertArrayEquals(plain, new AesBytesEncryptor(key).decrypt(new ByteArrayInputStream(blob)).readAllBytes());
        // The stored form is IV || AES/CTR(key, IV, file), which any reader of the blob can decrypt.
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Records.unhex(key), "AES"), new IvParameterSpec(Records.unhex(iv)));
        // The first 16 bytes of the blob are the IV itself.
        assertArrayEquals(Records.unhex(iv), Arrays.copyOf(blob, 16));
        // The standard JCE AES/CTR cipher, given the key and IV, decrypts everything after the IV
        // back to the file.
        assertArrayEquals(plain, ctr.doFinal(blob, 16, blob.length - 16));
    }

    @Test
    void anInterruptedUploadResumesFromTheInitPositionAndTheBlobDecryptsToTheFile() throws Exception {
        // The file is 5 × 4001 + 321 = 20326 bytes, which makes six chunks: five full ones and one
        // of 321 bytes.
        int chunkSize = 4001;
        byte[] plain = randomBytes(5 * chunkSize + 321, 2);
        Path f = Files.write(dir.resolve("P01_S1_L001_R2_001.fastq.gz"), plain);
        StandIn standIn = StandIn.start(0);
        // The server is stopped in finally so a failed assertion does not leave it running.
        try {
            Records rec = standIn.state().records;
            // The file record is put straight into the server's records with fresh ids, client
            // 501, the file's size and an auth key, so that init can find it.
            Records.Fic fic = new Records.Fic();
            fic.id = rec.nextId();
            fic.barId = rec.nextId();
            fic.analysisId = rec.nextId();
            fic.clientId = 501;
            fic.fileName = f.toString();
            fic.fileSize = plain.length;
            fic.authKey = "file-auth-key";
            rec.fics.put(fic.id, fic);

            FileUploadTo init = init(standIn, fic, chunkSize);
            assertEquals(0, init.getPosition());
            AtomicInteger staged = new AtomicInteger();
            // The callback runs once per staged chunk and throws on its second call, which stands
            // for a lost connection.
            Exception lost = assertThrows(IllegalStateException.class, () -> upload(f, fic, init, chunkSize, n -> {
                if (staged.incrementAndGet() == 2) throw new IllegalStateException("connection lost");
            }));
            assertEquals("connection lost", lost.getMessage());

            FileUploadTo resume = init(standIn, fic, chunkSize);
            // The resume position is 2 × 4001 = 8002, so both chunks counted before the throw were
            // kept by the server.
            assertEquals(2L * chunkSize, resume.getPosition());
            // The same key comes back on resume, so chunks from both runs decrypt with one key.
            assertEquals(init.getEncKey(), resume.getEncKey());
            staged.set(0);
            // Six chunks minus the two already kept leaves four, at indices 2 to 5.
            upload(f, fic, resume, chunkSize, n -> staged.incrementAndGet());
            assertEquals(4, staged.get(), "only the chunks after the resume position are sent");

            // The server's stored blob for the file must decrypt to the original bytes.
            byte[] blob = rec.ficBlob(fic).content;
            assertArrayEquals(plain, new AesBytesEncryptor(resume.getEncKey()).decrypt(new ByteArrayInputStream(blob)).readAllBytes());
            // After the upload completes, init reports position -1.
            assertEquals(-1, init(standIn, fic, chunkSize).getPosition());
        } finally {
            standIn.stop();
        }
    }

    @Test
    void theCorrectnessCheckComparesPairsOnlyAndLeavesSingleEndFilesAlone() throws Exception {
        // Three reads in each file. The single-end analysis has no R2, so it has no pair to
        // compare.
        UploadBarAnalysisTo paired = analysis(true, fastq("P01_S1_L001_R1_001.fastq.gz", 3), fastq("P01_S1_L001_R2_001.fastq.gz", 3));
        UploadBarAnalysisTo single = analysis(false, fastq("P02_S2_L001_R1_001.fastq.gz", 3), null);
        UploadBarTo run = new UploadBarTo();
        run.id = 7;
        run.analyses = List.of(paired, single);
        UploadService service = new UploadService(new ClientLogger());
        // Parallelism is set to 1 so the results are worked through one at a time.
        service.parallelism = 1;

        // blockingGet waits until every check has finished and returns the results as one list.
        List<UploadService.DataCorrectnessCheckResult> results = service.checkDataCorrectness(run).toList().blockingGet();

        // Only the paired lane gives a result, because single-end files are not checked.
        assertEquals(1, results.size());
        assertTrue(results.get(0).isOk());
        assertEquals(paired.files.get(0).r2, results.get(0).getGroup().getR2());
    }

    /**
     * Builds an analysis with one lane. A null r2 stays null rather than becoming a path string.
     */
    private static UploadBarAnalysisTo analysis(boolean pairend, Path r1, Path r2) {
        UploadBarAnalysisFilesTo lane = new UploadBarAnalysisFilesTo();
        lane.r1 = r1.toString();
        lane.r2 = r2 == null ? null : r2.toString();
        UploadBarAnalysisTo analysis = new UploadBarAnalysisTo();
        analysis.pairend = pairend;
        analysis.files = List.of(lane);
        return analysis;
    }

    /** A gzipped FASTQ file with that many reads. */
    private Path fastq(String name, int reads) throws Exception {
        StringBuilder text = new StringBuilder();
        // Each read is four lines: a header, four bases, a "+" line and four quality characters.
        for (int i = 0; i < reads; i++) text.append("@READ:").append(i).append(" x\nACGT\n+\nFFFF\n");
        Path f = dir.resolve(name);
        // Closing the gzip stream writes its trailer, so the file is a complete gzip file.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(f))) {
            out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return f;
    }

    /**
     * The reader starts at the position init returned and uses init's key and first-chunk IV. The
     * storage details from the same reply go to uploadFileInChunks, which reports each sent chunk
     * to the callback.
     */
    private static void upload(Path f, Records.Fic fic, FileUploadTo to, int chunkSize, java.util.function.LongConsumer sent) throws Exception {
        try (FileChunkReader reader = new FileChunkReader(fic.barId, fic.analysisId, fic.id, f.toFile(), to.getPosition(), chunkSize,
                new AesBytesEncryptor(to.getEncKey()), to.getFirstChunkIv())) {
            UploadHelper.uploadFileInChunks(reader, to.getSgacltId(), to.getFileServerRef(), to.getBlobContainerSAS(),
                    to.getEndpoint(), to.getContainerName(), sent);
        }
    }

    /** The Upload API's init for the file, as the uploader calls it. */
    private static FileUploadTo init(StandIn standIn, Records.Fic fic, int chunkSize) throws Exception {
        // The path carries the run, analysis and file ids and the chunk size, and the headers
        // carry the file's auth key, client id and file id.
        String url = standIn.url() + "/api/upload/files/init/" + fic.barId + "/" + fic.analysisId + "/1/" + fic.id + "/0/" + chunkSize;
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("X-Auth-Token", fic.authKey).header("X-Auth-Tenant", String.valueOf(fic.clientId))
                .header("X-API-FIC", String.valueOf(fic.id)).build(), HttpResponse.BodyHandlers.ofString());
        // Init must answer 201, and the reply body is mapped to FileUploadTo.
        assertEquals(201, reply.statusCode(), reply.body());
        return new ObjectMapper().readValue(reply.body(), FileUploadTo.class);
    }

    private Path file(String name, int size) throws Exception {
        // The size is also the seed, so each file's bytes are the same on every run.
        return Files.write(dir.resolve(name), randomBytes(size, size));
    }

    /**
     * A fixed seed makes the bytes repeatable, so a failure can be reproduced.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }
}
