/*
 * Prints version information either as pretty-printed JSON or as key=value lines, depending on the
 * -j/--json flag. call builds a VersionInfo, and both output paths flatten it with
 * toFlatProperties before writing a single string to the injected console logger. Any exception
 * from building or writing the output goes to handleException and gives exit code 1. A successful
 * run gives exit code 0.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.gen2.domain.VersionInfo;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.context.annotation.Property;

import java.util.Map;

import javax.inject.Inject;

import picocli.CommandLine;

@CommandLine.Command(name = "version", aliases = {"cv", "v"}, description = "Check version")
public class SubCommand_Version extends BaseCommand {

    private final ClientLogger console;
    private final ObjectMapper objectMapper;

    @CommandLine.Option(names = {"-j", "--json"}, description = "Output in JSON format")
    private boolean jsonFormat = false;

    @Property(name = "sg2-api.client.version")
    String currentClientVersion;

    @Inject
    public SubCommand_Version(ClientLogger console) {
        super(console);
        this.console = console;
        // One mapper per command instance, used only by outputJson.
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public Integer call() {
        try {
            VersionInfo versionInfo = new VersionInfo();

            // Without the flag, the properties format is chosen, so a plain "version" call prints
            // key=value lines.
            if (jsonFormat) {
                outputJson(versionInfo);
            } else {
                // Default java properties format
                outputProperties(versionInfo);
            }

            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    private void outputJson(VersionInfo versionInfo) throws Exception {
        // Jackson serialises the flat map as a single JSON object with string values, so nested
        // version data reaches the output already flattened.
        Map<String, String> props = versionInfo.toFlatProperties();

        // Output as pretty-printed JSON
        String jsonOutput = objectMapper
                .writerWithDefaultPrettyPrinter()
                .writeValueAsString(props);

        console.info(jsonOutput);
    }

    private void outputProperties(VersionInfo versionInfo) {
        Map<String, String> props = versionInfo.toFlatProperties();

        // Output as java properties format (key=value)
        StringBuilder output = new StringBuilder();
        // Lines come out in whatever iteration order the map returned by toFlatProperties has.
        for (Map.Entry<String, String> entry : props.entrySet()) {
            // %n adds the platform line separator, so the entry ("build", "42") becomes "build=42"
            // followed by a newline, and the final string ends with one.
            output.append(String.format("%s=%s%n", entry.getKey(), entry.getValue()));
        }

        // All lines are sent in a single info call rather than one call per entry.
        console.info(output.toString());
    }

}
