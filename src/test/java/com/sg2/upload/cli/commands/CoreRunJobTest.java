/*
 * Drives the upload program's core path end to end against the fixture. Each test builds its own
 * program home from a signed-in session, writes gzipped FASTQ pairs and run JSON, runs commands
 * through ProgramRun, then checks both the program's output and the records held in the fixture's
 * shared State. The fixture, the signed-in home and the edited config are set up once in start and
 * shared by every test. Tests that change State fields (upload limit, file sizes, tokens, an
 * analysis id) therefore put them back in finally blocks or right after the call. Helpers split
 * into assertions on records, readers of the program's store directory, and builders of FASTQ and
 * JSON input; fastqPair, legacyJson and createdId are also reused by DaemonJobTest.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.crypto.AesBytesEncryptor;
import com.sg2.standin.Records;
import com.sg2.standin.State;
import com.sg2.upload.cli.ProgramRun;
import com.sg2.upload.cli.StandInFixture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs created and uploaded through the core services (feature toggle off, no -fp), as a user does
 * it, against the stand-in: pipeline -l, new -j, upload and manage.
 */
class CoreRunJobTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Client id the seeded user is signed in for; records made by new must carry it, and so must
     * the client_id of each stored run file.
     */
    private static final long CLIENT = 501;
    static StandInFixture fixture;
    /**
     * Home of a program already signed in; this class never runs commands in it directly, only
     * copies its session through program() so each test starts with an empty run store.
     */
    static Path signedInHome;
    /** The stand-in's configuration, with a short retry delay and 65000-byte chunks (several per file). */
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        // Signs in once through SignInJobTest and keeps only the resulting home directory.
        signedInHome = SignInJobTest.signedIn(fixture).home;
        config = Files.createTempFile("standin-core", ".yml");
        // Inserts the two settings right after the sg2-api: key by plain string replacement, so
        // the fixture's config must contain that exact key followed by a newline. assertUploaded
        // expects each uploaded file to span more than one block of this 65000-byte chunk size.
        Files.writeString(config, Files.readString(fixture.config).replace("sg2-api:\n", "sg2-api:\n  retry-delay: 10\n  chunk-size: 65000\n"));
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    /**
     * Live state shared by all tests; tests read records from it and set fields on it directly to
     * change how the fixture answers.
     */
    private static State state() {
        return fixture.standIn.state();
    }

    /** The signed-in user's program with a home of its own (the session copied, no stored run). */
    private static ProgramRun program() throws IOException {
        Path home = ProgramRun.tempHome();
        Path from = signedInHome.resolve(".sg-upload-client");
        Path to = Files.createDirectories(home.resolve(".sg-upload-client"));
        try (Stream<Path> files = Files.list(from)) {
            for (Path f : files.collect(Collectors.toList())) {
                String name = f.getFileName().toString();
                // Stored runs (upload_bar_*) and logs are skipped, so the new home holds the
                // session alone and storedRuns starts out empty.
                if (!name.startsWith("upload_bar_") && !name.endsWith(".log")) Files.copy(f, to.resolve(name));
            }
        }
        // Uses the edited config rather than the fixture's own, so the chunk size and retry delay
        // apply to this program.
        return new ProgramRun(home, config);
    }

    @Test
    void pipelineListShowsTheClientsActivePipelines() throws Exception {
        ProgramRun.Result list = program().run("pipeline", "-l");

        assertEquals(0, list.exitCode, list.toString());
        // The JSON array is printed after other text, so parsing starts at the first '['; output
        // without any '[' makes indexOf return -1 and substring throw.
        JsonNode pipelines = JSON.readTree(list.out.substring(list.out.indexOf('[')));
        assertEquals(4, pipelines.size(), list.toString());
        assertEquals(11, pipelines.get(0).path("pipelineId").asLong());
        assertEquals("TWIST_EXOME_2", pipelines.get(0).path("kitCode").asText());
        assertEquals("NOVASEQ6000", pipelines.get(0).path("sequencerCode").asText());
        assertTrue(pipelines.get(0).path("isPaired").asBoolean());
        assertEquals(12, pipelines.get(1).path("pipelineId").asLong());
    }

    @Test
    void newFromLegacyOrAdeJsonCreatesTheRunChecksTheLimitAndStoresIt() throws Exception {
        ProgramRun program = program();
        Path data = fastqPair(3000, 3000);
        Path legacy = Files.writeString(data.resolve("legacy.json"), legacyJson("RUN-LEGACY", "P01", data));
        Path ade = Files.writeString(data.resolve("ade_v1.json"), adeJson("RUN-ADE", "P02", data));
        long total = Files.size(data.resolve(R1)) + Files.size(data.resolve(R2));
        State.Client client = state().client(CLIENT);
        // Saved so the finally block can restore it; the client object is shared with the other
        // tests.
        long limit = client.uploadLimitBytes;
        try {
            // With the limit equal to one run's size, both creations must pass, so a size equal to
            // the limit is accepted and the two runs are not added together; at total - 1 the same
            // run is refused.
            client.uploadLimitBytes = total;
            ProgramRun.Result fromLegacy = program.run("new", "-j", legacy.toString());
            ProgramRun.Result fromAde = program.run("new", "-j", ade.toString());
            client.uploadLimitBytes = total - 1;
            ProgramRun.Result over = program.run("new", "-j", legacy.toString());

            assertEquals(0, fromLegacy.exitCode, fromLegacy.toString());
            Records.Bar legacyBar = state().records.bars.get(createdId(fromLegacy));
            assertEquals("RUN-LEGACY", legacyBar.userRef);
            assertEquals("NOVASEQ6000", legacyBar.sequencer);
            assertBarHasThePair(legacyBar, "P01", data);
            // Checks the run file new wrote locally, not only the record.
            assertStored(program, legacyBar, data);

            assertEquals(0, fromAde.exitCode, fromAde.toString());
            Records.Bar adeBar = state().records.bars.get(createdId(fromAde));
            assertEquals("RUN-ADE", adeBar.userRef);
            // Kit, analysis type and sequencer come from the client's pipeline 11.
            assertEquals("NOVASEQ6000", adeBar.sequencer);
            assertBarHasThePair(adeBar, "P02", data);
            assertStored(program, adeBar, data);

            assertEquals(1, over.exitCode, over.toString());
            assertTrue(over.err.contains("exceeds limit of " + (total - 1)), over.toString());
            // The refused creation adds no third file to the two stored by the earlier calls.
            assertEquals(2, storedRuns(program).size(), "a run over the limit is not stored");
        } finally {
            client.uploadLimitBytes = limit;
        }
    }

    @Test
    void uploadSendsEncryptedFilesTriggersWorkflowsAndStopsAtAFailedRun() throws Exception {
        ProgramRun program = program();
        Path dataA = fastqPair(3000, 3000);
        Path dataB = fastqPair(2000, 2000);
        // createdId asserts that each new call exited 0 before returning the printed id.
        long a = createdId(program.run("new", "-j", Files.writeString(dataA.resolve("a.json"), legacyJson("RUN-A", "PA", dataA)).toString()));
        long b = createdId(program.run("new", "-j", Files.writeString(dataB.resolve("b.json"), legacyJson("RUN-B", "PB", dataB)).toString()));
        Records rec = state().records;
        Records.Bar barA = rec.bars.get(a);
        Records.Bar barB = rec.bars.get(b);
        // Upload follows stored-run order; equal digit counts make numeric and lexical order
        // agree, so A comes first either way.
        assertTrue(a < b && String.valueOf(a).length() == String.valueOf(b).length(), "run A comes first");

        // -c: a truncated R2 (its last read missing) stops everything before any upload.
        byte[] r2 = Files.readAllBytes(dataA.resolve(R2));
        // Same path, so Random gets the same seed and the first 2999 reads match the original;
        // only the last read is gone. The original bytes kept in r2 are written back once the
        // check has run.
        writeFastq(dataA.resolve(R2), 2999, "2:N:0:1");
        ProgramRun.Result truncated = program.run("upload", "-c", "-p", "0");
        assertEquals(1, truncated.exitCode, truncated.toString());
        assertTrue(truncated.err.contains("Truncated FASTQ data detected"), truncated.toString());
        // Shows the check stops the whole command, not only run A.
        assertFalse(truncated.out.contains("Uploading run n°" + b), truncated.toString());
        Files.write(dataA.resolve(R2), r2);

        ProgramRun.Result dry = program.run("upload", "-d", "-c", "-p", "0");
        assertEquals(0, dry.exitCode, dry.toString());
        assertTrue(dry.out.contains("Data correctness check ended with SUCCESS"), dry.toString());
        // Splitting with limit -1 keeps trailing empty parts, so n matches give n + 1 pieces; 2
        // here means one dry run for each stored run.
        assertEquals(2, dry.out.split("Dry-run ended", -1).length - 1, dry.toString());
        assertNothingSent(rec, barA);
        assertNothingSent(rec, barB);

        // The Upload API refuses the init of A's R2: the upload fails, exits 1 and B is left alone.
        Records.Fic refused = rec.ficsOfBar(barA).get(1);
        long analysisId = refused.analysisId;
        // Set to -1 only for the next call and restored before any assertion can fail, so the
        // later upload of A can succeed.
        refused.analysisId = -1;
        ProgramRun.Result failed = program.run("upload", "-p", "0");
        refused.analysisId = analysisId;
        assertEquals(1, failed.exitCode, failed.toString());
        assertTrue(failed.err.contains("An error occurred: Upload of run " + a + " failed"), failed.toString());
        assertFalse(failed.out.contains("Uploading run n°" + b), failed.toString());
        assertNull(barA.workflowsTriggeredAt);
        assertNothingSent(rec, barB);
        // A failed upload leaves both stored files in place; the later checks show that only a
        // successful upload removes its run's file.
        assertEquals(List.of(a, b), storedRuns(program));

        // The sizes known from the creation are forgotten: the upload must tell them again.
        rec.ficsOfBar(barB).forEach(f -> f.fileSize = 0);
        // -i limits the upload to run B; A stays stored and its workflows untriggered.
        ProgramRun.Result onlyB = program.run("upload", "-i", String.valueOf(b), "-p", "0");
        assertEquals(0, onlyB.exitCode, onlyB.toString());
        assertUploaded(rec, barB, dataB);
        assertNull(barA.workflowsTriggeredAt);
        assertEquals(List.of(a), storedRuns(program));

        ProgramRun.Result all = program.run("upload", "-p", "0");
        assertEquals(0, all.exitCode, all.toString());
        // Only A is still stored, so exactly one run is found.
        assertTrue(all.out.contains("Found 1 runs to upload."), all.toString());
        assertUploaded(rec, barA, dataA);
        assertEquals(List.of(), storedRuns(program));
    }

    @Test
    void manageListsWithStatusDeletesResetsAndSetsTheToken() throws Exception {
        ProgramRun program = program();
        Path data = fastqPair(500, 500);
        Path json = Files.writeString(data.resolve("run.json"), legacyJson("RUN-M", "PM", data));
        long x = createdId(program.run("new", "-j", json.toString()));
        long y = createdId(program.run("new", "-j", json.toString()));
        Path reads = PlatformRunJobTest.fastqFolder(data.resolve("reads"), "PM2_S1");
        // A third run made through the platform path (-fp) from a reads folder, so the listing
        // must also cover a stored platform run.
        long platform = createdId(program.run("new", "-fp", "-f", reads.toString(), "-p", "11"));

        // The session's token is replaced by a new one, the old ones no longer being accepted.
        Map<String, State.DdmToken> old = new HashMap<>(state().ddmTokens);
        String fresh = "token-set-by-manage";
        state().ddmTokens.clear();
        // Maps the new key to one of the old token values; with several old tokens, which one a
        // HashMap's iterator yields first is unspecified.
        state().ddmTokens.put(fresh, old.values().iterator().next());
        ProgramRun.Result listed;
        try {
            ProgramRun.Result token = program.run("manage", "-t", fresh);
            assertEquals(0, token.exitCode, token.toString());
            assertTrue(token.out.contains("Token set"), token.toString());

            // Runs while only fresh is accepted, so its status lookups succeed only if -t really
            // stored the new token.
            listed = program.run("manage", "-s");
        } finally {
            // putAll adds the old tokens back next to fresh; fresh itself stays in the map.
            state().ddmTokens.putAll(old);
        }
        assertEquals(0, listed.exitCode, listed.toString());
        assertTrue(listed.out.contains("Found 3 upload ready to be sent"), listed.toString());
        assertTrue(listed.out.contains("- Run with id '" + x + "' for client id '501' has 1 analysis"), listed.toString());
        assertTrue(listed.out.contains("- Run with id '" + y + "' for client id '501' has 1 analysis"), listed.toString());
        // Same counting as for the dry runs: four pieces mean three statuses, one per stored run.
        assertEquals(3, listed.out.split("Current status : Waiting for upload", -1).length - 1, listed.toString());
        assertTrue(listed.out.contains("- Run with id '" + platform + "' for client id '501' has 1 analysis\n\tCurrent status : Waiting for upload"),
                "a stored platform run has its status too: " + listed);

        // answer types y once the (y/N) prompt shows in the output, confirming the deletion.
        ProgramRun.Result deleted = program.run(answer("(y/N)", "y"), "manage", "-d", String.valueOf(x));
        assertEquals(0, deleted.exitCode, deleted.toString());
        assertTrue(deleted.out.contains("Local file for run " + x + " has been removed"), deleted.toString());
        // storedRuns sorts numerically, so this order needs the platform run's id to be greater
        // than y's.
        assertEquals(List.of(y, platform), storedRuns(program));

        ProgramRun.Result reset = program.run(answer("(y/N)", "y"), "manage", "-r");
        assertEquals(0, reset.exitCode, reset.toString());
        assertTrue(reset.out.contains("Local run configuration files has been removed"), reset.toString());
        assertEquals(List.of(), storedRuns(program));
        assertNotNull(state().records.bars.get(y), "only the local files are removed");
    }

    // ---- checks

    private static void assertBarHasThePair(Records.Bar bar, String sampleRef, Path data) throws IOException {
        // Compares the record made by new with legacyJson's fields; for the ADE input the same
        // kit, analysis type and experiment type must come from pipeline 11.
        assertEquals(CLIENT, bar.clientId);
        assertEquals(state().seededUser().id, bar.userId);
        assertEquals(1, bar.analyses.size());
        Records.BarAnalysis analysis = bar.analyses.get(0);
        assertEquals(sampleRef, analysis.userRef);
        assertEquals("S1", analysis.mid);
        assertEquals("TWIST_EXOME_2", analysis.kit);
        assertEquals("WES", analysis.analysisType);
        assertEquals("DNA", analysis.experimentType);
        assertTrue(analysis.pairend);
        assertNotNull(analysis.patientId, "the analysis' patient is created");
        // Each fastqFiles entry is a pair array, index 0 holding R1 and index 1 R2; only R2's size
        // is checked here.
        Records.Fic[] pair = analysis.fastqFiles.get(0);
        assertEquals(data.resolve(R1).toString(), pair[0].fileName);
        assertEquals(data.resolve(R2).toString(), pair[1].fileName);
        assertEquals(Files.size(data.resolve(R2)), pair[1].fileSize);
    }

    private static void assertStored(ProgramRun program, Records.Bar bar, Path data) throws IOException {
        // The program keeps each run as upload_bar_<id>.json in its store directory; the fields
        // read tie that file to the record's ids and R2 auth key.
        JsonNode stored = JSON.readTree(storeDir(program).resolve("upload_bar_" + bar.id + ".json").toFile());
        assertEquals(bar.id, stored.path("id").asLong());
        assertEquals(CLIENT, stored.path("client_id").asLong());
        // The stored upload URL is the fixture's base URL plus /api/upload, which is where a later
        // upload of this run is sent.
        assertEquals(fixture.standIn.url() + "/api/upload", stored.path("uploadApiUrl").asText());
        JsonNode files = stored.path("analyses").get(0).path("files").get(0);
        Records.Fic[] pair = bar.analyses.get(0).fastqFiles.get(0);
        assertEquals(data.resolve(R1).toString(), files.path("r1").asText());
        assertEquals(pair[0].id, files.path("r1_ficid").asLong());
        assertEquals(pair[1].authKey, files.path("r2_authkey").asText());
    }

    /** setmd5, setsize and init were made for each file, its blob decrypts with the key alone, and the workflows ran. */
    private static void assertUploaded(Records rec, Records.Bar bar, Path data) throws IOException {
        // Reads each local plain file by the path recorded in its fic and compares it with the
        // md5, size, chunk size and decrypted blob the upload left behind.
        for (Records.Fic fic : rec.ficsOfBar(bar)) {
            byte[] plain = Files.readAllBytes(Path.of(fic.fileName));
            assertEquals(Records.md5Hex(plain), fic.md5);
            assertEquals(plain.length, fic.fileSize);
            assertEquals(65000, fic.chunkSize);
            Records.Blob blob = rec.ficBlob(fic);
            assertTrue(blob.exists());
            assertTrue(blob.committedCount() > 1, "one block per chunk");
            assertArrayEquals(plain, new AesBytesEncryptor(fic.encKey).decrypt(new ByteArrayInputStream(blob.content)).readAllBytes());
        }
        assertEquals(2, rec.ficsOfBar(bar).size());
        // Only the first fic's path is checked to lie under the run's data folder.
        assertTrue(rec.ficsOfBar(bar).get(0).fileName.startsWith(data.toString()));
        assertNotNull(bar.workflowsTriggeredAt);
    }

    private static void assertNothingSent(Records rec, Records.Bar bar) {
        // A fic nothing was sent for has no md5, a zero chunk size and no blob; a bar without fics
        // passes this loop with nothing checked.
        for (Records.Fic fic : rec.ficsOfBar(bar)) {
            assertNull(fic.md5);
            assertEquals(0, fic.chunkSize);
            assertNull(rec.ficBlob(fic));
        }
        assertNull(bar.workflowsTriggeredAt);
    }

    // ---- the program's side

    private static Path storeDir(ProgramRun program) {
        return program.home.resolve(".sg-upload-client");
    }

    /** Ids of the runs stored under the program's home, in order. */
    private static List<Long> storedRuns(ProgramRun program) throws IOException {
        try (Stream<Path> files = Files.list(storeDir(program))) {
            // Keeps only names of the form upload_bar_<digits>.json and strips every non-digit to
            // get the id, e.g. upload_bar_42.json gives 42; the filter ensures no other digits are
            // left in the name.
            return files.map(f -> f.getFileName().toString()).filter(n -> n.matches("upload_bar_\\d+\\.json"))
                    .map(n -> Long.valueOf(n.replaceAll("\\D", ""))).sorted().collect(Collectors.toList());
        }
    }

    static long createdId(ProgramRun.Result created) {
        assertEquals(0, created.exitCode, created.toString());
        // Takes the first id printed after the success message; when the message is missing, the
        // test fails and shows the full result.
        Matcher m = Pattern.compile("Run successfully created with id (\\d+)").matcher(created.out);
        assertTrue(m.find(), created.toString());
        return Long.parseLong(m.group(1));
    }

    /** Types the answer once the prompt appears. */
    private static Function<String, String> answer(String prompt, String line) {
        // A one-element array lets the lambda flip done; before the prompt and after the first
        // answer it returns null, so the line is typed only once.
        boolean[] done = {false};
        return out -> {
            if (done[0] || !out.contains(prompt)) return null;
            done[0] = true;
            return line;
        };
    }

    // ---- data

    private static final String R1 = "P01_S1_L001_R1_001.fastq.gz";
    /**
     * Every run uses these same P01 names whatever its sample ref; each pair is written to its own
     * temp folder, so the files never clash.
     */
    private static final String R2 = "P01_S1_L001_R2_001.fastq.gz";

    /** A folder with a gzipped FASTQ pair, R1 and R2 holding that many reads of the same names. */
    static Path fastqPair(int reads1, int reads2) throws IOException {
        Path dir = Files.createTempDirectory("core-run");
        writeFastq(dir.resolve(R1), reads1, "1:N:0:1");
        writeFastq(dir.resolve(R2), reads2, "2:N:0:1");
        return dir;
    }

    private static void writeFastq(Path file, int reads, String comment) throws IOException {
        // Seeding Random with the path's hash makes rewriting the same file reproduce the same
        // bases.
        Random random = new Random(file.toString().hashCode());
        String bases = "ACGT";
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < reads; i++) {
                // Read i has the same name in R1 and R2; only the comment argument differs between
                // the two files.
                StringBuilder read = new StringBuilder("@LH00101:7:22ABC:1:1101:").append(i).append(' ').append(comment).append('\n');
                // Each read is four lines: name, 100 random bases, '+', and 100 'F' quality
                // characters.
                for (int j = 0; j < 100; j++) read.append(bases.charAt(random.nextInt(4)));
                read.append("\n+\n").append("F".repeat(100)).append('\n');
                out.write(read.toString().getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    static String legacyJson(String runRef, String sampleRef, Path data) {
        // Version 1 of the legacy format: one paired analysis for sample S1 whose files entry
        // pairs the absolute R1 and R2 paths.
        return "{\"v\":1,\"user_ref\":\"" + runRef + "\",\"sequencer\":\"NOVASEQ6000\",\"pairend\":true,\"analyses\":[{"
                + "\"user_ref\":\"" + sampleRef + "\",\"kit\":\"TWIST_EXOME_2\",\"mid\":\"S1\",\"pairend\":true,"
                + "\"analysis_type\":\"WES\",\"experiment_type\":\"DNA\",\"files\":[{\"r1\":\"" + data.resolve(R1)
                + "\",\"r2\":\"" + data.resolve(R2) + "\"}]}]}";
    }

    /** ADE protocol version 1 for the client's pipeline 11. */
    private static String adeJson(String runRef, String sampleRef, Path data) {
        // Gives no kit, analysis type or experiment type; the analysis names sgaPipelineId 11
        // instead, and the files are listed R1 first, then R2.
        return "{\"protocolName\":\"ade\",\"protocolVersion\":\"1\",\"request\":{\"definition\":{\"userRef\":\"" + runRef
                + "\",\"sequencerId\":3,\"isPairedEnd\":true},\"topology\":[],\"analyses\":[{\"definition\":{\"userRef\":\""
                + sampleRef + "\",\"sampleId\":\"S1\",\"sgaPipelineId\":11},\"files\":[{\"definition\":{\"name\":\""
                + data.resolve(R1) + "\"}},{\"definition\":{\"name\":\"" + data.resolve(R2) + "\"}}]}]}}";
    }
}
