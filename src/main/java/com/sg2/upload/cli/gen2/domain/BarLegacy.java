package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * A run in the legacy JSON form ({"v":1,...}); also built from ADE input. sequencerId is not in
 * the legacy JSON: it is resolved from the sequencer code.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BarLegacy {

    /**
     * 1 in the legacy form. The no-argument constructor leaves it at 0.
     */
    @JsonProperty("v")
    public int version;

    @JsonProperty("user_ref")
    public String user_ref;

    /**
     * Sequencer code, e.g. as listed by the product catalogue.
     */
    @JsonProperty("sequencer")
    public String sequencer;

    /**
     * Null until resolved from the sequencer code; NON_NULL leaves it out until then.
     */
    @JsonProperty("sequencer_id")
    public Long sequencerId;

    /**
     * Primitive, so a missing key reads as false.
     */
    @JsonProperty("pairend")
    public boolean pairend;

    @JsonProperty("analyses")
    public List<BarLegacyAnalysis> analyses;

    /**
     * For Jackson. This class does not ignore unknown properties, so a default mapper rejects
     * extra keys.
     */
    public BarLegacy() {
    }

    public BarLegacy(int version, String user_ref, String sequencer, Long sequencerId, boolean pairend, List<BarLegacyAnalysis> analyses) {
        this.version = version;
        this.user_ref = user_ref;
        this.sequencer = sequencer;
        this.sequencerId = sequencerId;
        this.pairend = pairend;
        this.analyses = analyses;
    }

    /**
     * Sum of the local sizes of all analysis files. Null entries (a missing r2) are skipped, and a
     * path that does not exist counts as 0.
     */
    @JsonIgnore
    public long getTotalFileSize() {
        // analyses and each analysis's files must be non-null. For example, a 100-byte file, a
        // null r2 and a missing path sum to 100.
        return analyses.stream()
                .flatMap(analysis -> analysis.files.stream())
                .filter(Objects::nonNull)
                .mapToLong(file -> new File(file).length())
                .sum();
    }

    @Override
    public String toString() {
        return "BarLegacy{" +
                "version=" + version +
                ", user_ref='" + user_ref + '\'' +
                ", sequencer='" + sequencer + '\'' +
                ", sequencerId=" + sequencerId +
                ", pairend=" + pairend +
                ", analyses=" + analyses +
                '}';
    }
}
