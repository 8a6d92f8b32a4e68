/*
 * Asks DDM for the statuses of a set of serial numbers and always answers with a pair: true with
 * the raw reply body, or false with a message that can be shown to the user. Each call reads the
 * current client data and serializes the serial numbers to JSON. It then adds the sign-in headers
 * and sends one blocking POST on the shared HTTP client. JSON and I/O failures are logged and
 * returned as false rather than thrown.
 */
package com.sg2.ddm.client.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.to.LocalClientData;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DDM SVC calls on the DDM host stored at sign-in (LocalClientData.ddmHost).
 */
@Singleton
public class DdmSvcServicesImpl implements DdmSvcServices {
    private static final Logger logger = LoggerFactory.getLogger(DdmSvcServicesImpl.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private final ClientLocalDataServices clientLocalDataServices;

    @Inject
    public DdmSvcServicesImpl(final ClientLocalDataServices clientLocalDataServices) {
        this.clientLocalDataServices = clientLocalDataServices;
    }

    /**
     * POST {ddmHost}/ddm/svc/serialnumbers/statuses with the serial numbers as a JSON array; a 200
     * body is handed back as is ({"<serial>":[{"status":"ACTIVE"},...],...}).
     */
    @Override
    public Map.Entry<Boolean, String> fetchSerialNumberStatuses(Set<String> serialNumbers, String jwt, String macAddress) {
        LocalClientData clientData = clientLocalDataServices.get();
        // Plain concatenation, so a ddmHost that ends in a slash gives a double slash before
        // "ddm".
        String endpoint = clientData.ddmHost + "/ddm/svc/serialnumbers/statuses";

        String postJson;
        try {
            // A set such as {"A1","B2"} becomes ["A1","B2"] in the set's iteration order; an empty
            // set becomes [].
            postJson = mapper.writeValueAsString(serialNumbers);
        } catch (JsonProcessingException e) {
            logger.error("Could not convert serial numbers to json", e);
            return new AbstractMap.SimpleEntry<>(false, "Could not convert serial numbers to json");
        }

        Request.Builder builder = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Token", jwt)
                .header("X-Auth-UUID", macAddress);
        // The DDM service target is only known after a DDM sign-in.
        if (clientData.tokenSgaTarget != null) {
            builder.header("X-Auth-DDM", clientData.tokenSgaTarget);
        }
        Request request = builder
                .post(RequestBody.create(postJson, MediaType.get("application/json; charset=utf-8")))
                .build();

        // Try-with-resources closes the response on every path. The shared client does not follow
        // redirects, so a 3xx reply lands in the false branch with its code.
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {}", response.code());
            if (response.code() == 200) {
                // Only 200 counts as success, so a 201 or 204 also returns false. The body is read
                // fully before the response is closed.
                return new AbstractMap.SimpleEntry<>(true, response.body().string());
            }
            logger.error("Could not fetch serial number statuses. Http code: {}", response.code());
            return new AbstractMap.SimpleEntry<>(false, "Could not fetch serial number statuses from DDM SVC service: " + response.code());
        } catch (IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint, e);
            return new AbstractMap.SimpleEntry<>(false, "Could not reach endpoint : " + endpoint);
        }
    }
}
