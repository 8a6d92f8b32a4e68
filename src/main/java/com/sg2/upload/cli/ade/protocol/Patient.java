/*
 * Jackson DTO holding two numeric information ids. It has no accessors, so the field annotations
 * alone expose them, and missing values stay 0.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Patient {

    @JsonProperty("personalInformationId")
    private long personalInformationId;

    @JsonProperty("medicalInformationId")
    private long medicalInformationId;




}
