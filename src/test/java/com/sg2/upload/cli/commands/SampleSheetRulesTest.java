/*
 * Tests of SubCommand_New.readAndMapSampleSheet. Each case writes CSV text to a temporary file and
 * passes that path in, together with a pipeline option. The section that is read starts at the
 * marker from PlatformRunJobTest.dataMarker(). A good sheet must come back as normalised
 * SampleSheet_V1 rows, and a bad one must fail with an SGEx_BadRequest whose message gives the
 * reason.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.upload.cli.ade.SampleSheet_V1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How `new --sampleSheet` reads the sheet: the data section, the columns and each field's format.
 */
class SampleSheetRulesTest {
    /**
     * JUnit injects a fresh directory for each test, so the many sheet files a test creates never
     * collide with another test's files.
     */
    @TempDir
    Path tmp;

    @Test
    void rowsAreReadAfterTheMarkerAndNormalised() throws IOException {
        // The pipeline option is -1 here, so the Pipeline_ID column supplies the pipeline. The
        // blank line after the marker must be skipped before the header is read.
        List<SampleSheet_V1> rows = read(PlatformRunJobTest.dataMarker() + "\n\n"
                + "Sample_ID,Patient_Gender,Library_Type,Pipeline_ID,Capture_ID\n"
                + "P_01,m,tumor,12,3\n", -1L);
        assertEquals(1, rows.size());
        SampleSheet_V1 row = rows.get(0);
        // Traced normalisation: "P_01" becomes "P-01", "m" becomes "M", "tumor" becomes "T", and
        // the text "12" and "3" become the numbers 12L and 3.
        assertEquals("P-01", row.getSample_Id());
        assertEquals("M", row.getPatientGender());
        assertEquals("T", row.getLibraryType());
        assertEquals(12L, row.getPipeline_Id());
        assertEquals(3, row.getCapture_Id());
    }

    @Test
    void badSheetsAreRefusedWithTheirReason() throws IOException {
        String m = PlatformRunJobTest.dataMarker() + "\n";
        // Some cases show how the pieces combine: a header of three columns over a row of two
        // values is a mismatch, option 11 plus a Pipeline_ID column is refused, and option -1 with
        // no Pipeline_ID column leaves the pipeline missing.
        String[][] cases = {
                // sheet body after the marker, pipeline option, expected message part
                {"Sample_ID,Colour,Capture_ID\nP01,red,1\n", "11", "Unknown column name 'Colour'"},
                {"Sample_ID,Order_ID,Capture_ID\nP01,O1\n", "11", "They didnt match"},
                {"Capture_ID\n1\n", "11", "Missing required columnName Sample_ID"},
                {"Sample_ID,Capture_ID\n ,1\n", "11", "'Sample_ID' is empty"},
                {"Sample_ID,Capture_ID\nP01,first\n", "11", "'first' under column 'Capture_ID'"},
                {"Sample_ID,Pipeline_ID,Capture_ID\nP01,11,1\n", "11", "either one of --pipeline parameter or Pass Pipeline_ID"},
                {"Sample_ID,Capture_ID\nP01,1\n", "-1", "Pipeline data is missing"},
                {"Sample_ID,HPO_ID,Capture_ID\nP01,12--3,1\n", "11", "'HPO_ID' does not meet"},
                {"Sample_ID,Disease_ID,Capture_ID\nP01,12;3,1\n", "11", "'Disease_ID' does not meet"},
                {"Sample_ID,Patient_Lock,Capture_ID\nP01,yes,1\n", "11", "'Patient_Lock'"},
                {"Sample_ID,Patient_DOB,Capture_ID\nP01,01/02/1980,1\n", "11", "'Patient_DOB' does not meet the required format yyyy-MM-dd"},
                {"Sample_ID,Patient_Gender,Capture_ID\nP01,X,1\n", "11", "'Patient_Gender'"},
                {"Sample_ID,Test_Date,Capture_ID\nP01,2024-13-01,1\n", "11", "'Test_Date'"},
                {"Sample_ID,Date_Collected,Capture_ID\nP01,yesterday,1\n", "11", "'Date_Collected'"},
                {"Sample_ID,Sample_Type_ID,Capture_ID\nP01,999,1\n", "11", "does not match any known SampleTypes"},
                {"Sample_ID,Library_Type,Capture_ID\nP01,CDNA,1\n", "11", "'Library_Type' is not valid"},
                {"Sample_ID,Virtual_Panel_ID,Capture_ID\nP01,VP1,1\n", "11", "'Virtual_Panel_ID'"},
        };
        for (String[] c : cases) {
            // The sheet body is the assertion message, so a failure names the case; the option
            // text is parsed to a long before the call.
            SGEx_BadRequest e = assertThrows(SGEx_BadRequest.class, () -> read(m + c[0], Long.parseLong(c[1])), c[0]);
            // A substring check is used, so only the key phrase of each message is fixed.
            assertTrue(e.getMessage().contains(c[2]), c[0] + " -> " + e.getMessage());
        }

        // The mapping file gives P01 the bundle BDS-1 while the sheet's Bundle_SN column gives
        // BDS-2; passing both sources must be refused.
        Path bds = Files.writeString(tmp.resolve("bds.csv"), "P01,BDS-1\n");
        SGEx_BadRequest two = assertThrows(SGEx_BadRequest.class, () -> SubCommand_New.readAndMapSampleSheet(
                sheet(m + "Sample_ID,Bundle_SN,Capture_ID\nP01,BDS-2,1\n"), bds, null, 11L));
        assertTrue(two.getMessage().contains("Please use --bdsMappingFile or --bdsNumber or Sample Sheet"), two.getMessage());
    }

    /**
     * Passes null for the mapping-file path and the third argument, so only the sheet and the
     * pipeline option are in play.
     */
    private List<SampleSheet_V1> read(String text, long pipelineId) throws IOException {
        return SubCommand_New.readAndMapSampleSheet(sheet(text), null, null, pipelineId);
    }

    private Path sheet(String text) throws IOException {
        // createTempFile picks a unique name, which the loop above relies on because it writes one
        // sheet per case in the same directory.
        Path file = Files.createTempFile(tmp, "sheet", ".csv");
        Files.writeString(file, text);
        return file;
    }
}
