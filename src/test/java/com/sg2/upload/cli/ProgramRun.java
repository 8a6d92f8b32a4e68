/*
 * Starts Application in a child JVM with the test's class path, its own user.home and, when set, a
 * Micronaut configuration file, then feeds its standard input and collects its output. Two pump
 * threads copy standard output and error into byte buffers, while the calling thread polls every
 * 50 ms, hands the growing text to an answerer and writes its replies, until the process ends or
 * two minutes pass. An instance is not changed after construction; in returns a new one.
 */
package com.sg2.upload.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Runs the program as its users do: its main class in a child JVM, with its own home folder and,
 * when given, a configuration file. Answers prompts with the lines given, one after another.
 */
public class ProgramRun {
    public final Path home;
    private final Path config;
    /**
     * Null runs the child in the test JVM's working directory.
     */
    private Path workDir;

    public ProgramRun(Path home, Path config) {
        this.home = home;
        this.config = config;
    }

    /** The same program (home and configuration), run from that working directory. */
    public ProgramRun in(Path workDir) {
        ProgramRun p = new ProgramRun(home, config);
        p.workDir = workDir;
        return p;
    }

    public static class Result {
        public final int exitCode;
        public final String out;
        public final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n--- out\n" + out + "\n--- err\n" + err;
        }
    }

    /**
     * Standard input stays open here, so a prompt waiting for a line blocks until the deadline
     * kills the program.
     */
    public Result run(String... args) throws Exception {
        return run(out -> null, args);
    }

    /**
     * The answerer sees the output so far (standard output, then error) each time it grows and
     * returns the next line to type, or null to wait.
     */
    public Result run(Function<String, String> answerer, String... args) throws Exception {
        return run(answerer, null, args);
    }

    /**
     * Types these lines at once, then ends the input.
     */
    public Result runWithInput(List<String> input, String... args) throws Exception {
        return run(out -> null, input, args);
    }

    private Result run(Function<String, String> answerer, List<String> input, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                // quicker starts for these short runs
                "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC",
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home));
        if (config != null) {
            command.add("-Dmicronaut.config.files=" + config);
        }
        command.add(Application.class.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(workDir == null ? null : workDir.toFile()).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread outPump = pump(process.getInputStream(), out);
        Thread errPump = pump(process.getErrorStream(), err);
        OutputStream stdin = process.getOutputStream();
        // Closing standard input after the lines makes a further readLine in the program return
        // null; nothing is written after that, since the answerer used with input never returns a
        // line.
        if (input != null) {
            for (String line : input) {
                stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            stdin.close();
        }
        long deadline = System.currentTimeMillis() + 120_000;
        // Starting at -1, the answerer is called once before any output, since the empty text has
        // length 0.
        int seen = -1;
        while (process.isAlive() && System.currentTimeMillis() < deadline) {
            // Standard output comes first and error after it, so the text is not in the order it
            // was printed across the two streams.
            String both = text(out) + text(err);
            if (both.length() != seen) {
                seen = both.length();
                String line = answerer.apply(both);
                if (line != null) {
                    stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                }
            }
            Thread.sleep(50);
        }
        if (process.isAlive()) {
            // A forced kill at the deadline ends the pumps' streams, and the exit value is then
            // the one the killed process reports.
            process.destroyForcibly().waitFor();
        }
        // Joining the pumps makes the returned text complete.
        outPump.join();
        errPump.join();
        return new Result(process.exitValue(), text(out), text(err));
    }

    private static String text(ByteArrayOutputStream buffer) {
        // The pump writes to this buffer under the same lock, so the text is never taken while a
        // chunk is half copied.
        synchronized (buffer) {
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    private static Thread pump(InputStream in, ByteArrayOutputStream to) {
        Thread t = new Thread(() -> {
            byte[] chunk = new byte[8192];
            try {
                for (int n; (n = in.read(chunk)) >= 0; ) {
                    synchronized (to) {
                        to.write(chunk, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        t.start();
        return t;
    }

    /**
     * Each call gives a new empty folder, so runs do not share files under their home.
     */
    public static Path tempHome() throws IOException {
        return Files.createTempDirectory("sg-cli-home");
    }
}
