package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * A sequencer of the product catalogue, matched by its code in legacy run JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sequencer {

    /**
     * Boxed, so an id the query did not select stays null instead of reading as 0.
     */
    @JsonProperty("id")
    public Long id;
    /**
     * The value by which legacy run JSON names the sequencer.
     */
    @JsonProperty("code")
    public String code;
    @JsonProperty("fullName")
    public String fullName;

    /**
     * Reads the list under data.findSequencer; an absent key throws, an empty array gives an empty list.
     */
    public static List<Sequencer> parseListFromJson(String json) throws JsonProcessingException {
        return GraphqlData.list(json, Sequencer.class, "findSequencer");
    }
}
