/*
 * Builds ADE requests with AdeRequestBuilder from folders written under a JUnit temporary
 * directory and checks the analyses, files and topologies of the result, or the message of the
 * exception thrown. FASTQ folders come from fastqFolder, which writes a gzip R1 and R2 for lane 1
 * of each given prefix. Most builds go through build with client 501, user 1001 and sample type
 * 108000, so values derived from them are predictable.
 */
package com.sg2.upload.cli.ade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.ade.protocol.Analysis;
import com.sg2.upload.cli.ade.protocol.AnalysisDefinition;
import com.sg2.upload.cli.ade.protocol.Topology;
import com.sg2.upload.cli.gen2.createrun.AnalysisTypes;
import com.sg2.upload.cli.gen2.domain.Pipeline;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ADE request builder's rules: which tagged libraries form a topology, which files a sample
 * claims, how ids are split, how BAM and VCF inputs become samples, and which folders are refused.
 */
class AdeRequestBuilderTest {
    /**
     * One non-CPS and one CPS pipeline; which of them is used decides whether a W-tagged pair may
     * form a topology.
     */
    private static final Pipeline GERMLINE = Pipeline.createPipeline(11L, true, 21L, 1L, 31L, 3L, "WES Germline", "WES", true);
    private static final Pipeline CPS = Pipeline.createPipeline(14L, true, 24L, AnalysisTypes.CPS, 31L, 3L, "CPS", "CPS", true);

    @TempDir
    Path tmp;

    @Test
    void taggedLibrariesOfOnePatientFormTheAllowedPairs() throws IOException {
        // Prefixes read patient-tag_sample: A's T and N form the tumorNormal pair and B's D and R
        // the mys pair, while C-T has no partner and D no tag, so neither forms a topology.
        Path folder = fastqFolder("pairs", "A-T_S1", "A-N_S2", "B-D_S3", "B-R_S4", "C-T_S5", "D_S6");
        assertEquals(Map.of(
                "tumorNormal", Map.of("S1", "tumor", "S2", "normal"),
                "mys", Map.of("S3", "dna", "S4", "rna")),
                topologies(build(folder, GERMLINE)));

        Path cps = fastqFolder("cps", "E-DW_S1", "E-R_S2", "F-W_S3", "F-R_S4");
        // Under CPS a W-bearing tag pairs with R: E-DW gives dna_wgs and F-W gives wgs, each with
        // its R partner as rna, in two modular topologies compared as a set since their order is
        // not checked.
        List<Topology> modular = build(cps, CPS).getRequest().getTopology();
        assertEquals(2, modular.size());
        assertEquals(Set.of(Map.of("S1", "dna_wgs", "S2", "rna"), Map.of("S3", "wgs", "S4", "rna")),
                modular.stream().peek(t -> assertEquals("modular", t.getDefinition().getType()))
                        .map(AdeRequestBuilderTest::roles).collect(Collectors.toSet()));

        Path wgs = fastqFolder("wgs", "G-W_S1", "G-R_S2");
        // The same W and R pair under the germline pipeline is refused.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> build(wgs, GERMLINE));
        assertTrue(e.getMessage().contains("only allowed for CPS pipelines"), e.getMessage());
    }

    @Test
    void aSampleSheetRowClaimsOnlyItsOwnFilesAndJoinedIdsAreSplit() throws IOException {
        // S1_S1 matches the row's sample id; S10_S2 only starts with it and S1-R_S3 carries a tag,
        // so neither may be claimed.
        Path folder = fastqFolder("sheet", "S1_S1", "S10_S2", "S1-R_S3");
        SampleSheet_V1 row = new SampleSheet_V1();
        row.setSample_Id("S1");
        row.setCapture_Id(1);
        row.setPipeline_Id(11L);
        // Joined ids are split at each hyphen, e.g. 12-345 into 12 and 345.
        row.setPhenoTypeIds("12-345");
        row.setDiseasesIds("1010-2020");

        AdeRequest request = AdeRequestBuilder.builder().pipeline(GERMLINE).folderPath(folder).clientId(501L).userId(1001L)
                .sampleTypeId(108000).sampleSheetList(List.of(row)).build();

        List<Analysis> analyses = request.getRequest().getAnalyses();
        assertEquals(1, analyses.size());
        AnalysisDefinition def = analyses.get(0).getDefinition();
        assertEquals("S1", def.getUserRef());
        assertEquals(Set.of(abs(folder, "S1_S1_L001_R1_001.fastq.gz"), abs(folder, "S1_S1_L001_R2_001.fastq.gz")), files(analyses.get(0)));
        assertEquals(List.of("12", "345"), def.getHpoIds());
        assertEquals(List.of("1010", "2020"), def.getDiseasesIds());

        // A sample listed twice, with no run-wide pipeline (each row names its own), still sends each
        // of its files once.
        AdeRequest twice = AdeRequestBuilder.builder().folderPath(folder).clientId(501L).userId(1001L)
                .sampleTypeId(108000).sampleSheetList(List.of(row, row)).build();
        // Two rows for S1 still give two files, its lane-1 R1 and R2, not four.
        assertEquals(2, twice.getRequest().getAnalyses().get(0).getFiles().size());
    }

    @Test
    void bamFileNamesGiveTheSamples() throws IOException {
        Path folder = Files.createDirectories(tmp.resolve("bams"));
        // The IonXpress number is found at the start, in the middle or after another prefix, and
        // the rest of the name is dropped, e.g. run1_IonXpress_007.bam gives IonXpress_007.
        for (String name : List.of("IonXpress_001_rawlib.bam", "IonXpress_005_R_2021_03_04_10_20_30_user_SN2-17_run.bam", "run1_IonXpress_007.bam")) {
            Files.writeString(folder.resolve(name), name);
        }
        Map<String, String> roleBySample = new HashMap<>();
        for (Analysis a : build(folder, GERMLINE).getRequest().getAnalyses()) {
            AnalysisDefinition def = a.getDefinition();
            // Each BAM is its own sample, with its sample id as user ref and a dna library type.
            assertEquals(def.getSampleId(), def.getUserRef());
            assertEquals(1, a.getFiles().size());
            roleBySample.put(def.getSampleId(), def.getLibraryType());
        }
        assertEquals(Map.of("IonXpress_001", "dna", "IonXpress_005", "dna", "IonXpress_007", "dna"), roleBySample);

        Path other = Files.createDirectories(tmp.resolve("other"));
        Files.writeString(other.resolve("sample.bam"), "x");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> build(other, GERMLINE));
        // A BAM name without an IonXpress number is refused with this exact message.
        assertEquals("MID not found for filename: sample.bam", e.getMessage());
    }

    @Test
    void aSingleVcfFileIsOneSampleWhenItsHeaderIsRight() throws IOException {
        Path vcf = tmp.resolve("calls.vcf");
        // A tab-separated header with one sample column; the single sample gets id 1 and a user
        // ref starting with client 501 and user 1001, and a VCF input forms no topology.
        Files.writeString(vcf, "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tP01\n1\t100\t.\tA\tG\t50\tPASS\t.\t0/1\n");
        AdeRequest request = build(vcf, GERMLINE);
        List<Analysis> analyses = request.getRequest().getAnalyses();
        assertEquals(1, analyses.size());
        assertEquals("1", analyses.get(0).getDefinition().getSampleId());
        assertTrue(analyses.get(0).getDefinition().getUserRef().startsWith("vcf-501-1001-"));
        assertEquals(Set.of(vcf.toFile().getAbsolutePath()), files(analyses.get(0)));
        assertTrue(request.getRequest().getTopology().isEmpty());

        Path spaced = tmp.resolve("spaced.vcf");
        // The same columns separated by spaces are not recognised.
        Files.writeString(spaced, "#CHROM POS ID REF ALT QUAL FILTER INFO\n");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> build(spaced, GERMLINE));
        assertTrue(e.getMessage().contains("does not contain expected columns"), e.getMessage());
    }

    @Test
    void foldersWithoutProperReadsAreRefused() throws IOException {
        Path missingR2 = fastqFolder("lanes", "P01_S1");
        // Lane 2 has R1 but no R2, so P01 is refused though its lane 1 is complete.
        gz(missingR2.resolve("P01_S1_L002_R1_001.fastq.gz"), "@r\nA\n+\nI\n");
        assertRefused(missingR2, "Sample: P01 with lane number L002 does not have proper R1 and R2 reads");

        // One R1 alone is below the minimum of two files.
        Path single = Files.createDirectories(tmp.resolve("single"));
        gz(single.resolve("P01_S1_L001_R1_001.fastq.gz"), "@r\nA\n+\nI\n");
        assertRefused(single, "Folder must contain at least 2 fastq.gz files");

        Path badName = fastqFolder("badname", "P01_S1");
        // A name unlike the fastqFolder ones is refused even next to a valid pair.
        gz(badName.resolve("reads_1.fastq.gz"), "@r\nA\n+\nI\n");
        assertRefused(badName, "Invalid file format: reads_1.fastq.gz");

        Path notGzip = fastqFolder("notgzip", "P01_S1");
        // Plain text under a .fastq.gz name fails the gzip check.
        Files.writeString(notGzip.resolve("P02_S2_L001_R1_001.fastq.gz"), "@r\nA\n+\nI\n");
        assertRefused(notGzip, "File is not in gzip format");

        Path sameNumber = fastqFolder("mid", "P01_S1", "P02_S1");
        // Two prefixes sharing S1 make that sample number appear twice.
        assertRefused(sameNumber, "duplicate MID [S1]");
    }

    // ---- helpers

    private static AdeRequest build(Path folder, Pipeline pipeline) throws IOException {
        return AdeRequestBuilder.builder().pipeline(pipeline).folderPath(folder).clientId(501L).userId(1001L)
                .sampleTypeId(108000).build();
    }

    private static void assertRefused(Path folder, String message) {
        // Any RuntimeException counts and its message need only contain the text; the folder is
        // named in the failure report.
        RuntimeException e = assertThrows(RuntimeException.class, () -> build(folder, GERMLINE));
        assertTrue(e.getMessage().contains(message), folder + ": " + e.getMessage());
    }

    /** Topology type → (sample id → role). */
    private static Map<String, Map<String, String>> topologies(AdeRequest request) {
        // toMap throws IllegalStateException when two topologies share a type, so a check through
        // this map also fails on duplicates.
        return request.getRequest().getTopology().stream()
                .collect(Collectors.toMap(t -> t.getDefinition().getType(), AdeRequestBuilderTest::roles));
    }

    private static Map<String, String> roles(Topology t) {
        // Keyed by sample id, so a topology naming one sample twice also fails here.
        return t.getReferences().stream()
                .collect(Collectors.toMap(r -> r.getAnalysisReference().getSampleId(), r -> r.getRole()));
    }

    private static Set<String> files(Analysis a) {
        // File names as the request holds them, which the tests compare with absolute paths.
        return a.getFiles().stream().map(f -> f.getDefinition().getName()).collect(Collectors.toCollection(HashSet::new));
    }

    private static String abs(Path folder, String name) {
        return folder.resolve(name).toFile().getAbsolutePath();
    }

    /** A folder with a gzip FASTQ pair (lane 1, R1 and R2) for each "name_Sn" prefix. */
    private Path fastqFolder(String name, String... prefixes) throws IOException {
        Path folder = Files.createDirectories(tmp.resolve(name));
        for (String prefix : prefixes) {
            for (String read : List.of("R1", "R2")) {
                gz(folder.resolve(prefix + "_L001_" + read + "_001.fastq.gz"), "@" + prefix + "\nACGT\n+\nIIII\n");
            }
        }
        return folder;
    }

    private static void gz(Path file, String text) throws IOException {
        // Real gzip output, so these files pass the builder's gzip check.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
