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
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Runs the program as its users do: its main class in a child JVM, with its own home folder and,
 * when given, a configuration file. Answers prompts with the lines given, one after another.
 */
public class ProgramRun {
    public final Path home;
    private final Path config;

    public ProgramRun(Path home, Path config) {
        this.home = home;
        this.config = config;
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

    public Result run(String... args) throws Exception {
        return run(out -> null, args);
    }

    /**
     * The answerer sees the output so far each time it grows and returns the next line to type,
     * or null to wait.
     */
    public Result run(Function<String, String> answerer, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home));
        if (config != null) {
            command.add("-Dmicronaut.config.files=" + config);
        }
        command.add(Application.class.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errPump = pump(process.getErrorStream(), err);
        InputStream stdout = process.getInputStream();
        OutputStream stdin = process.getOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stdout.read(buffer)) >= 0) {
            synchronized (out) {
                out.write(buffer, 0, n);
            }
            String line = answerer.apply(out.toString(StandardCharsets.UTF_8));
            if (line != null) {
                stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        errPump.join();
        return new Result(process.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    private static Thread pump(InputStream in, ByteArrayOutputStream to) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(to);
            } catch (IOException ignored) {
                // the process ended
            }
        });
        t.start();
        return t;
    }

    public static Path tempHome() throws IOException {
        return Files.createTempDirectory("sg-cli-home");
    }
}
