/*
 * Jackson transfer object for a patient record, with each field bound to the JSON key of the same
 * name. Because of NON_NULL, reference fields left null are left out when serialized, while the
 * primitive long fields are always written, as 0 if never set. Neither constructor fills the
 * address, contact or status fields, which stay null.
 */
package com.sg2.upload.cli.services.sgp.to;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SgpPatientTO {

    @JsonProperty("version")
    public long version;
    @JsonProperty("id")
    public long id;
    @JsonProperty("userRef")
    public String userRef;
    @JsonProperty("firstName")
    public Object firstName;
    @JsonProperty("lastName")
    public Object lastName;
    @JsonProperty("genderId")
    public Long genderId;
    @JsonProperty("birthDate")
    public Long birthDate;
    @JsonProperty("birthCity")
    public Object birthCity;
    @JsonProperty("birthCountryId")
    public Object birthCountryId;
    @JsonProperty("addressStreet")
    public String addressStreet;
    @JsonProperty("addressSuburb")
    public Object addressSuburb;
    @JsonProperty("addressPostCode")
    public String addressPostCode;
    @JsonProperty("addressCity")
    public String addressCity;
    @JsonProperty("addressState")
    public Object addressState;
    @JsonProperty("addressCountryId")
    public Object addressCountryId;
    @JsonProperty("email")
    public Object email;
    @JsonProperty("phone")
    public Object phone;
    @JsonProperty("mobilePhone")
    public Object mobilePhone;
    @JsonProperty("userComment")
    public Object userComment;
    @JsonProperty("statusId")
    public long statusId;
    @JsonProperty("sgpcltId")
    public long sgpcltId;
    @JsonProperty("statusParameterDefinitionCode")
    public Object statusParameterDefinitionCode;

    /**
     * Jackson uses this no-argument constructor to create the object before it assigns the public
     * fields during deserialization.
     */
    public SgpPatientTO() {
    }

    /**
     * The Long id is unboxed into the primitive field, so a null id throws NullPointerException,
     * while genderId stays a nullable Long.
     */
    public SgpPatientTO(Long id, String userRef, long sgpcltId, Long genderId) {
        this.id = id;
        this.userRef = userRef;
        this.sgpcltId = sgpcltId;
        this.genderId = genderId;
    }

    /**
     * The same unboxing rule applies to id; firstName and lastName go into Object fields but hold
     * Strings, so they serialize as JSON strings.
     */
    public SgpPatientTO(Long id, String userRef, long sgpcltId, Long genderId, String firstName, String lastName, Long birthDate) {
        this.id = id;
        this.userRef = userRef;
        this.sgpcltId = sgpcltId;
        this.genderId = genderId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthDate = birthDate;
    }
}
