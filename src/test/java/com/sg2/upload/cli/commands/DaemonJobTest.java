/*
 * Runs the program's daemon and tests commands against the fixture, with one user signed in once
 * for the whole class. The daemon tests create a run with CoreRunJobTest's helpers, feed upload
 * commands built by command as JSON lines on standard input, then split standard output into topic
 * messages and compare the topic order and the fixture's records. closedPort supplies a port
 * nothing listens on, used to make one command's upload URL unreachable or to point every service
 * in a config at nothing.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.standin.Records;
import com.sg2.upload.cli.ProgramRun;
import com.sg2.upload.cli.StandInFixture;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daemon (upload commands read as JSON lines on standard input) and the services check
 * (tests), run as users do against the stand-in, with a signed-in core user.
 */
class DaemonJobTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    static StandInFixture fixture;
    /**
     * Shared signed-in program; every test runs in the same home, so runs created by one test stay
     * stored for the others.
     */
    static ProgramRun program;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        program = SignInJobTest.signedIn(fixture);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void daemonUploadsTheCommandedRunThenReportsAnUnreachableUploadApi() throws Exception {
        Path data = CoreRunJobTest.fastqPair(800, 800);
        Path json = Files.writeString(data.resolve("run.json"), CoreRunJobTest.legacyJson("RUN-D", "PD", data));
        long barId = CoreRunJobTest.createdId(program.run("new", "-j", json.toString()));
        String token = token();
        String url = fixture.standIn.url();

        // Two commands for the same run: the first goes to the fixture's Upload API, the second to
        // a closed port.
        ProgramRun.Result daemon = program.runWithInput(List.of(
                command(barId, token, url + "/api/upload"),
                command(barId, token, "http://localhost:" + closedPort() + "/api/upload")), "daemon");

        assertEquals(0, daemon.exitCode, daemon.toString());
        List<JsonNode> messages = messages(daemon.out);
        List<String> topics = new ArrayList<>();
        messages.forEach(m -> topics.add(m.path("topic").asText()));
        // The connection message is looked up and removed so that the remaining topics can be
        // compared in order; its payload holds the per-service reports.
        int connection = topics.indexOf("connection");
        assertTrue(connection >= 0, daemon.toString());
        JsonNode reports = messages.get(connection).path("payload");
        topics.remove(connection);
        // First command: the start, one progress per file, the end; second: the connection report alone.
        assertEquals(List.of("info", "info", "info", "success"), topics, daemon.toString());
        assertTrue(daemon.out.contains("{\"topic\":\"success\",\"payload\":{\"progress\":1.0,"), daemon.toString());

        Records rec = fixture.standIn.state().records;
        Records.Bar bar = rec.bars.get(barId);
        for (Records.Fic fic : rec.ficsOfBar(bar)) {
            // Each blob must decrypt with its fic's key to exactly the local file's bytes.
            assertArrayEquals(Files.readAllBytes(Path.of(fic.fileName)), Records.decrypt(fic.encKey, rec.ficBlob(fic).content), fic.fileName);
        }
        assertEquals(2, rec.ficsOfBar(bar).size());
        // Every file complete; the daemon triggers no workflow.
        assertEquals(904000, rec.barStatus(bar));

        assertEquals("NOT_OK", reports.path("uploadApiReport").path("reachable").asText(), daemon.toString());
        assertEquals("OK", reports.path("barApiReport").path("reachable").asText(), daemon.toString());
        assertEquals("UNKNOWN", reports.path("azureReport").path("reachable").asText(), daemon.toString());
    }

    @Test
    void daemonChecksPairsFirstWhenAskedAndReportsATruncatedOneAsAFailure() throws Exception {
        // R2 has one read fewer than R1, 799 against 800.
        Path data = CoreRunJobTest.fastqPair(800, 799);
        Path json = Files.writeString(data.resolve("run.json"), CoreRunJobTest.legacyJson("RUN-T", "PT", data));
        long barId = CoreRunJobTest.createdId(program.run("new", "-j", json.toString()));
        // Adds dataCorrectnessCheckEnabled by inserting it right after the command's opening
        // brace, leaving the rest of the command unchanged.
        String checked = command(barId, token(), fixture.standIn.url() + "/api/upload").replaceFirst("\\{", "{\"dataCorrectnessCheckEnabled\":true,");

        ProgramRun.Result daemon = program.runWithInput(List.of(checked), "daemon");

        List<String> topics = new ArrayList<>();
        messages(daemon.out).forEach(m -> topics.add(m.path("topic").asText()));
        // Only a start message and a failure; there are no progress messages and no success.
        assertEquals(List.of("info", "failure"), topics, daemon.toString());
        assertTrue(daemon.out.contains("Truncated FASTQ data detected"), daemon.toString());
        assertEquals(104000, fixture.standIn.state().records.barStatus(fixture.standIn.state().records.bars.get(barId)), "nothing is sent");
    }

    @Test
    void testsReportsEachServiceUpOnBothPathsAndExits1WhenOneIsDown() throws Exception {
        ProgramRun.Result core = program.run("tests");
        assertEquals(0, core.exitCode, core.toString());
        for (String service : List.of("Upload API", "BAR API", "SGP", "IAM")) {
            assertTrue(core.out.contains(service + ": up"), core.toString());
        }
        assertTrue(core.out.contains("Core services are up"), core.toString());

        ProgramRun.Result platform = program.run("tests", "-fp");
        assertEquals(0, platform.exitCode, platform.toString());
        for (String service : List.of("IAM", "SGP", "Genomic", "File Service")) {
            assertTrue(platform.out.contains(service + ": up"), platform.toString());
        }
        assertTrue(platform.out.contains("Platform services are up"), platform.toString());

        Path down = Files.createTempFile("standin-down", ".yml");
        // Swaps every occurrence of the fixture's port in the config for a closed one, so each
        // configured service points at nothing; reusing program.home keeps the session.
        Files.writeString(down, Files.readString(fixture.config).replace(":" + fixture.standIn.port(), ":" + closedPort()));
        ProgramRun.Result failed = new ProgramRun(program.home, down).run("tests");
        assertEquals(1, failed.exitCode, failed.toString());
        assertTrue(failed.out.contains("Upload API: down"), failed.toString());
        assertTrue(failed.out.contains("Core services are not all up"), failed.toString());
    }

    /** The signed-in user's DDM token for client 501. */
    private static String token() {
        long user = fixture.standIn.state().seededUser().id;
        // Picks the token whose data belongs to the seeded user and client 501; orElseThrow fails
        // the test when there is none.
        return fixture.standIn.state().ddmTokens.entrySet().stream()
                .filter(t -> t.getValue().userId == user && t.getValue().clientId == 501)
                .findFirst().orElseThrow().getKey();
    }

    private static String command(long barId, String token, String uploadApiUrl) {
        return "{\"barId\":" + barId + ",\"clientId\":501,\"authenticationInformation\":{\"userToken\":\"" + token
                + "\",\"macAddress\":\"02:00:00:00:00:01\",\"barApiUrl\":\"" + fixture.standIn.url() + "/api/bar\","
                + "\"uploadApiUrl\":\"" + uploadApiUrl + "\"}}";
    }

    /** The daemon's JSON messages on standard output, in order. */
    private static List<JsonNode> messages(String out) throws Exception {
        List<JsonNode> messages = new ArrayList<>();
        // Splits on any line break and parses only lines starting with {"topic", so any other
        // output is ignored.
        for (String line : out.split("\\R")) {
            if (line.startsWith("{\"topic\"")) messages.add(JSON.readTree(line));
        }
        return messages;
    }

    /** A local port nothing listens on. */
    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes when the method returns,
        // leaving nothing listening on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
