package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A pipeline and the parts that make it: analysis type, kit, sequencer and experiment type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pipeline {
    public long id;
    public String name;
    /**
     * Each part is null when the JSON omits it. A missing numeric id inside a part stays 0.
     */
    public Component analysisType;
    public Component kit;
    public Component sequencer;
    public Component experimentType;
    public boolean paired;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Component {
        public long id;
        public String code;
    }
}
