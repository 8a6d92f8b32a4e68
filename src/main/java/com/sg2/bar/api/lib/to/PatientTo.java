package com.sg2.bar.api.lib.to;

/**
 * A patient of the BAR API (POST /patients, GET /patients/?personalInformationIds=...), linked to
 * its SGP patient by personalInformationId. JSON names are the field names.
 */
public class PatientTo {

    /**
     * Boxed types, so absent ids read as null rather than 0.
     */
    public Long id;
    public Long personalInformationId;
    public String user_ref;

    @Override
    public String toString() {
        return "PatientTo{id=" + id + ", personalInformationId=" + personalInformationId + ", user_ref='" + user_ref + "'}";
    }
}
