package com.sg2.upload.cli.ade;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Request builder for CPS analysis, adding modular topology tags and stricter group rules.
 */
public class CPSAdeRequestBuilder
        extends AdeRequestBuilder {

    @Override
    protected String getTopologyType(final String tag) {
        // Tags are compared with the leading hyphen, matching what BamSample.getTag returns; a
        // bare "D" falls through to the parent.
        if ("-D".equals(tag) || "-R".equals(tag) || "-DW".equals(tag) || "-W".equals(tag)) {
            return "modular";
        }
        return super.getTopologyType(tag);
    }

    @Override
    protected boolean isValidTopologyGroup(final List<Sample> group) {
        // CPS-Analysis allows a maximum of 2 samples per group
        if (group.size() > 2) {
            throw new IllegalArgumentException("CPS analysis allows a maximum of 2 samples per group. Found "
                + group.size() + " samples.");
        }

        // retrieve the list of roles derived from the tags.
        final var rolesList = group.stream()
                .map(s -> getRole(s.getTag()))
                .collect(Collectors.toList());

        // Roles other than these four are not counted, so they neither fail nor satisfy the check.
        final long dnaCount = rolesList.stream().filter("dna"::equals).count();
        final long dnaWgsCount = rolesList.stream().filter("dna_wgs"::equals).count();
        final long wgsCount = rolesList.stream().filter("wgs"::equals).count();
        final long rnaCount = rolesList.stream().filter("rna"::equals).count();

        // CPS-Analysis does not allow two samples of the same DNA-type: e.g. 2x DNA, 2x DNA_WGS, or 2x WGS.
        if (dnaCount > 1 || dnaWgsCount > 1 || wgsCount > 1) {
            throw new IllegalArgumentException("CPS analysis does not allow two samples of the same DNA-type in a group.");
        }

        // CPS-Analysis does not allow more than one RNA.
        if (rnaCount > 1) {
            throw new IllegalArgumentException("CPS analysis does not allow more than one RNA sample in a group.");
        }

        // CPS-Analysis does not allow mixing different DNA types.
        int dnaTypeCount = (int) (dnaCount + dnaWgsCount + wgsCount);
        if (dnaTypeCount > 1) { // Count should not exceed 1
            throw new IllegalArgumentException("CPS analysis does not allow mixing different DNA types (DNA, DNA_WGS, WGS).");
        }

        // A valid group holds exactly one DNA-type sample together with one RNA sample.
        return dnaTypeCount == 1 && rnaCount == 1;
    }
}
