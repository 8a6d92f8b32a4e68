package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Represents the definition of an analyses request to queue for given file(s) as part of an ADE protocol payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestDefinition {

    @JsonProperty("userRef")
    private String userRef;

    @JsonProperty("sequencerId")
    private long sequencerId;

    /**
     * Held as a long number rather than a date object; the unit is whatever the producer sends.
     */
    @JsonProperty("requestDate")
    private long requestDate;

    /**
     * The JSON names keep the "is" prefix; Jackson would otherwise derive "pairedEnd" and
     * "prevent" from the accessors, so the annotations on the fields and getters fix the wire names.
     */
    @JsonProperty("isPairedEnd")
    private boolean isPairedEnd;

    @JsonProperty("isPrevent")
    private boolean isPrevent;

    /**
     * Stored as given and may be null; a missing property is not turned into an empty map.
     */
    @JsonProperty("pipelineParameters")
    private Map<String, String> pipelineParameters;

    public RequestDefinition() {
    }

    public String getUserRef() { return userRef; }
    public void setUserRef(String userRef) { this.userRef = userRef; }

    public long getSequencerId() { return sequencerId; }
    public void setSequencerId(long sequencerId) { this.sequencerId = sequencerId; }

    public long getRequestDate() { return requestDate; }
    public void setRequestDate(long requestDate) { this.requestDate = requestDate; }

    @JsonProperty("isPairedEnd")
    public boolean isPairedEnd() { return isPairedEnd; }
    public void setPairedEnd(boolean pairedEnd) { isPairedEnd = pairedEnd; }

    @JsonProperty("isPrevent")
    public boolean isPrevent() { return isPrevent; }
    public void setPrevent(boolean prevent) { isPrevent = prevent; }

    public void setPipelineParameters(Map<String, String> pipelineParameters) {
        this.pipelineParameters = pipelineParameters;
    }

    public Map<String, String> getPipelineParameters() {
        return pipelineParameters;
    }

}
