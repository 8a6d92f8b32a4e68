package com.sg2.upload.cli;

import com.sg2.standin.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in server started in-process on a free port, and the program's configuration that
 * points at it (stubs/local.yml with the port put in).
 */
public final class StandInFixture implements AutoCloseable {
    public final StandIn standIn;
    public final Path config;

    public StandInFixture() throws Exception {
        // Port 0 lets the system pick a free port.
        standIn = StandIn.start(0);
        config = Files.createTempFile("standin", ".yml");
        // Every "8090" in the file becomes the server's port; the path is relative to the working
        // directory.
        Files.writeString(config, Files.readString(Path.of("stubs", "local.yml")).replace("8090", String.valueOf(standIn.port())));
    }

    /**
     * The program with a new, empty home folder.
     */
    public ProgramRun program() throws Exception {
        // A new home each call, so runs share no files there.
        return new ProgramRun(ProgramRun.tempHome(), config);
    }

    @Override
    public void close() {
        standIn.stop();
    }
}
