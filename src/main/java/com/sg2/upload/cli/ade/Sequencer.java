package com.sg2.upload.cli.ade;

import java.util.Arrays;

/**
 * Sequencers the client knows by id, used to label pipelines in the selection prompt. The full
 * list lives in the platform's product catalogue; any other id is shown as the id itself.
 */
public enum Sequencer {
    VCF("VCF", 2006000L),
    ION("ION", 1006000L, 1106000L, 1706000L);

    private final String code;
    /**
     * Boxed so that contains() compares Long values with equals. A null id matches no entry and
     * comes back as "null".
     */
    private final Long[] ids;

    Sequencer(String code, Long... ids) {
        this.code = code;
        this.ids = ids;
    }

    /**
     * For example 2006000 gives "VCF" and 3 gives "3".
     */
    public static String getSequencerCode(Long sequencerId) {
        // Goes through the enum in declaration order, so the first sequencer listing an id wins.
        return Arrays.stream(values())
                .filter(s -> Arrays.asList(s.ids).contains(sequencerId))
                .map(s -> s.code)
                .findFirst()
                .orElse(String.valueOf(sequencerId));
    }
}
