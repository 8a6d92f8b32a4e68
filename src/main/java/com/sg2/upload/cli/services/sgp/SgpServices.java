/*
 * Declares the SGP operations used by the upload client: patient lookup by reference, batch
 * patient save, token retrieval from local client data, and unwrap key lookup.
 */
package com.sg2.upload.cli.services.sgp;

import com.sg2.commons.lib.exceptions.SGEx_NotFound;
import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;
import com.sg2.upload.cli.to.LocalClientData;

import java.util.List;

public interface SgpServices {
    SgpPatientTO getPatientInfo(String sgp_host, String cookie_sgp, String patient_ref) throws SGEx_NotFound;

    List<SgpPatientTO> savePatient(String sgp_host,
                                   String cookie_sgp, List<SgpPatientTO> patients);

    String getValidSgpToken(LocalClientData clientData);

    String getUnwrapKey(String sgp_host,
                        String key, String cookie_sgp);


}
