/*
 * Checks the file command's rules: which files a listing or a run download keeps, the flat
 * listing, where downloads go, the MD5 check, and when a core download is gunzipped. Most checks
 * call SubCommand_File's static methods or FilteredFilesHelper directly on containers from
 * container() and FileMeta objects parsed by meta(). The checksum test wires a SubCommand_File to
 * a Recorder console, a Proxy GenomicDataService and FIC and upload clients pointed at the StandIn
 * URL, then runs it through picocli. The decompression tests go through Probe, whose overridden
 * stream opener hands back fixed bytes and counts how often it is called.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.JWTClaimsSet;
import com.sg2.commons.lib.crypto.AesBytesEncryptor;
import com.sg2.standin.Records;
import com.sg2.standin.StandIn;
import com.sg2.standin.State;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.domain.FileContainer;
import com.sg2.upload.cli.gen2.domain.FileContainerWithAnalysisId;
import com.sg2.upload.cli.gen2.domain.IOType;
import com.sg2.upload.cli.gen2.domain.PlatformFileAttributes;
import com.sg2.upload.cli.gen2.download.FicServiceClientImpl;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.FilteredFilesHelper;
import com.sg2.upload.cli.gen2.services.GenomicDataService;
import com.sg2.upload.cli.gen2.upload.FileUploadServiceClientImpl;
import com.sg2.upload.cli.to.FileMeta;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Compression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Rules of the file command: which files a listing or a run download keeps, the flat listing,
 * where downloaded files go, the MD5 check of a run download, and how a core download is
 * decrypted and uncompressed.
 */
class FileRulesTest {
    /**
     * One shared mapper: meta() reads FileMeta from text with it, and the analysis array given to
     * mergeJson is parsed with it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit gives each test a fresh folder; only the run-download test writes into it, as its
     * --out folder.
     */
    @TempDir
    Path dir;

    // ---- listings

    @Test
    void runDownloadsKeepResultsOnlyUnlessInputsAreAsked() throws Exception {
        // All three containers share analysis id 7 and downloadable true, so only the name and
        // ioType differ; the file with a null ioType shows how an unknown type is treated.
        FileContainerWithAnalysisId out = container(1, "a.vcf", IOType.OUTPUT);
        FileContainerWithAnalysisId in = container(2, "a.fastq.gz", IOType.INPUT);
        FileContainerWithAnalysisId unknown = container(3, "a.txt", null);
        List<FileContainerWithAnalysisId> all = List.of(out, in, unknown);
        // With inputs not asked, only the OUTPUT file survives: the INPUT file and the one with a
        // null ioType are both dropped.
        assertEquals(List.of(out), SubCommand_File.filterFilesToDownloadPlatform(all, false));
        // With inputs asked, the same list comes back in its original order, nothing removed.
        assertEquals(all, SubCommand_File.filterFilesToDownloadPlatform(all, true));

        // Core path: inputs are told by name, case-sensitively.
        Set<FileMeta> core = Set.of(meta(1, "r1.fastq.gz"), meta(2, "x.bam"), meta(3, "x.BAM"), meta(4, "a.vcf"), meta(5, "r.fastq"));
        // Of the five names, r1.fastq.gz and x.bam are dropped while x.BAM and r.fastq are kept,
        // so the name check is case-sensitive and a bare .fastq is not counted as an input;
        // names() turns the result into a set so order does not matter.
        assertEquals(Set.of("x.BAM", "a.vcf", "r.fastq"), names(SubCommand_File.filterFilesToDownload(core, false)));
        // With inputs asked, all five metas are returned; only the size is compared.
        assertEquals(5, SubCommand_File.filterFilesToDownload(core, true).size());

        // Accepted: the empty string and a dot followed by letters or digits such as .BAM2;
        // refused: no leading dot, two dots, a lone dot, a hyphen, a leading wildcard. Each value
        // is the assertion message, so a failure names its case.
        for (String ok : List.of("", ".vcf", ".BAM2")) assertTrue(SubCommand_File.isValidExtension(ok), ok);
        for (String bad : List.of("vcf", ".tar.gz", ".", ".v-f", "*.vcf")) assertFalse(SubCommand_File.isValidExtension(bad), bad);
    }

    @Test
    void filesFoundByDateAreJoinedWithTheirAnalysisAndPrintedFlat() throws Exception {
        // File 1 has a SGABAR and a SGAANA association, file 2 none, file 3 one SGAANA; see file()
        // for how id drives length, checksum and encryption flag.
        List<PlatformFileAttributes> files = PlatformFileAttributes.fromJsonList("["
                + file(1, "a.vcf", "[{\"entityType\":\"SGABAR\",\"entityId\":5},{\"entityType\":\"SGAANA\",\"entityId\":11}]")
                + "," + file(2, "b.vcf", "[]")
                + "," + file(3, "c.vcf", "[{\"entityType\":\"SGAANA\",\"entityId\":12}]") + "]");
        FilteredFilesHelper helper = new FilteredFilesHelper();
        // Only SGAANA associations count, in file order: 11 from file 1 (the SGABAR entity 5 is
        // skipped), nothing from file 2, 12 from file 3.
        assertEquals(List.of(11L, 12L), helper.getAnalysisIds(files));

        // The analysis list has 11 and 99 but not 12: 99 matches no file and adds no row, while
        // file 3's analysis 12 has no record to join with.
        String merged = helper.mergeJson(files, JSON.readTree("[{\"analysisId\":11,\"userRef\":\"S11\"},{\"analysisId\":99,\"userRef\":\"S99\"}]"));
        // With true, the merged JSON becomes semicolon-separated text with a header row.
        String flat = helper.format(merged, true);

        // Each row repeats the name as fileName and name, carries length id*10 and checksum
        // md5-id, is encrypted only for id 2, and shows createdAt as an ISO-8601 UTC time with
        // milliseconds (.250 from the .25 fraction). File 3 gets null analysisId and userRef
        // because its analysis 12 was not in the list.
        assertEquals(List.of(
                "fileName;id;name;contentLength;contentMd5;hasWrappedEncryption;downloadable;analysisId;userRef;createdAt",
                "a.vcf;1;a.vcf;10;md5-1;false;true;11;S11;2023-11-14T22:13:20.250Z",
                "b.vcf;2;b.vcf;20;md5-2;true;true;null;null;2023-11-14T22:13:20.250Z",
                "c.vcf;3;c.vcf;30;md5-3;false;true;null;null;2023-11-14T22:13:20.250Z"), flat.lines().collect(Collectors.toList()));
        // With false, format returns the merged JSON text unchanged.
        assertEquals(merged, helper.format(merged, false));
        // A run or analysis listing has no analysis for run-level files: the cell stays empty.
        assertEquals("x;4;x;;;;;;;", helper.format("[{\"id\":4,\"name\":\"x\"}]", true).lines().skip(1).findFirst().orElseThrow());
    }

    @Test
    void downloadedFilesGoInsideTheRunFolderOnly() throws Exception {
        // container() gives this file analysis id 7; the userRef P01 is its sample reference.
        FileContainerWithAnalysisId sampleFile = container(1, "a.vcf", IOType.OUTPUT);
        sampleFile.userRef = "P01";
        // Wrapped with the one-argument constructor, this file gets no sample folder and lands
        // straight in the run folder.
        FileContainerWithAnalysisId runFile = new FileContainerWithAnalysisId(container(2, "run.txt", IOType.OUTPUT));
        // The third argument picks the sample folder: the userRef P01 when true, the analysis id 7
        // when false.
        assertEquals("42-out/P01/a.vcf", SubCommand_File.getFileOutFullPathNew("42-out", sampleFile, true));
        assertEquals("42-out/7/a.vcf", SubCommand_File.getFileOutFullPathNew("42-out", sampleFile, false));
        assertEquals("42-out/run.txt", SubCommand_File.getFileOutFullPathNew("42-out", runFile, true));

        // A userRef of parent segments would climb out of 42-out, so building the path throws
        // instead.
        sampleFile.userRef = "../../home";
        assertThrows(IllegalArgumentException.class, () -> SubCommand_File.getFileOutFullPathNew("42-out", sampleFile, true));
        // The target 42-out2 begins with the text 42-out, so this case shows the containment check
        // is by folder, not by string prefix.
        FileContainerWithAnalysisId escaping = container(3, "../../42-out2/x", IOType.OUTPUT);
        assertThrows(IllegalArgumentException.class, () -> SubCommand_File.getFileOutFullPathNew("42-out", escaping, false));
        // The core form takes the folder from the FileMeta's patient; a patient of ".." is refused
        // the same way.
        assertEquals("42-out/P01/a.vcf", SubCommand_File.getFileOutFullPath("42-out", meta(1, "a.vcf", "P01")));
        assertThrows(IllegalArgumentException.class, () -> SubCommand_File.getFileOutFullPath("42-out", meta(1, "a.vcf", "..")));
    }

    // ---- platform run download

    @Test
    void aChecksumMismatchStopsTheRunDownloadAndNothingIsZipped() throws Exception {
        // The StandIn is stopped in finally, so a failing assertion does not leave it running for
        // later tests.
        StandIn standIn = StandIn.start(0);
        try {
            State state = standIn.state();
            Records rec = state.records;
            // Two output files of client 501 share run 40 and analysis 41; the good one is later
            // expected at 40-out/41/a.vcf.
            Records.FileRec good = rec.addOutputFile(501, 40L, 41L, "a.vcf", "first\n".getBytes(StandardCharsets.UTF_8));
            Records.FileRec bad = rec.addOutputFile(501, 40L, 41L, "b.vcf", "second\n".getBytes(StandardCharsets.UTF_8));
            FileContainerWithAnalysisId listedGood = listed(good, good.contentMd5);
            // The bad file is listed with the MD5 of other bytes than it holds, so its download
            // must fail the check; the good one carries its real MD5.
            FileContainerWithAnalysisId listedBad = listed(bad, Records.md5Hex("other".getBytes(StandardCharsets.UTF_8)));

            // The Recorder is both the constructor's logger and the console field, so every
            // message the command prints is kept.
            Recorder console = new Recorder();
            SubCommand_File command = new SubCommand_File(console);
            command.console = console;
            AccountManager accounts = account(standIn.url());
            TokenProvider tokens = token(state);
            // The services are set on the command's fields directly: the genomic-data proxy
            // answers only run 40, and the two clients reach the StandIn through the account and
            // token built below.
            command.genomicDataService = findBatchResults(40L, List.of(listedGood, listedBad));
            command.ficServiceClient = new FicServiceClientImpl(accounts, tokens);
            command.fileUploadServiceClient = new FileUploadServiceClientImpl(accounts, tokens);

            // picocli returns the command's exit code instead of throwing, so the failure can be
            // asserted; -fp selects the platform path.
            int exit = new CommandLine(command).execute("-d", "--run-id", "40", "--out", dir.toString(), "-fp");

            // The run download ends with exit 1 and the mismatch is logged; a.vcf keeps its exact
            // bytes, yet no zip of 40-out is made and the success line never appears.
            // console.all() is the message of each check.
            assertEquals(1, exit, console.all());
            assertTrue(console.errors.toString().contains("MD5 mismatch"), console.all());
            assertArrayEquals(good.content(), Files.readAllBytes(dir.resolve("40-out/41/a.vcf")));
            assertFalse(Files.exists(dir.resolve("40-out.zip")), console.all());
            assertFalse(console.all().contains("All files downloaded successfully"), console.all());
        } finally {
            standIn.stop();
        }
    }

    // ---- core download: decryption and decompression

    @Test
    void theOutputNameAndForBamTheStreamDecideWhetherToGunzip() throws Exception {
        // gzip holds compressed text; Probe(true) turns BAM stream detection on.
        byte[] gzip = Records.gzip("plain".getBytes(StandardCharsets.UTF_8));
        Probe probe = new Probe(true);
        // A name ending in .gz is kept as is, but the check is case-sensitive, so .GZ and a plain
        // .vcf are gunzipped; none of the three opens the blob.
        assertFalse(probe.hasToUncompress("out/a.vcf.gz", "url", "key"));
        assertTrue(probe.hasToUncompress("out/a.vcf.GZ", "url", "key"), "the .gz check is case-sensitive");
        assertTrue(probe.hasToUncompress("out/a.vcf", "url", "key"));
        assertEquals(0, probe.opened, "names other than .bam are decided without reading the blob");

        // For .bam names with detection on, the blob is read: a BGZF block is kept, a plain gzip
        // stream is uncompressed, and bytes without gzip magic are kept. x.BAM takes this path
        // too, so the BAM check ignores case; each of the three calls opens the blob once.
        probe.blob = BGZF_EOF;
        assertFalse(probe.hasToUncompress("x.bam", "url", "key"), "a BAM stored as is (BGZF) is kept");
        probe.blob = gzip;
        assertTrue(probe.hasToUncompress("x.BAM", "url", "key"), "a BAM wrapped in gzip is uncompressed");
        probe.blob = "BAM\1 raw".getBytes(StandardCharsets.US_ASCII);
        assertFalse(probe.hasToUncompress("x.bam", "url", "key"));
        assertEquals(3, probe.opened);

        // With detection off, a .bam name is gunzipped without reading the blob.
        Probe noDetection = new Probe(false);
        assertTrue(noDetection.hasToUncompress("x.bam", "url", "key"));
        assertEquals(0, noDetection.opened);
    }

    @Test
    void gzipIsToldFromBgzfByTheBcSubfield() throws Exception {
        // A real gzip stream of 100 zero bytes counts as gzip; the BGZF end-of-file block does
        // not.
        Compression compression = new Compression();
        assertTrue(compression.streamIsGzip(new ByteArrayInputStream(Records.gzip(new byte[100]))));
        assertFalse(compression.streamIsGzip(new ByteArrayInputStream(BGZF_EOF)));
        // FEXTRA with another subfield first, then BC: still BGZF; with only another subfield: gzip.
        assertFalse(compression.streamIsGzip(new ByteArrayInputStream(extraHeader(new byte[]{'R', 'A', 2, 0, 9, 9, 'B', 'C', 2, 0, 0x1b, 0}))));
        // Here the extra field ends right after the BC identifier, with no length or data, so no
        // complete BC subfield is found.
        assertTrue(compression.streamIsGzip(new ByteArrayInputStream(extraHeader(new byte[]{'R', 'A', 2, 0, 'B', 'C'}))));
        // Plain text has no gzip magic and is not gzip.
        assertFalse(compression.streamIsGzip(new ByteArrayInputStream("##fileformat=VCF".getBytes(StandardCharsets.US_ASCII))));
        // Three bytes with the magic but no flags byte are not taken as gzip: a truncated header
        // is refused.
        assertFalse(compression.streamIsGzip(new ByteArrayInputStream(new byte[]{0x1f, (byte) 0x8b, 8})));
    }

    @Test
    void aBlobDecryptsWithTheKeyAloneAndATruncatedOneIsRefused() throws Exception {
        // The plain data is gzip output, the form a core blob holds before decryption; the loop
        // tries two key lengths, and the message names the key's length in hex digits.
        byte[] plain = Records.gzip("chr1\t100\tA\tG\n".repeat(500).getBytes(StandardCharsets.US_ASCII));
        for (String key : List.of(Records.randomHex(16), Records.randomHex(32))) {
            // The blob is the IV in its first 16 bytes followed by the ciphertext: Arrays.copyOf
            // sizes the array and copies the IV, arraycopy appends the ciphertext after it.
            // decrypt receives only the key, so it reads the IV from the stream.
            byte[] iv = Records.unhex(Records.randomHex(16));
            byte[] enc = Records.aesCtr(key, iv, plain);
            byte[] blob = Arrays.copyOf(iv, 16 + enc.length);
            System.arraycopy(enc, 0, blob, 16, enc.length);
            try (InputStream in = new AesBytesEncryptor(key).decrypt(new ByteArrayInputStream(blob))) {
                assertArrayEquals(plain, in.readAllBytes(), "key of " + key.length() + " hex digits");
            }
        }
        // Nine bytes cannot hold the 16-byte IV prefix, so decrypt fails with an IOException whose
        // message starts "Cannot decrypt".
        IOException e = assertThrows(IOException.class, () -> new AesBytesEncryptor(Records.randomHex(32)).decrypt(new ByteArrayInputStream(new byte[9])));
        assertTrue(e.getMessage().startsWith("Cannot decrypt"), e.getMessage());
    }

    // ---- helpers

    /** The 28-byte end-of-file block every BGZF file (BAM) ends with: gzip with an FEXTRA "BC" subfield. */
    private static final byte[] BGZF_EOF = {0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 0, (byte) 0xff, 6, 0, 'B', 'C', 2, 0, 0x1b, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** A gzip member header with FEXTRA and these extra bytes, then an empty deflate block. */
    private static byte[] extraHeader(byte[] extra) {
        // The byte after the flags, time and OS fields takes extra.length as the low byte of the
        // gzip XLEN; the following zero is its high byte, so extras stay under 256 bytes.
        byte[] head = {0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 0, (byte) 0xff, (byte) extra.length, 0};
        // Arrays.copyOf copies the header and zero-fills room for the extra bytes plus ten bytes
        // after them.
        byte[] out = Arrays.copyOf(head, head.length + extra.length + 10);
        System.arraycopy(extra, 0, out, head.length, extra.length);
        // Only the first byte after the extra field is set; the other nine stay zero.
        out[head.length + extra.length] = 3;
        return out;
    }

    /** The file command with the decrypted blob replaced by given bytes, counting the reads. */
    static final class Probe extends SubCommand_File {
        /**
         * blob is what every open returns; opened counts calls to openAzureDecryptedStream, so
         * tests can tell whether a decision read the data.
         */
        byte[] blob;
        int opened;

        /**
         * Compression and the BAM-detection flag are set on the inherited fields directly.
         */
        Probe(boolean detectBam) {
            super(new ClientLogger());
            compression = new Compression();
            detectBamCompression = detectBam;
        }

        @Override
        InputStream openAzureDecryptedStream(String url, String hexKey) {
            opened++;
            return new ByteArrayInputStream(blob);
        }
    }

    /** What the command prints, kept. */
    static final class Recorder extends ClientLogger {
        /**
         * info goes to out; warn and error both go to errors, so checks on errors also see
         * warnings.
         */
        final StringBuilder out = new StringBuilder();
        final StringBuilder errors = new StringBuilder();

        /**
         * The methods are synchronized so appends from concurrent callers do not interleave.
         */
        @Override
        public synchronized void info(String message, boolean noNewline) {
            // noNewline is ignored: each message is kept on its own line.
            out.append(message).append('\n');
        }

        @Override
        public synchronized void warn(String message) {
            errors.append(message).append('\n');
        }

        @Override
        public synchronized void error(String message) {
            errors.append(message).append('\n');
        }

        /**
         * All output then all errors, split by a marker line; tests use it as the assertion
         * message.
         */
        String all() {
            return out + "--- errors\n" + errors;
        }
    }

    /** The current account of a client of the stand-in, whose services are all at that URL. */
    private static AccountManager account(String url) {
        // Client 501 with its base and upload URLs both at the given URL, so every client call
        // reaches the StandIn.
        LocalClientData data = new LocalClientData();
        data.client_id = 501;
        data.base_url = url;
        data.ddm_file_svc_upload_url = url;
        // currentAccount is overridden to build a new UserClientAccount over the same data on each
        // call; the manager's own constructor gets null.
        return new AccountManager(null) {
            @Override
            public UserClientAccount currentAccount() {
                return new UserClientAccount(data);
            }
        };
    }

    /** An account token of the stand-in's seeded user for client 501. */
    private static TokenProvider token(State state) {
        // A JWT signed by the state for the seeded user and client 501, audience "account", valid
        // for 600000 ms (ten minutes) from now.
        String jwt = state.sign(new JWTClaimsSet.Builder().audience("account").claim("user_id", state.seededUser().id)
                .claim("client", Map.of("id", 501)).expirationTime(new Date(System.currentTimeMillis() + 600_000)).build());
        TokenInfo info = TokenInfo.createTokenInfo(jwt, 501L, state.seededUser().id, null, null, "FR", null, null, null, null, false, null);
        // getTokenInfo always returns the same TokenInfo, so the provider never refreshes; its
        // constructor gets nulls.
        return new TokenProvider(null, null, null) {
            @Override
            public TokenInfo getTokenInfo() {
                return info;
            }
        };
    }

    /** A genomic-data service that knows only the results of one run. */
    private static GenomicDataService findBatchResults(long runId, List<FileContainerWithAnalysisId> files) {
        // A dynamic proxy stands in for the whole interface: any call other than the expected one
        // throws, so the test fails loudly if the command asks for something else.
        return (GenomicDataService) Proxy.newProxyInstance(GenomicDataService.class.getClassLoader(), new Class<?>[]{GenomicDataService.class},
                (proxy, method, args) -> {
                    // args[0] must be a Long equal to runId, as equals on boxed values also
                    // compares type; each call returns a new ArrayList over the files.
                    if (method.getName().equals("findBatchResults") && args[0].equals(runId)) return new ArrayList<>(files);
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Copies id, filename and analysis id from the stored record but takes the announced MD5 as
     * given, so a test can make it wrong.
     */
    private static FileContainerWithAnalysisId listed(Records.FileRec f, String md5) {
        FileContainerWithAnalysisId c = container(f.id, f.filename, IOType.OUTPUT);
        c.analysisId = f.analysisId;
        c.contentMd5 = md5;
        return c;
    }

    /**
     * Every container is downloadable, wrapped with analysis id 7.
     */
    private static FileContainerWithAnalysisId container(long id, String name, IOType ioType) {
        FileContainer c = new FileContainer();
        c.id = id;
        c.filename = name;
        c.downloadable = true;
        c.ioType = ioType;
        return new FileContainerWithAnalysisId(c, 7L);
    }

    private static FileMeta meta(long id, String name) throws IOException {
        return meta(id, name, null);
    }

    /**
     * The JSON is concatenated by hand: a null patient becomes JSON null, and names go in
     * unescaped, so they must hold no quotes or backslashes.
     */
    private static FileMeta meta(long id, String name, String patient) throws IOException {
        return JSON.readValue("{\"id\":" + id + ",\"name\":\"" + name + "\",\"patient\":" + (patient == null ? null : "\"" + patient + "\"") + "}", FileMeta.class);
    }

    private static Set<String> names(Set<FileMeta> files) {
        // A HashSet of names lets the expected Set.of compare regardless of order.
        return files.stream().map(FileMeta::getName).collect(Collectors.toCollection(HashSet::new));
    }

    /** A file as the file-attribute search answers it, created at 1700000000.25 s, with that many associations. */
    private static String file(long id, String name, String associations) {
        // id drives the other fields: id 3 gives checksum md5-3 and length 30; only id 2 has
        // wrapped encryption. createdAt is the fixed epoch-seconds text 1700000000.250000000.
        return "{\"id\":" + id + ",\"fileAttributes\":{\"name\":\"" + name + "\",\"dataAttributes\":{\"checksum\":\"md5-" + id
                + "\",\"length\":" + (id * 10) + "}},\"createdAt\":\"1700000000.250000000\",\"fileAssociations\":" + associations
                + ",\"downloadable\":true,\"hasWrappedEncryption\":" + (id == 2) + "}";
    }
}
