/*
 * Runs the whole program through ProgramRun, as a user would, against the StandIn served by
 * StandInFixture, then checks what the state's records hold. The fixture, state and signed-in
 * program are shared by every test in the class, so runs and records pile up: checks look runs up
 * by id or name, and counts are compared before and after. Tests that flip a toggle, a client flag
 * or an account's roles restore them in finally. Helpers build FASTQ folders, read the run id from
 * the output, find the sample sheet's data marker and answer prompts in order.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.standin.Records;
import com.sg2.standin.State;
import com.sg2.upload.cli.ProgramRun;
import com.sg2.upload.cli.StandInFixture;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creating and uploading runs on the platform path (with -fp or the UPLV2 toggle), as users do it,
 * against the stand-in: pipeline, adegen, new (folder, ADE JSON, sample sheet, -c) and upload.
 */
class PlatformRunJobTest {
    /**
     * The seeded client whose toggles, pipelines and runs these tests read and change.
     */
    private static final long CLIENT = 501;
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Shared by all tests: started once in start(), closed once in stop().
     */
    static StandInFixture fixture;
    static State state;
    static ProgramRun program;

    /**
     * A fresh folder per test, so file names such as "reads" can repeat across tests.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        state = fixture.standIn.state();
        // Signs in once; every later program.run reuses that program's home folder and session.
        program = SignInJobTest.signedIn(fixture);
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    void pipelineListsTheClientsActivePipelines() throws Exception {
        // -fp forces the platform path; the output has text before the JSON, so parsing starts at
        // the first '['.
        ProgramRun.Result json = program.run("pipeline", "-l", "-fp");
        assertEquals(0, json.exitCode, json.toString());
        JsonNode list = JSON.readTree(json.out.substring(json.out.indexOf('[')));
        List<Long> ids = new ArrayList<>();
        list.forEach(p -> ids.add(p.path("id").asLong()));
        // The client's pipelines in listing order; 13 is not among them.
        assertEquals(List.of(11L, 12L, 14L, 15L), ids, json.toString());
        assertEquals("WES Germline", list.get(0).path("dgName").asText());

        // With UPLV2 on, the platform path is taken without -fp, and -f prints one "Id: n, Active:
        // ..." line per pipeline; the toggle is reset in finally.
        state.setToggle(CLIENT, "UPLV2", true);
        try {
            ProgramRun.Result flat = program.run("pipeline", "-l", "-f");
            assertEquals(0, flat.exitCode, flat.toString());
            assertTrue(flat.out.contains("Id: 11, Active: true") && flat.out.contains("Id: 12, Active: true"), flat.toString());
            assertFalse(flat.out.contains("Id: 13"), flat.toString());
        } finally {
            state.setToggle(CLIENT, "UPLV2", false);
        }
    }

    @Test
    void adegenWritesTheAdeJsonThenNewCreatesAndUploadsIt() throws Exception {
        // Three samples; P02-T and P02-N are the tumor and normal libraries of P02.
        Path folder = fastqFolder(tmp.resolve("reads"), "P01_S1", "P02-T_S2", "P02-N_S3");
        Path out = tmp.resolve("run.json");

        // -o writes the ADE JSON to a file instead of the console.
        ProgramRun.Result gen = program.run("adegen", "-f", folder.toString(), "-p", "11", "-fp", "-o", out.toString());
        assertEquals(0, gen.exitCode, gen.toString());
        assertTrue(gen.out.contains("Created JSON file: " + out), gen.toString());
        // Maps each analysis's userRef to the set of its file names, which must be absolute paths
        // of the R1 and R2 files.
        JsonNode request = JSON.readTree(out.toFile()).path("request");
        Map<String, Set<String>> filesByRef = new HashMap<>();
        for (JsonNode a : request.path("analyses")) {
            assertEquals(11, a.path("definition").path("sgaPipelineId").asLong());
            Set<String> names = new HashSet<>();
            a.path("files").forEach(f -> names.add(f.path("definition").path("name").asText()));
            filesByRef.put(a.path("definition").path("userRef").asText(), names);
        }
        assertEquals(Map.of(
                "P01", Set.of(abs(folder, "P01_S1_L001_R1_001.fastq.gz"), abs(folder, "P01_S1_L001_R2_001.fastq.gz")),
                "P02-T", Set.of(abs(folder, "P02-T_S2_L001_R1_001.fastq.gz"), abs(folder, "P02-T_S2_L001_R2_001.fastq.gz")),
                "P02-N", Set.of(abs(folder, "P02-N_S3_L001_R1_001.fastq.gz"), abs(folder, "P02-N_S3_L001_R2_001.fastq.gz"))),
                filesByRef);

        // --upload creates the run and uploads its files in one command.
        ProgramRun.Result created = program.run("new", "-j", out.toString(), "-fp", "--upload");
        assertEquals(0, created.exitCode, created.toString());
        long runId = runId(created);
        assertEquals(Set.of("P01", "P02-T", "P02-N"), sampleRefs(runId));
        assertUploaded(runId);
        assertTrue(created.out.contains("Upload ended"), created.toString());
        // The run file kept for a later upload is deleted once the upload is done.
        assertFalse(Files.exists(runFile(runId)), "the stored run is removed after its upload");
    }

    @Test
    void adegenPromptsForThePipelineAndReadsBamFolders() throws Exception {
        // The files hold short text; these checks depend only on their names.
        Path folder = Files.createDirectories(tmp.resolve("bams"));
        for (String name : List.of("IonXpress_001_rawlib.bam", "IonXpress_003-T_rawlib.bam", "IonXpress_003-N_rawlib.bam")) {
            Files.writeString(folder.resolve(name), "BAM " + name);
        }
        state.setToggle(CLIENT, "UPLV2", true);
        ProgramRun.Result gen;
        try {
            // Without -p the command lists pipelines and waits for an ID; the answer 12 is typed
            // once the prompt appears. UPLV2 replaces -fp.
            gen = program.run(answerOnce("Enter pipeline ID:", "12"), "adegen", "-f", folder.toString());
        } finally {
            state.setToggle(CLIENT, "UPLV2", false);
        }
        assertEquals(0, gen.exitCode, gen.toString());
        assertTrue(gen.out.contains("11: WES Germline") && gen.out.contains("12: RNA-Seq Expression"), gen.toString());
        assertFalse(gen.out.contains("13: "), gen.toString());

        // Without -o the JSON goes to the console, so it is parsed from the first '{'.
        JsonNode request = JSON.readTree(gen.out.substring(gen.out.indexOf('{'))).path("request");
        Map<String, String> roleByRef = new HashMap<>();
        for (JsonNode a : request.path("analyses")) {
            JsonNode def = a.path("definition");
            assertEquals(12, def.path("sgaPipelineId").asLong());
            assertEquals(1, a.path("files").size());
            roleByRef.put(def.path("userRef").asText(), def.path("libraryType").asText());
        }
        // The -T and -N suffixes give tumor and normal libraries and a tumorNormal topology; a
        // name without suffix is dna.
        assertEquals(Map.of("IonXpress_001", "dna", "IonXpress_003-T", "tumor", "IonXpress_003-N", "normal"), roleByRef);
        assertEquals("tumorNormal", request.path("topology").get(0).path("definition").path("type").asText());
    }

    @Test
    void newUploadsABamFolderAndAVcfFileOnTheirOwnSequencersPipelines() throws Exception {
        Path bams = Files.createDirectories(tmp.resolve("ion"));
        for (String name : List.of("IonXpress_001_P61_rawlib.bam", "IonXpress_002_P62_rawlib.bam")) {
            Files.writeString(bams.resolve(name), "BAM " + name);
        }
        Path vcf = Files.writeString(tmp.resolve("calls.vcf"), "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tP63\n1\t100\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\n");
        // One file an analysis passes only for the Ion (pipeline 14) and VCF (pipeline 15) sequencers.
        for (String[] input : List.of(new String[] {bams.toString(), "14", "2"}, new String[] {vcf.toString(), "15", "1"})) {
            ProgramRun.Result r = program.run("new", "-fp", "-f", input[0], "-p", input[1], "--upload");
            assertEquals(0, r.exitCode, r.toString());
            long runId = runId(r);
            assertEquals(Integer.parseInt(input[2]), state.records.samplesOfRun(runId).size(), r.toString());
            // Each sample has exactly one file, the case that passes only on pipelines 14 and 15.
            state.records.samplesOfRun(runId).forEach(s -> assertEquals(1, s.fileIds.size(), s.userRef));
            analysesOf(runId).forEach(a -> assertEquals(Long.parseLong(input[1]), a.pipId));
            assertUploaded(runId);
        }
        // The same BAM folder on pipeline 11 is refused: there a sample needs at least two files.
        ProgramRun.Result refused = program.run("new", "-fp", "-f", bams.toString(), "-p", "11");
        assertEquals(1, refused.exitCode, refused.toString());
        assertTrue(all(refused).contains("At least 2 files are required"), "not on a NovaSeq pipeline: " + refused);
    }

    @Test
    void newUploadsAnEmptyFile() throws Exception {
        Path bams = Files.createDirectories(tmp.resolve("ion"));
        // A zero-byte file must still be uploaded and marked complete with its MD5.
        Files.writeString(bams.resolve("IonXpress_001_P65_rawlib.bam"), "");
        ProgramRun.Result r = program.run("new", "-fp", "-f", bams.toString(), "-p", "14", "--upload");
        assertEquals(0, r.exitCode, r.toString());
        assertUploaded(runId(r));
    }

    @Test
    void adegenNeedsPlatformServices() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "P01_S1");
        // Neither -fp nor UPLV2: adegen exits with 2 and says it needs Platform Services.
        ProgramRun.Result r = program.run("adegen", "-f", folder.toString(), "-p", "11");
        assertEquals(2, r.exitCode, r.toString());
        assertTrue(all(r).contains("This command is available only when Platform Services are activated"), r.toString());
    }

    @Test
    void newFromAFolderCreatesTheRunThenUploadResumesAndSendsTheBytes() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "P21_S1", "P22-T_S2", "P22-N_S3");
        // -r sets the run's userRef; without --upload the output names the upload command to run
        // next.
        ProgramRun.Result created = program.run("new", "-f", folder.toString(), "-p", "11", "-fp", "-r", "FolderRun");
        assertEquals(0, created.exitCode, created.toString());
        long runId = runId(created);
        assertTrue(created.out.contains("upload -i " + runId), created.toString());

        Records.NgsRun run = state.records.runs.get(runId);
        assertEquals("FolderRun", run.userRef);
        assertEquals(CLIENT, run.clientId);
        Map<String, Records.Sample> samples = state.records.samplesOfRun(runId).stream()
                .collect(Collectors.toMap(s -> s.userRef, s -> s));
        assertEquals(Set.of("P21", "P22-T", "P22-N"), samples.keySet());
        // Each sample has its R1 and R2 files and a patient.
        samples.values().forEach(s -> {
            assertEquals(2, s.fileIds.size(), s.userRef);
            assertNotNull(s.sgaPmiId, "a patient for " + s.userRef);
        });
        assertEquals(samples.get("P22-T").sgaPmiId, samples.get("P22-N").sgaPmiId, "P22-T and P22-N share patient P22");
        List<Records.Analysis> analyses = analysesOf(runId);
        assertEquals(3, analyses.size());
        analyses.forEach(a -> assertEquals(11, a.pipId));
        Set<Long> analysisIds = analyses.stream().map(a -> a.id).collect(Collectors.toSet());
        // The group is found through a relation to one of this run's analyses, since groups from
        // earlier tests are also in the records.
        Records.Group group = state.records.groups.values().stream()
                .filter(g -> g.relations.stream().anyMatch(x -> analysisIds.contains(x.analysisId))).findFirst().orElseThrow();
        assertEquals("P22", group.userRef);
        assertEquals("TUMOR_NORMAL", group.type);
        assertEquals(Set.of("TUMOR", "NORMAL"), group.relations.stream().map(x -> x.role).collect(Collectors.toSet()));
        // The batch is looked up by the run id, which is also the analyses' batchAnalysisId.
        assertNotNull(state.records.batches.get(runId).startedAt, "the batch analysis is started");
        assertTrue(Files.exists(runFile(runId)), "the run is stored for the upload");

        // An upload that stopped half-way through one file: the program must go on from there.
        Records.FileRec partial = state.records.inputFiles(runId).get(0);
        byte[] bytes = Files.readAllBytes(Path.of(partial.userLocalPath));
        partial.expectedMd5 = Records.md5Hex(bytes);
        partial.append(Arrays.copyOf(bytes, bytes.length / 2));

        ProgramRun.Result upload = program.run("upload", "-i", String.valueOf(runId));
        assertEquals(0, upload.exitCode, upload.toString());
        assertUploaded(runId);
        // Three samples of two files each give six "Uploaded file: " lines, the half-sent file
        // included; split with -1 keeps a trailing empty piece, so pieces minus one counts the
        // matches.
        assertEquals(6, upload.out.split("Uploaded file: ", -1).length - 1, upload.toString());
        assertFalse(Files.exists(runFile(runId)), "the stored run is removed after its upload");
    }

    @Test
    void newWithoutAPipelineListsTheClientsPipelinesAndTakesANumberOnly() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "P31_S1");
        ProgramRun.Result r = program.run(answerOnce("Enter pipeline ID:", "11"), "new", "-fp", "-f", folder.toString(), "-r", "PromptRun");
        assertEquals(0, r.exitCode, r.toString());
        // The whole pipeline listing is matched, in order, up to the prompt.
        assertTrue(r.out.contains("11: WES Germline (3)\n12: RNA-Seq Expression (3)\n14: Ion Hotspot Panel (ION)\n15: VCF Interpretation (VCF)\n"), r.toString());
        analysesOf(runId(r)).forEach(a -> assertEquals(11, a.pipId));

        // An answer that is not a number ends the command with exit 1.
        ProgramRun.Result refused = program.run(answerOnce("Enter pipeline ID:", "eleven"), "new", "-fp", "-f", folder.toString());
        assertEquals(1, refused.exitCode, refused.toString());
        assertTrue(all(refused).contains("Pipeline ID must be a valid number"), refused.toString());
    }

    @Test
    void newFromALegacyJsonKeepsItsDiseasesAndDatesAndReadsAFolderWithAQuoteInItsName() throws Exception {
        // The folder name holds double quotes, which must survive into file paths and the run
        // name.
        Path folder = fastqFolder(tmp.resolve("Lab \"B\""), "P25_S1");
        // A v1 JSON with snake_case fields, a disease ID, test and collection dates and one r1/r2
        // pair per analysis.
        ObjectNode analysis = JSON.createObjectNode().put("user_ref", "P25").put("kit", "TWIST_EXOME_2").put("mid", "S1")
                .put("pairend", true).put("analysis_type", "WES").put("experiment_type", "DNA")
                .put("testDate", "2024-02-10").put("dateCollected", "2024-02-05");
        analysis.putArray("diseaseIds").add("1010");
        analysis.putArray("files").addObject()
                .put("r1", abs(folder, "P25_S1_L001_R1_001.fastq.gz")).put("r2", abs(folder, "P25_S1_L001_R2_001.fastq.gz"));
        ObjectNode legacy = JSON.createObjectNode().put("v", 1).put("user_ref", "RUN-L25").put("sequencer", "NOVASEQ6000").put("pairend", true);
        legacy.putArray("analyses").add(analysis);
        Path json = Files.writeString(tmp.resolve("legacy.json"), legacy.toString());

        ProgramRun.Result r = program.run("new", "-fp", "-j", json.toString());
        assertEquals(0, r.exitCode, r.toString());
        Records.Sample s = state.records.samplesOfRun(runId(r)).get(0);
        // The sample's files are matched by their local paths, quotes included.
        assertEquals(Set.of(abs(folder, "P25_S1_L001_R1_001.fastq.gz"), abs(folder, "P25_S1_L001_R2_001.fastq.gz")),
                s.fileIds.stream().map(id -> state.records.files.get(id).userLocalPath).collect(Collectors.toSet()));
        assertEquals("2024-02-05", s.specimen.dateCollected, r.toString());
        assertEquals("2024-02-10", s.specimen.testDate);
        // The disease ID from the JSON lands on the PMI patient as a number.
        assertEquals(List.of(1010L), state.records.pmiPatients.get(s.sgaPmiId).diseases.stream().map(d -> d.diseaseId).collect(Collectors.toList()));

        // From a folder, the run name starts with the folder's name, quotes kept.
        ProgramRun.Result fromFolder = program.run("new", "-fp", "-f", folder.toString(), "-p", "11");
        assertEquals(0, fromFolder.exitCode, fromFolder.toString());
        assertTrue(state.records.runs.get(runId(fromFolder)).userRef.startsWith("Lab \"B\""), fromFolder.toString());
    }

    @Test
    void newWithAnotherClientIdSignsInAgainForThatClient() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "P31_S1");
        State.User user = state.seededUser();
        // Counts DDM sessions before, so the extra sign-in can be seen.
        int sessions = state.ddmSessions.size();
        // -c makes the program sign in again: it asks for username, password and a grid-card
        // token, which answers() fills from the seeded user.
        ProgramRun.Result r = program.run(answers(
                "Please enter your username: ", user.loginUsername,
                "Please enter your password: ", user.password,
                "Please enter token for coordinates ", null),
                "new", "-c", "5001", "-f", folder.toString(), "-p", "11", "-fp");
        assertEquals(0, r.exitCode, r.toString());
        assertEquals(sessions + 1, state.ddmSessions.size(), "a new DDM sign-in");
        // One new DDM session; the run is still recorded under client 501.
        assertEquals(CLIENT, state.records.runs.get(runId(r)).clientId);
    }

    @Test
    void sampleSheetMakesOneRunPerCaptureWithOrdersAndResumesAfterAFailure() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "P41_S1", "P42_S2");
        Path sheet = tmp.resolve("sheet.csv");
        // Two samples with capture IDs 1 and 2 give batches 1 and 2; #Batch_N# in the run name
        // becomes Sheet_1 and Sheet_2. P41 carries hyphen-joined HPO and disease IDs and its
        // dates.
        Files.writeString(sheet, "[Header]\nInvestigator,lab\n" + dataMarker() + "\n"
                + "Sample_ID,Order_ID,HPO_ID,Disease_ID,Test_Date,Date_Collected,Pipeline_ID,Capture_ID\n"
                + "P41,ORD-41,12-345,1010-2020,2024-01-10,2024-01-05,11,1\n"
                + "P42,ORD-42,,,,,11,2\n");
        // Patient P42 already has an order ORD-42: batch 2 fails after batch 1 was created.
        Records.PmiPatient p42 = seedPatient("P42");
        // An order ORD-42 already on P42 makes batch 2 fail while batch 1 is created.
        Records.Order clash = new Records.Order();
        clash.id = state.records.nextId();
        clash.patientId = p42.id;
        clash.orderId = "ORD-42";
        clash.orderType = "GEN1";
        p42.orders.add(clash);

        // Exit 1: batch 1 exists, batch 2 does not.
        ProgramRun.Result first = program.run("new", "--sampleSheet", sheet.toString(), "-f", folder.toString(), "-r", "Sheet_#Batch_N#");
        assertEquals(1, first.exitCode, first.toString());
        assertTrue(first.out.contains("Sample sheet found with the batches : [1, 2]"), first.toString());
        assertEquals(1, runsNamed("Sheet_1").size(), first.toString());
        assertEquals(0, runsNamed("Sheet_2").size(), first.toString());

        // With the clashing order gone, the same command takes only batch 2 and does not create
        // batch 1 again.
        p42.orders.clear();
        ProgramRun.Result again = program.run("new", "--sampleSheet", sheet.toString(), "-f", folder.toString(), "-r", "Sheet_#Batch_N#");
        assertEquals(0, again.exitCode, again.toString());
        assertTrue(again.out.contains("Sample sheet taken with the batches : [2]"), again.toString());
        assertEquals(1, runsNamed("Sheet_1").size(), "batch 1 is not created again");
        List<Records.NgsRun> batch2 = runsNamed("Sheet_2");
        assertEquals(1, batch2.size(), again.toString());
        assertEquals(Set.of("P42"), sampleRefs(batch2.get(0).id));
        assertUploaded(batch2.get(0).id);

        Records.NgsRun batch1 = runsNamed("Sheet_1").get(0);
        assertEquals(Set.of("P41"), sampleRefs(batch1.id));
        Records.Sample s41 = state.records.samplesOfRun(batch1.id).get(0);
        Records.PmiPatient p41 = state.records.pmiPatients.get(s41.sgaPmiId);
        Records.Order order41 = p41.orders.stream().filter(o -> o.orderId.equals("ORD-41")).findFirst().orElseThrow();
        assertEquals(List.of("12", "345"), order41.hpoPhenotypeIds, "hyphen-joined HPO ids are separate ids");
        assertEquals(Set.of(1010L, 2020L), p41.diseases.stream().map(d -> d.diseaseId).collect(Collectors.toSet()));
        // Because the clash was cleared, the only ORD-42 left is the one created by the retry.
        assertEquals(List.of("ORD-42"), p42.orders.stream().map(o -> o.orderId).collect(Collectors.toList()));
        assertEquals("2024-01-05", s41.specimen.dateCollected);
        assertEquals("2024-01-10", s41.specimen.testDate);
    }

    @Test
    void sampleSheetRefusesAnUnknownSisNumberOfASequencingPartner() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "P51_S1", "P52_S2");
        Path sheet = tmp.resolve("sheet.csv");
        // One known and one unknown SIS number; the sheet has no header section.
        Files.writeString(sheet, dataMarker() + "\n"
                + "Sample_ID,SIS_No,Pipeline_ID,Capture_ID\n"
                + "P51,SIS-000101,11,1\n"
                + "P52,SIS-999999,11,1\n");
        int runs = state.records.runs.size();
        State.Account account = state.seededUser().account(CLIENT);
        List<String> roles = account.roles;
        // The account's roles as DDM gives them, then none at all (null).
        for (List<String> given : Arrays.asList(roles, null)) {
            state.client(CLIENT).sequencingPartner = true;
            account.roles = given;
            ProgramRun.Result r;
            try {
                // -vv turns on the debug log, which must not show any token the state handed out.
                r = program.run("new", "--sampleSheet", sheet.toString(), "-f", folder.toString(), "-vv");
            } finally {
                state.client(CLIENT).sequencingPartner = false;
                account.roles = roles;
            }
            assertEquals(1, r.exitCode, r.toString());
            assertTrue(all(r).contains("Invalid Sis No: SIS-999999"), r.toString());
            assertTrue(state.ddmTokens.keySet().stream().noneMatch(all(r)::contains), "the debug log shows no token: " + r);
            // No run is created by either attempt.
            assertEquals(runs, state.records.runs.size());
        }
    }

    @Test
    void sampleSheetChecksTheSequencersOfMergedSplitLibraries() throws Exception {
        // Without Upload_Batch the two libraries of P71 go to one batch: their pipelines run on other sequencers.
        Path folder = fastqFolder(tmp.resolve("reads"), "P71-T_S1", "P71-N_S2");
        // The same P71 sample has a tumor library on pipeline 11 and a normal one on pipeline 14,
        // in captures 1 and 2.
        Path sheet = Files.writeString(tmp.resolve("sheet.csv"), dataMarker() + "\n"
                + "Sample_ID,Library_Type,Pipeline_ID,Capture_ID\n"
                + "P71,TUMOR,11,1\n"
                + "P71,NORMAL,14,2\n");
        int runs = state.records.runs.size();
        ProgramRun.Result r = program.run("new", "--sampleSheet", sheet.toString(), "-f", folder.toString());
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(all(r).contains("they are from different sequencers for the Batch with ID : 1"), r.toString());
        // The refusal comes before any run is made.
        assertEquals(runs, state.records.runs.size());
    }

    @Test
    void sampleSheetTakesTheSerialNumbersOfItsPatientsFromTheMappingFile() throws Exception {
        Path folder = fastqFolder(tmp.resolve("reads"), "S81_S1", "S82_S2");
        Path sheet = Files.writeString(tmp.resolve("sheet.csv"), dataMarker() + "\n"
                + "Sample_ID,Patient_Ref,Pipeline_ID,Capture_ID\n"
                + "S81,PAT-81,11,1\n"
                + "S82,PAT-82,11,1\n");
        // Maps each Patient_Ref to a serial number.
        Path mapping = Files.writeString(tmp.resolve("bds.csv"), "PAT-81,BDS-81\nPAT-82,BDS-82\n");
        // Pipeline 11 as a bundle solution (its kit and link), whose analyses need a serial number.
        State.CatalogPipeline catalog = state.products.pipelines.stream().filter(p -> p.id == 11).findFirst().orElseThrow();
        State.Pipeline link = state.client(CLIENT).pipelines.stream().filter(p -> p.id == 11).findFirst().orElseThrow();
        State.Product bundle = new State.Product();
        bundle.id = 909000;
        bundle.code = "BUNDLE_KIT";
        long kit = catalog.kitId;
        state.products.kits.add(bundle);
        state.setToggle(CLIENT, "SERIAL_NO", true);
        catalog.kitId = bundle.id;
        link.solutionType = "BUNDLE_SOLUTION";
        ProgramRun.Result r;
        try {
            r = program.run("new", "--sampleSheet", sheet.toString(), "-f", folder.toString(), "--bdsMappingFile", mapping.toString(), "-r", "BDS-RUN");
        } finally {
            state.setToggle(CLIENT, "SERIAL_NO", false);
            catalog.kitId = kit;
            link.solutionType = null;
            state.products.kits.remove(bundle);
        }
        assertEquals(0, r.exitCode, r.toString());
        long runId = runsNamed("BDS-RUN").get(0).id;
        Map<String, String> serials = new HashMap<>();
        // Each analysis's box lot number, keyed by its sample's userRef, must be the serial mapped
        // from that sample's patient.
        analysesOf(runId).forEach(a -> serials.put(state.records.samples.get(a.sampleId).userRef, a.boxLotNumber));
        assertEquals(Map.of("S81", "BDS-81", "S82", "BDS-82"), serials, r.toString());
    }

    // ---- helpers

    /** The sample sheet's data-section marker, as the program names it when it is missing. */
    static String dataMarker() throws IOException {
        // A sheet without the marker makes readAndMapSampleSheet throw; the marker is read from
        // the error message, so tests use the program's own text.
        Path sheet = Files.createTempFile("no-marker", ".csv");
        Files.writeString(sheet, "Sample_ID,Capture_ID\nP01,1\n");
        SGEx_BadRequest e = assertThrows(SGEx_BadRequest.class, () -> SubCommand_New.readAndMapSampleSheet(sheet, null, null, 11L));
        Matcher m = Pattern.compile("The required header '([^']+)' was not found").matcher(e.getMessage());
        assertTrue(m.find(), e.getMessage());
        return m.group(1);
    }

    /** A folder of small gzip FASTQ pairs (lane 1, R1 and R2) for each "name_Sn" prefix. */
    static Path fastqFolder(Path folder, String... prefixes) throws IOException {
        Files.createDirectories(folder);
        for (String prefix : prefixes) {
            for (String read : List.of("R1", "R2")) {
                String name = prefix + "_L001_" + read + "_001.fastq.gz";
                try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(folder.resolve(name)))) {
                    out.write(("@" + name + "\nACGTACGTTGCA\n+\nIIIIIIIIIIII\n").getBytes(StandardCharsets.US_ASCII));
                }
            }
        }
        return folder;
    }

    private static String abs(Path folder, String name) {
        return folder.resolve(name).toFile().getAbsolutePath();
    }

    /**
     * Output and error text together, for checks that do not care which stream a message went to.
     */
    private static String all(ProgramRun.Result r) {
        return r.out + r.err;
    }

    static long runId(ProgramRun.Result r) {
        // Takes the first "Run successfully created with id" line; fails with the whole result if
        // there is none.
        Matcher m = Pattern.compile("Run successfully created with id (\\d+)").matcher(r.out);
        assertTrue(m.find(), r.toString());
        return Long.parseLong(m.group(1));
    }

    private static Path runFile(long id) {
        // Where the program keeps a created run until it is uploaded.
        return program.home.resolve(".sg-upload-client").resolve("upload_bar_" + id + ".json");
    }

    private static Set<String> sampleRefs(long runId) {
        return state.records.samplesOfRun(runId).stream().map(s -> s.userRef).collect(Collectors.toSet());
    }

    private static List<Records.Analysis> analysesOf(long runId) {
        // Analyses whose batchAnalysisId equals the run id.
        return state.records.analyses.values().stream().filter(a -> a.batchAnalysisId == runId).collect(Collectors.toList());
    }

    private static List<Records.NgsRun> runsNamed(String userRef) {
        return state.records.runs.values().stream().filter(r -> userRef.equals(r.userRef)).collect(Collectors.toList());
    }

    /** Every input file of the run is complete and holds exactly the local file's bytes, MD5 announced. */
    private static void assertUploaded(long runId) throws IOException {
        // An empty list fails too, so a run with no input files is never taken as uploaded.
        List<Records.FileRec> files = state.records.inputFiles(runId);
        assertFalse(files.isEmpty());
        for (Records.FileRec f : files) {
            byte[] local = Files.readAllBytes(Path.of(f.userLocalPath));
            assertTrue(f.complete, f.filename);
            assertArrayEquals(local, f.content(), f.filename);
            // The announced MD5 is compared case-insensitively with the local file's.
            assertTrue(Records.md5Hex(local).equalsIgnoreCase(f.expectedMd5), "MD5 announced for " + f.filename);
        }
    }

    /** A PMI patient of the client with its SGP patient under that reference. */
    private static Records.PmiPatient seedPatient(String ref) {
        // The PMI patient and its SGP node are linked through personalInformationId; the node
        // carries the reference the order command looks patients up by.
        Records.PmiPatient p = new Records.PmiPatient();
        p.id = state.records.nextId();
        p.personalInformationId = state.records.nextId();
        p.clientId = CLIENT;
        p.birthYear = 1970;
        p.gender = "U";
        state.records.pmiPatients.put(p.id, p);
        ObjectNode sgp = JSON.createObjectNode();
        sgp.put("id", p.personalInformationId);
        sgp.put("userRef", ref);
        sgp.put("sgpcltId", CLIENT);
        sgp.put("version", 0);
        state.records.sgpPatients.put(p.personalInformationId, sgp);
        return p;
    }

    private static Function<String, String> answerOnce(String prompt, String line) {
        return answers(prompt, line);
    }

    /**
     * Answers each prompt once, in order: (prompt, line) pairs; a null line answers a grid-card
     * prompt ("... [B, 3, D, 1]: ") with the seeded user's cells.
     */
    private static Function<String, String> answers(String... promptsAndLines) {
        // A one-element array lets the lambda move its position across calls.
        int[] next = {0};
        return out -> {
            // Once every pair is used, nothing more is answered.
            if (next[0] >= promptsAndLines.length) {
                return null;
            }
            String prompt = promptsAndLines[next[0]];
            // The prompt is searched in the output so far; if it has not appeared, nothing is
            // answered and the same pair is tried on later output.
            int at = out.lastIndexOf(prompt);
            if (at < 0) {
                return null;
            }
            String line = promptsAndLines[next[0] + 1];
            if (line == null) {
                // The cells are read from the first bracketed list after the prompt: "[B, 3, D,
                // 1]" becomes "B3D1", which the seeded user's grid turns into the token.
                Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(out.substring(at));
                if (!m.find()) {
                    return null;
                }
                line = state.seededUser().grid(m.group(1).replace(", ", ""));
            }
            // Moves to the next pair only once this prompt is answered.
            next[0] += 2;
            return line;
        };
    }
}
