/*
 * Jackson reads and writes the public fields under their own names, so each field name is a key of
 * the stored data and renaming one changes that key.
 */
package com.sg2.upload.cli.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The session and service addresses of the signed-in client, as stored (encrypted) on disk.
 */
public class LocalClientData {
    public long user_id;
    public long client_id;
    public String mac_address;
    public String source_sga;
    public String url_sga;
    public String url_sgp;
    public String username_sgp;
    public String token_sga;
    public String tokenSgaTarget;
    public String upload_api_base_url;
    public String bar_api_base_url;
    public String ddm_file_svc_upload_url;
    public String base_url;
    public String default_base_url;
    public String ddmHost;
    public boolean readonly;

    /**
     * JsonIgnore keeps these getters from adding extra baseUrl and defaultUrl keys next to the
     * fields they return.
     */
    @JsonIgnore
    public String getBaseUrl() {
        return base_url;
    }

    @JsonIgnore
    public String getDefaultUrl() {
        return default_base_url;
    }
}
