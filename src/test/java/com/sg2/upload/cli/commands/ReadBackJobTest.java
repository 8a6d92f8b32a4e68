/*
 * Tests drive the command-line program through ProgramRun and check its answers against the
 * records held by one shared fixture, which is started once before all tests and closed after
 * them. Each test runs commands, then reads the output (stdout JSON, flat text, or files and zips
 * written to disk) and compares it with the records, sometimes changing those records first to set
 * up a case. Patients, runs and files made by one test stay in the shared records for the others.
 * The platform run is built lazily by platformRun() and cached, so both tests that need it share
 * it in any order.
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
import com.sg2.standin.Records;
import com.sg2.standin.State;
import com.sg2.upload.cli.ProgramRun;
import com.sg2.upload.cli.StandInFixture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading data back as users do it, against the stand-in: patients, orders, samples, run status and
 * result files, on the platform path (-fp) and through the core services.
 */
class ReadBackJobTest {
    /**
     * Client whose SGP user name is set before sign-in; also used as the owner of the group and of
     * the run-level output file built directly in the records.
     */
    private static final long CLIENT = 501;
    /**
     * One mapper shared by all tests to parse the JSON printed by the commands.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Names of the FASTQ pair in the core run's data folder; the downloaded bytes are compared
     * with the files of these names in that folder.
     */
    private static final String R1 = "P01_S1_L001_R1_001.fastq.gz";
    private static final String R2 = "P01_S1_L001_R2_001.fastq.gz";

    /**
     * Static and shared: the fixture and the signed-in program live for the whole class, so
     * records built by one test are visible to the next.
     */
    static StandInFixture fixture;
    static State state;
    static Records rec;
    static ProgramRun program;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        state = fixture.standIn.state();
        rec = state.records;
        // A "+" in the SGP user name must reach the core path's SGP sign-in as it is.
        state.client(CLIENT).sgpUsername = "sgp+lab501";
        // Sign-in comes after the user name change, so the changed name is already in place when
        // the program signs in.
        program = SignInJobTest.signedIn(fixture);
    }

    @AfterAll
    static void stop() {
        // Releases the fixture once, after every test has run.
        fixture.close();
    }

    @Test
    void patientsAreCreatedListedAndGetDiseasesOnThePlatformAndInTheCore() throws Exception {
        // -c creates one patient per comma-separated reference; -fp selects the platform path.
        ProgramRun.Result created = program.run("patient", "-c", "--patient-ref", "PA,PB", "-fp");
        assertEquals(0, created.exitCode, created.toString());
        // The record object is kept and read again after the disease command, so that command must
        // update this same object's diseases in place.
        Records.PmiPatient pa = pmiPatient("PA");
        assertNotNull(pmiPatient("PB"), created.toString());

        ProgramRun.Result listed = program.run("patient", "-l", "--patient-ref", "PA,PB,PZ", "-fp");
        assertEquals(0, listed.exitCode, listed.toString());
        // The listing prints text before the JSON array, so parsing starts at the first '['; with
        // no '[' indexOf gives -1 and substring throws.
        JsonNode patients = JSON.readTree(listed.out.substring(listed.out.indexOf('[')));
        // An unknown reference is dropped from the answer rather than failing the command: exit
        // code 0, two entries.
        assertEquals(2, patients.size(), "PZ is not known: " + listed);
        assertEquals("PA", patients.get(0).path("userRef").asText());
        // medicalInformationId is the platform patient record's id, and personalInformationId
        // links it to the SGP patient.
        assertEquals(pa.id, patients.get(0).path("medicalInformationId").asLong());
        assertEquals(pa.personalInformationId, patients.get(0).path("personalInformationId").asLong());

        ProgramRun.Result diseases = program.run("patient", "-d", "--patient-ref", "PA", "--disease-ids", "1010,2020", "-fp");
        assertEquals(0, diseases.exitCode, diseases.toString());
        assertTrue(diseases.out.contains("Diseases added successfully to patient PA"), diseases.toString());
        // Compared as a set, so the order in which the diseases were added does not matter.
        assertEquals(Set.of(1010L, 2020L), pa.diseases.stream().map(d -> d.diseaseId).collect(Collectors.toSet()));

        // Core path: the BAR API's patients, linked to SGP patients made on the way.
        ProgramRun.Result coreCreated = program.run("patient", "-c", "--patient-ref", "CA,CB");
        assertEquals(0, coreCreated.exitCode, coreCreated.toString());
        Records.BarPatient ca = barPatient("CA");
        assertTrue(coreCreated.out.contains("Patient CA has id " + ca.id), coreCreated.toString());
        // The BAR patient's personalInformationId (boxed, hence longValue) must equal the id of
        // the SGP patient with the same userRef.
        assertEquals(ca.personalInformationId.longValue(), rec.sgpPatients.values().stream()
                .filter(p -> "CA".equals(p.path("userRef").asText())).findFirst().orElseThrow().path("id").asLong());
        assertNotNull(barPatient("CB"));
        // CA has no platform patient record to add diseases to: the failure is the command's.
        ProgramRun.Result noPmi = program.run("patient", "-d", "--patient-ref", "CA", "--disease-ids", "1010", "-fp");
        assertEquals(1, noPmi.exitCode, noPmi.toString());
        assertTrue(noPmi.err.contains("Failed to add diseases"), noPmi.toString());
        // SGP's answers keep an apostrophe: when the patient is saved, then when it is found again.
        for (int i = 0; i < 2; i++) {
            ProgramRun.Result quoted = program.run("patient", "-c", "--patient-ref", "O'Neil");
            assertEquals(0, quoted.exitCode, quoted.toString());
            assertTrue(quoted.out.contains("Patient O'Neil has id " + barPatient("O'Neil").id), quoted.toString());
        }

        ProgramRun.Result coreListed = program.run("patient", "-l", "--patient-ref", "CA,CB");
        assertEquals(0, coreListed.exitCode, coreListed.toString());
        // The core listing uses snake_case user_ref, while the platform listing uses userRef.
        JsonNode bar = JSON.readTree(coreListed.out.substring(coreListed.out.indexOf('[')));
        assertEquals(Set.of("CA", "CB"), texts(bar, "user_ref"), coreListed.toString());

        // Without -fp, adding diseases is refused outright with exit code 1.
        ProgramRun.Result refused = program.run("patient", "-d", "--patient-ref", "CA", "--disease-ids", "1010");
        assertEquals(1, refused.exitCode, refused.toString());
        assertTrue(refused.err.contains("Adding diseases is only supported with platform services (Gen2)"), refused.toString());
    }

    @Test
    void aCoreRunIsListedAndDownloadedWithItsStatusAndSamples() throws Exception {
        // CoreRunJobTest helpers build the FASTQ folder and the run description, then read the new
        // BAR id from the output of the "new" command.
        Path data = CoreRunJobTest.fastqPair(800, 800);
        Path runJson = Files.writeString(data.resolve("run.json"), CoreRunJobTest.legacyJson("RUN-READ", "PC", data));
        long barId = CoreRunJobTest.createdId(program.run("new", "-j", runJson.toString()));

        ProgramRun.Result stored = program.run("status", "-l", "5");
        assertEquals(0, stored.exitCode, stored.toString());
        // Before upload, the run shows up in the list as "<id>: Waiting for upload".
        assertTrue(stored.out.contains(barId + ": Waiting for upload"), stored.toString());

        ProgramRun.Result upload = program.run("upload", "-i", String.valueOf(barId), "-p", "0");
        assertEquals(0, upload.exitCode, upload.toString());
        Records.Bar bar = rec.bars.get(barId);
        // The run has one sample (PC), so its analysis is the first and only one.
        Records.BarAnalysis analysis = bar.analyses.get(0);
        byte[] vcf = "##fileformat=VCFv4.2\n#CHROM\tPOS\nchr1\t12345\n".getBytes(StandardCharsets.UTF_8);
        byte[] qc = Records.gzip("reads: 800\n".getBytes(StandardCharsets.UTF_8));
        // Output attached to the analysis, so it belongs to sample PC.
        Records.Fic vcfFic = rec.addBarOutputFile(barId, analysis.id, "PC.vcf", vcf);
        // A null analysis id makes this a run-level file, outside any sample.
        rec.addBarOutputFile(barId, null, "run-qc.txt.gz", qc);

        ProgramRun.Result status = program.run("status", "-i", String.valueOf(barId));
        assertEquals(0, status.exitCode, status.toString());
        // Once uploaded, a single-run status prints only the status text.
        assertEquals("Pipeline running", status.out.trim(), status.toString());

        ProgramRun.Result samples = program.run("sample", "--run-id", String.valueOf(barId));
        assertEquals(0, samples.exitCode, samples.toString());
        // Unlike the patient listing, the sample commands print bare JSON, so the whole output is
        // parsed.
        JsonNode list = JSON.readTree(samples.out);
        assertEquals(1, list.size(), samples.toString());
        assertEquals("PC", list.get(0).path("user_ref").asText());
        ProgramRun.Result sample = program.run("sample", "--sample-id", String.valueOf(analysis.id));
        assertEquals(0, sample.exitCode, sample.toString());
        JsonNode one = JSON.readTree(sample.out);
        assertEquals(analysis.id, one.path("id").asLong());
        assertEquals(barId, one.path("bar_id").asLong());
        // containsAll: the sample lists its input FASTQs and its VCF; the run-level file is not
        // one of the sample's files.
        assertTrue(texts(one.path("files"), "name").containsAll(Set.of(R1, R2, "PC.vcf")), sample.toString());

        ProgramRun.Result byRun = program.run("file", "-l", "--run-id", String.valueOf(barId));
        assertEquals(0, byRun.exitCode, byRun.toString());
        // Listing by run gives every file: two inputs, the VCF and the run-level file.
        assertEquals(Set.of(R1, R2, "PC.vcf", "run-qc.txt.gz"), texts(JSON.readTree(byRun.out), "name"), byRun.toString());
        ProgramRun.Result byAnalysis = program.run("file", "-l", "--analysis-id", String.valueOf(analysis.id), "--flat");
        assertEquals(0, byAnalysis.exitCode, byAnalysis.toString());
        // The --flat row starts with "id;name;userRef".
        assertTrue(byAnalysis.out.contains(vcfFic.id + ";PC.vcf;PC"), byAnalysis.toString());
        assertFalse(byAnalysis.out.contains("run-qc"), byAnalysis.toString());
        // --date takes epoch milliseconds; with the .vcf filter only PC.vcf is left.
        ProgramRun.Result byDate = program.run("file", "-l", "--date", String.valueOf(vcfFic.createdAt.toEpochMilli()), "--extension", ".vcf");
        assertEquals(0, byDate.exitCode, byDate.toString());
        assertEquals(Set.of("PC.vcf"), texts(JSON.readTree(byDate.out), "name"), byDate.toString());

        Path out = Files.createDirectories(tmp.resolve("core"));
        // --with-input-files adds the FASTQs; the download ends as "<id>-out.zip", and the working
        // folder is removed.
        ProgramRun.Result all = program.run("file", "-d", "--run-id", String.valueOf(barId), "--out", out.toString(), "--with-input-files");
        assertEquals(0, all.exitCode, all.toString());
        assertFalse(Files.exists(out.resolve(barId + "-out")), all.toString());
        Map<String, byte[]> zip = unzip(out.resolve(barId + "-out.zip"));
        // Sample files go in a folder named after the sample's reference; the run-level file sits
        // at the zip root.
        assertEquals(Set.of("PC/" + R1, "PC/" + R2, "PC/PC.vcf", "run-qc.txt.gz"), zip.keySet(), all.toString());
        assertArrayEquals(Files.readAllBytes(data.resolve(R1)), zip.get("PC/" + R1));
        assertArrayEquals(Files.readAllBytes(data.resolve(R2)), zip.get("PC/" + R2));
        // As the messages say, content is unpacked unless the name ends in .gz, so the VCF arrives
        // raw and the QC file keeps its gzip bytes.
        assertArrayEquals(vcf, zip.get("PC/PC.vcf"), "gunzipped: the name does not end in .gz");
        assertArrayEquals(qc, zip.get("run-qc.txt.gz"), "kept as stored: the name ends in .gz");

        Path one1 = tmp.resolve("single").resolve(R1);
        // First pair of the analysis, first element: the R1 record.
        Records.Fic r1 = analysis.fastqFiles.get(0)[0];
        // The parent folder "single" does not exist yet, so the command must create it before
        // writing.
        ProgramRun.Result single = program.run("file", "-d", "--file-id", String.valueOf(r1.id), "-o", one1.toString());
        assertEquals(0, single.exitCode, single.toString());
        assertTrue(single.out.contains("Your file has been downloaded"), single.toString());
        assertArrayEquals(Files.readAllBytes(data.resolve(R1)), Files.readAllBytes(one1));
    }

    @Test
    void aPlatformRunIsListedAndDownloadedWithItsStatus() throws Exception {
        // Shared run, built once by platformRun().
        PlatformRun run = platformRun();
        String id = String.valueOf(run.id);

        ProgramRun.Result status = program.run("status", "-i", id, "-fp");
        assertEquals(0, status.exitCode, status.toString());
        assertEquals("Pipeline running", status.out.trim(), status.toString());
        // The status is changed directly in the records to make the program report "Cancelled";
        // finally puts it back to null so later status checks on this shared run still see
        // "Pipeline running".
        rec.runs.get(run.id).status = "CN";
        ProgramRun.Result byRefs;
        try {
            // The run is found by its reference and a sample id instead of its numeric id.
            byRefs = program.run("status", "--run-ref", "READ-P", "--sample-id", "P61", "-fp");
        } finally {
            rec.runs.get(run.id).status = null;
        }
        assertEquals(0, byRefs.exitCode, byRefs.toString());
        assertEquals("Cancelled", byRefs.out.trim(), byRefs.toString());

        ProgramRun.Result byRun = program.run("file", "-l", "--run-id", id, "-fp");
        assertEquals(0, byRun.exitCode, byRun.toString());
        JsonNode listed = JSON.readTree(byRun.out);
        Map<String, JsonNode> byName = new HashMap<>();
        // Keyed by name; two files with one name would keep only the last.
        listed.forEach(f -> byName.put(f.path("name").asText(), f));
        // Seven files: two inputs, four analysis outputs and one run-level summary.
        assertEquals(Set.of(run.r1, run.r2, "P61.vcf", "P61.sv.vcf", run.csvReport.filename, run.orderReport.filename, "run-summary.txt"),
                byName.keySet(), byRun.toString());
        assertEquals(run.analysisId, byName.get("P61.vcf").path("analysisId").asLong());
        assertEquals("P61", byName.get(run.r1).path("userRef").asText());
        // A run-level file has no analysisId field at all (a missing node), not a null.
        assertTrue(byName.get("run-summary.txt").path("analysisId").isMissingNode(), byRun.toString());
        assertEquals(run.vcf.contentMd5, byName.get("P61.vcf").path("contentMd5").asText());

        // Listing by analysis gives the same set minus the run-level summary.
        ProgramRun.Result byAnalysis = program.run("file", "-l", "--analysis-id", String.valueOf(run.analysisId), "-fp");
        assertEquals(0, byAnalysis.exitCode, byAnalysis.toString());
        assertEquals(byName.keySet().stream().filter(n -> !n.equals("run-summary.txt")).collect(Collectors.toSet()),
                texts(JSON.readTree(byAnalysis.out), "name"), byAnalysis.toString());

        // --since-date takes an ISO date, taken here as the VCF's creation day in UTC.
        String day = LocalDate.ofInstant(run.vcf.createdAt, ZoneOffset.UTC).toString();
        ProgramRun.Result byDate = program.run("file", "-l", "--since-date", day, "--extension", ".vcf", "--flat", "-fp");
        assertEquals(0, byDate.exitCode, byDate.toString());
        // Blank lines are dropped: one header line and two VCF rows.
        List<String> lines = byDate.out.lines().filter(l -> !l.isEmpty()).collect(Collectors.toList());
        assertEquals("fileName;id;name;contentLength;contentMd5;hasWrappedEncryption;downloadable;analysisId;userRef;createdAt", lines.get(0));
        assertEquals(3, lines.size(), byDate.toString());
        // The columns follow the header; hasWrappedEncryption is false for the plain VCF, and
        // createdAt is left unchecked by startsWith.
        assertTrue(lines.get(1).startsWith("P61.vcf;" + run.vcf.id + ";P61.vcf;" + run.vcf.contentLength + ";" + run.vcf.contentMd5
                + ";false;true;" + run.analysisId + ";P61;"), byDate.toString());
        assertTrue(lines.get(2).startsWith("P61.sv.vcf;" + run.wrapped.id + ";P61.sv.vcf;"), byDate.toString());
        // The wrapped result is flagged true in the hasWrappedEncryption column.
        assertTrue(lines.get(2).contains(";true;true;" + run.analysisId + ";P61;"), byDate.toString());

        // The whole run with its inputs, in folders named after the samples (the run's own files after the run), zipped.
        Path out = tmp.resolve("zip");
        // --folder-user-ref names folders after sample references; the run's own file goes under
        // the run reference READ-P.
        ProgramRun.Result zipped = program.run("file", "-d", "--run-id", id, "--out", out.toString(), "--with-input-files", "--folder-user-ref", "-fp");
        assertEquals(0, zipped.exitCode, zipped.toString());
        assertTrue(zipped.out.contains("All files downloaded successfully"), zipped.toString());
        assertFalse(Files.exists(out.resolve(id + "-out")), zipped.toString());
        Map<String, byte[]> zip = unzip(out.resolve(id + "-out.zip"));
        assertEquals(Set.of("P61/" + run.r1, "P61/" + run.r2, "P61/P61.vcf", "P61/P61.sv.vcf", "P61/" + run.csvReport.filename,
                "P61/" + run.orderReport.filename, "READ-P/run-summary.txt"), zip.keySet(), zipped.toString());
        assertArrayEquals(Files.readAllBytes(run.folder.resolve(run.r1)), zip.get("P61/" + run.r1));
        assertArrayEquals(run.vcf.content(), zip.get("P61/P61.vcf"));
        // The zip holds the plain bytes of the wrapped result.
        assertArrayEquals(run.wrappedContent, zip.get("P61/P61.sv.vcf"), "unwrapped by the file service");

        // SGP unwraps a key that the file service refuses for the wrapped result: the download fails, nothing is zipped.
        Path partial = tmp.resolve("partial");
        // put returns the previous key, which finally restores even if the run throws, so later
        // downloads of the wrapped file still succeed.
        String key = rec.unwrapKeys.put(run.wrapped.wrapKeyAlias, "0".repeat(64));
        ProgramRun.Result failed;
        try {
            failed = program.run("file", "-d", "--run-id", id, "--out", partial.toString(), "-fp");
        } finally {
            rec.unwrapKeys.put(run.wrapped.wrapKeyAlias, key);
        }
        assertEquals(1, failed.exitCode, failed.toString());
        assertTrue(failed.err.contains("File " + run.wrapped.id + " - Download failed."), failed.toString());
        // One failed file fails the whole command with exit code 1, and no zip is written.
        assertFalse(Files.exists(partial.resolve(id + "-out.zip")), failed.toString());

        // Results only, by analysis, no MD5 check, not zipped.
        Path folder = tmp.resolve("plain");
        // Without --with-input-files only outputs come down; --skip-zip leaves the "<id>-out"
        // folder, with results in analysis-id folders and the run-level file at its root.
        ProgramRun.Result plain = program.run("file", "-d", "--run-id", id, "--out", folder.toString(), "--skip-md5-check", "--skip-zip", "-fp");
        assertEquals(0, plain.exitCode, plain.toString());
        Path runOut = folder.resolve(id + "-out");
        assertFalse(Files.exists(folder.resolve(id + "-out.zip")), plain.toString());
        assertEquals(Set.of(run.analysisId + "/P61.vcf", run.analysisId + "/P61.sv.vcf", run.analysisId + "/" + run.csvReport.filename,
                run.analysisId + "/" + run.orderReport.filename, "run-summary.txt"), filesUnder(runOut), plain.toString());
        assertArrayEquals(run.wrappedContent, Files.readAllBytes(runOut.resolve(run.analysisId + "/P61.sv.vcf")));

        Path vcfOut = tmp.resolve("one").resolve("a.vcf");
        // -o gives the exact target file, so the saved name need not match the stored name.
        ProgramRun.Result one = program.run("file", "-d", "--file-id", String.valueOf(run.vcf.id), "-o", vcfOut.toString(), "-fp");
        assertEquals(0, one.exitCode, one.toString());
        assertTrue(one.out.contains("File " + run.vcf.id + " - Finished as fully downloaded"), one.toString());
        assertArrayEquals(run.vcf.content(), Files.readAllBytes(vcfOut));
        Path wrappedOut = tmp.resolve("one").resolve("b.vcf");
        ProgramRun.Result wrapped = program.run("file", "-d", "--file-id", String.valueOf(run.wrapped.id), "-o", wrappedOut.toString(), "-fp");
        assertEquals(0, wrapped.exitCode, wrapped.toString());
        assertTrue(wrapped.out.contains("File " + run.wrapped.id + " - Finished as fully downloaded"), wrapped.toString());
        assertArrayEquals(run.wrappedContent, Files.readAllBytes(wrappedOut));

        // By run and sample reference: the analysis's files, into the working directory.
        Path cwd = Files.createDirectories(tmp.resolve("cwd"));
        // in(cwd) runs the program with that working directory; with no --out, the analysis's
        // files land there flat, and the run-level summary is excluded.
        ProgramRun.Result byRefsDownload = program.in(cwd).run("file", "-d", "--run-ref", "READ-P", "--sample-id", "P61", "-fp");
        assertEquals(0, byRefsDownload.exitCode, byRefsDownload.toString());
        assertEquals(Set.of(run.r1, run.r2, "P61.vcf", "P61.sv.vcf", run.csvReport.filename, run.orderReport.filename), filesUnder(cwd));
        assertArrayEquals(Files.readAllBytes(run.folder.resolve(run.r2)), Files.readAllBytes(cwd.resolve(run.r2)));
    }

    @Test
    void ordersAreAddedAndListedAndTheirReportsDownloaded() throws Exception {
        // Makes sure the run and its order report ("P62#ORD-62#report.json") exist.
        PlatformRun run = platformRun();
        // A new patient: created with its order.
        ProgramRun.Result added = program.run("order", "-a", "--patient-ref", "P62", "--order-id", "ORD-62", "--phenotypes", "12, 345", "--diseases", "", "-fp");
        assertEquals(0, added.exitCode, added.toString());
        assertTrue(added.out.contains("Order added successfully."), added.toString());
        // P62 did not exist before, so finding it proves the order command created the patient.
        Records.Order order = pmiPatient("P62").orders.stream().filter(o -> o.orderId.equals("ORD-62")).findFirst().orElseThrow();
        assertEquals(List.of("12", "345"), order.hpoPhenotypeIds);

        ProgramRun.Result json = program.run("order", "-l", "--patient-ref", "P62", "-fp");
        assertEquals(0, json.exitCode, json.toString());
        JsonNode orders = JSON.readTree(json.out.substring(json.out.indexOf('[')));
        assertEquals(1, orders.size(), json.toString());
        assertEquals(order.id, orders.get(0).path("id").asLong());
        assertEquals("ORD-62", orders.get(0).path("orderId").asText());
        // Phenotype ids are kept as a JSON array of strings.
        assertEquals("[\"12\",\"345\"]", orders.get(0).path("hpoPhenotypeIds").toString());

        ProgramRun.Result flat = program.run("order", "-l", "--patient-ref", "P62", "--flat", "-fp");
        assertEquals(0, flat.exitCode, flat.toString());
        // Flat table: index 0 is the title, 1 the header and 3 the order's row; index 2 is not
        // checked.
        List<String> rows = flat.out.lines().collect(Collectors.toList());
        assertEquals("Orders for patient P62:", rows.get(0), flat.toString());
        assertTrue(rows.get(1).matches("ID +Order ID +Created At +Updated At +Virtual Panel +Phenotypes +Filter +Lock +Diseases +Type *"), flat.toString());
        // Phenotypes are shown joined as "12, 345"; Lock shows "No" and Type "GEN1".
        assertTrue(rows.get(3).matches(order.id + " +ORD-62 +.*12, 345 +No +GEN1 *"), flat.toString());

        // The order is interpreted on a group (tumour: P61's analysis), whose relevant analysis holds the reports.
        Records.Group group = new Records.Group();
        group.id = rec.nextId();
        group.clientId = CLIENT;
        group.userRef = "P62";
        group.type = "TUMOR_NORMAL";
        Records.Relation tumour = new Records.Relation();
        tumour.analysisId = run.analysisId;
        tumour.role = "TUMOR";
        group.relations.add(tumour);
        rec.groups.put(group.id, group);
        rec.linkOrderToGroup(order.id, group.id);
        // Its reports: the JSON files of that analysis named after the order.
        Path reports = Files.createDirectories(tmp.resolve("reports"));
        // Only the analysis JSON whose name carries the patient and order ("P62#ORD-62#...") is
        // downloaded; the analysis-named report is not.
        ProgramRun.Result ofOrder = program.in(reports).run("file", "--download-reports", "--patient-ref", "P62", "--order-id", "ORD-62", "-fp");
        assertEquals(0, ofOrder.exitCode, ofOrder.toString());
        assertEquals(Set.of(run.orderReport.filename), filesUnder(reports), ofOrder.toString());
        assertArrayEquals(run.orderReport.content(), Files.readAllBytes(reports.resolve(run.orderReport.filename)));

        Path csvDir = Files.createDirectories(tmp.resolve("csv"));
        // -csv downloads the analysis report and also writes variant<analysisId>output.csv beside
        // it.
        ProgramRun.Result csv = program.in(csvDir).run("file", "--download-reports", "--analysis-id", String.valueOf(run.analysisId), "-csv", "-fp");
        assertEquals(0, csv.exitCode, csv.toString());
        String name = "variant" + run.analysisId + "output.csv";
        assertTrue(csv.out.contains("Successfully created " + name), csv.toString());
        assertEquals(Set.of(run.csvReport.filename, name), filesUnder(csvDir));
        // The row takes values from REPORT: c.35G>A, p.Gly12Asp, KRAS, depth 87, P61, READ-P,
        // version 4.2. The library id lib "7", a contains a comma and quotes, so it is quoted with
        // doubled quotes.
        assertEquals(List.of(
                "cHGVS,pHGVS,gene,omim_gene,alleles,consensus,manual,gene_id,gene_symbol,DP,labcode,experiment_name,library_id,master_version,clinvar_version,lowcov",
                "c.35G>A,p.Gly12Asp,KRAS,,het,Pathogenic,Likely pathogenic,,BRCA1,87,P61,READ-P,\"lib \"\"7\"\", a\",4.2,,yes"),
                Files.readAllLines(csvDir.resolve(name)));
    }

    /** A platform run of one sample (P61) with its inputs uploaded and results stored: plain, wrapped, reports, and one of the run itself. */
    static final class PlatformRun {
        /**
         * id is the run; analysisId is its one analysis (sample P61).
         */
        long id, analysisId;
        Path folder;
        /**
         * FASTQ names expected in the folder that fastqFolder builds for "P61_S1".
         */
        String r1 = "P61_S1_L001_R1_001.fastq.gz", r2 = "P61_S1_L001_R2_001.fastq.gz";
        Records.FileRec vcf, wrapped, csvReport, orderReport;
        /**
         * Plain bytes of the wrapped result, as a successful download must return them.
         */
        byte[] wrappedContent;
    }

    /**
     * Null until the first call of platformRun(); from then on it holds the one shared run.
     */
    private static PlatformRun platformRun;

    /**
     * synchronized with a null check: the run is created by whichever test asks first, and later
     * calls return the cached one.
     */
    private static synchronized PlatformRun platformRun() throws Exception {
        if (platformRun != null) return platformRun;
        PlatformRun run = new PlatformRun();
        run.folder = PlatformRunJobTest.fastqFolder(Files.createTempDirectory("platform-run"), "P61_S1");
        // -r sets the run reference READ-P that the tests look runs up by; --upload sends the
        // inputs as part of creation.
        ProgramRun.Result created = program.run("new", "-f", run.folder.toString(), "-p", "11", "-fp", "-r", "READ-P", "--upload");
        assertEquals(0, created.exitCode, created.toString());
        run.id = PlatformRunJobTest.runId(created);
        // The analysis whose batchAnalysisId is this run; orElseThrow fails setup if none exists.
        run.analysisId = rec.analyses.values().stream().filter(a -> a.batchAnalysisId == run.id).findFirst().orElseThrow().id;
        run.vcf = rec.addAnalysisOutput(run.analysisId, "P61.vcf", "##fileformat=VCFv4.2\nchr7\t140453136\n".getBytes(StandardCharsets.UTF_8), false);
        run.wrappedContent = "##fileformat=VCFv4.2\nchr2\t29416000\tSV\n".getBytes(StandardCharsets.UTF_8);
        // The last argument true stores this output as wrapped; the VCF above uses false.
        run.wrapped = rec.addAnalysisOutput(run.analysisId, "P61.sv.vcf", run.wrappedContent, true);
        // Named after the analysis id, which is the report the -csv option reads.
        run.csvReport = rec.addAnalysisOutput(run.analysisId, "report-json-analysis_" + run.analysisId + ".json", REPORT.getBytes(StandardCharsets.UTF_8), false);
        run.orderReport = rec.addAnalysisOutput(run.analysisId, "P62#ORD-62#report.json", "{\"order\":\"ORD-62\"}".getBytes(StandardCharsets.UTF_8), false);
        // A null analysis makes this a run-level output of the run.
        rec.addOutputFile(CLIENT, run.id, null, "run-summary.txt", "1 sample\n".getBytes(StandardCharsets.UTF_8));
        platformRun = run;
        return run;
    }

    /** An interpretation report as the CSV reads it; "manual" and the ClinVar rating are missing. */
    private static final String REPORT = "{\"data\":{"
            + "\"reportedVariantsGermline\":[{\"cDnaAlteration\":\"c.35G>A\",\"depth\":87}],"
            + "\"variantInterpretations\":[{\"proteinAlteration\":\"p.Gly12Asp\",\"geneName\":\"KRAS\",\"variantFraction\":48,"
            + "\"variantClassification\":\"Pathogenic\"}],"
            + "\"variantSummary\":{\"classificationDetails1\":{\"variantClassification\":\"Likely pathogenic\"}},"
            + "\"lowCoverage\":{\"warnings\":[{\"gene\":\"BRCA1\"}]},"
            + "\"methodology\":{\"sddmVersion\":\"4.2\"},\"tags\":{\"report_settings_single_string\":\"LOW_COVERAGE\"}},"
            + "\"context\":{\"transferred\":{\"patient\":{\"patient_user_ref\":\"P61\"},\"run\":{\"user_ref\":\"READ-P\"},"
            + "\"sample\":{\"test\":\"lib \\\"7\\\", a\"}}}}";

    // ---- helpers

    private static Records.PmiPatient pmiPatient(String ref) {
        // Two steps: the SGP patient with this userRef gives an id, then the platform patient is
        // the one whose personalInformationId matches it; each miss fails with AssertionError.
        long sgpId = rec.sgpPatients.values().stream().filter(p -> ref.equals(p.path("userRef").asText()))
                .findFirst().orElseThrow(() -> new AssertionError("no SGP patient " + ref)).path("id").asLong();
        return rec.pmiPatients.values().stream().filter(p -> p.personalInformationId == sgpId).findFirst()
                .orElseThrow(() -> new AssertionError("no PMI patient " + ref));
    }

    private static Records.BarPatient barPatient(String ref) {
        // The first BAR patient with the reference; a duplicate would go unnoticed.
        return rec.barPatients.values().stream().filter(p -> ref.equals(p.userRef)).findFirst()
                .orElseThrow(() -> new AssertionError("no BAR patient " + ref));
    }

    /**
     * A node without the field adds "" through path().asText(); equal values collapse in the set.
     */
    private static Set<String> texts(JsonNode array, String field) {
        Set<String> out = new HashSet<>();
        array.forEach(n -> out.add(n.path(field).asText()));
        return out;
    }

    /** Paths (with "/") of the regular files under the folder. */
    private static Set<String> filesUnder(Path folder) throws IOException {
        // try-with-resources closes the walk; relativize plus '\\' → '/' gives the same names on
        // any OS.
        try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).map(f -> folder.relativize(f).toString().replace('\\', '/')).collect(Collectors.toSet());
        }
    }

    /** Entry name → bytes of each file in the zip. */
    static Map<String, byte[]> unzip(Path zip) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        // Reads entries in order; readAllBytes stops at the end of the current entry, and a
        // repeated entry name keeps the last bytes.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.put(e.getName(), in.readAllBytes());
            }
        }
        return out;
    }
}
