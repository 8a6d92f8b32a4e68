/*
 * Drives the daemon loop. Each non-blank line read from the console goes to UploadTask.init with
 * one LineSession shared by all commands, and the JSON that init returns is executed only when its
 * barToUpload is set. A failure in one command is logged and the loop moves on to the next line.
 * LineSession turns every message the task produces into one JSON line, keyed by topic and printed
 * through the console.
 */
package com.sg2.upload.cli.commands;

import com.sg.uploader.daemon.server.Session;
import com.sg2.upload.cli.daemon.Json;
import com.sg2.upload.cli.daemon.UploadCommand;
import com.sg2.upload.cli.daemon.UploadTask;
import com.sg2.upload.cli.tools.ClientLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import picocli.CommandLine;

/**
 * Runs upload commands sent on standard input, one JSON UploadCommand per line, until the input
 * ends. Each message of the upload task is written as one JSON line {topic, payload} or
 * {topic, error} on standard output.
 */
@CommandLine.Command(name = "daemon", description = "Upload the runs of the commands read on standard input")
public class SubCommand_Daemon extends BaseCommand {
    private final ClientLogger console;
    private final UploadTask uploadTask;

    @Inject
    public SubCommand_Daemon(ClientLogger console, UploadTask uploadTask) {
        super(console);
        this.console = console;
        this.uploadTask = uploadTask;
    }

    @Override
    public Integer call() {
        Session session = new LineSession();
        String line;
        while ((line = console.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            try {
                // init returns the command as JSON, which is parsed again only to see whether a
                // run to upload was filled in; when barToUpload is null, nothing is executed.
                String prepared = uploadTask.init(line, session);
                if (Json.deserialize(prepared, UploadCommand.class).barToUpload != null) {
                    uploadTask.execute(prepared, session);
                }
            } catch (Exception e) {
                // The task has already reported the failure on its topic; the next command runs.
                logger.error("Upload command failed", e);
            }
        }
        // Reached when readLine returns null, that is, when the input has ended.
        return 0;
    }

    private class LineSession implements Session {
        @Override
        public void produce(String topic, Object message) {
            // LinkedHashMap keeps topic before payload in the printed line.
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("topic", topic);
            line.put("payload", message);
            console.info(Json.serialize(line));
        }

        @Override
        public void produceError(String topic, Exception e) {
            produceError(topic, e, null);
        }

        @Override
        public void produceError(String topic, Exception e, Map<String, Object> context) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("message", e.getMessage());
            // A missing cause or context is written as JSON null by the default mapper.
            error.put("cause", e.getCause() == null ? null : e.getCause().getMessage());
            error.put("context", context);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("topic", topic);
            line.put("error", error);
            console.info(Json.serialize(line));
        }
    }
}
