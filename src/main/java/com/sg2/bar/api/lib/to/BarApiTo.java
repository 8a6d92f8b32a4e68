package com.sg2.bar.api.lib.to;

import java.util.List;

/**
 * A run (batch analysis request) as returned by the BAR API in the "data" of GET /bars/{id} and
 * POST /bars/legacy. It is read with a mapper that fails on unknown properties, so the API sends
 * exactly these fields. JSON names are the field names.
 */
public class BarApiTo {

    public long id;
    public long client_id;
    /**
     * Numeric run status, turned into a label by BarApiServices.getReadableStatus.
     */
    public long status_id;
    /**
     * A field the API adds must be added here too, or reading the run fails.
     */
    public List<BarAnalysisApiTo> analyses;
}
