/*
 * Persists the client's local settings, upload records and sample-sheet JSON through the
 * FastAndRoughStorage singleton, which each method fetches afresh with get(). Reads and writes of
 * LocalClientData pass SGEx errors from storage through unchanged and wrap any other exception in
 * SGEx_StorageIO. The upload and sample-sheet methods delegate without wrapping. Most methods are
 * synchronized on this instance, so read-modify-write sequences such as resetAuth and
 * get_mac_address do not interleave with other synchronized calls on the same object.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx;
import com.sg2.commons.lib.exceptions.SGEx_StorageIO;
import com.sg2.commons.lib.tools.MacAddress;
import com.sg2.upload.cli.ade.SampleSheetInfo;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.FastAndRoughStorage;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javax.inject.Singleton;

@Singleton
public class ClientLocalDataServicesImpl implements ClientLocalDataServices {
    /**
     * Ignoring unknown properties lets stored sample-sheet JSON that carries extra fields still
     * deserialize into SampleSheetInfo instead of failing.
     */
    private final ObjectMapper
        mapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


    public ClientLocalDataServicesImpl() {}

    @Override
    public synchronized void reset() {
        // Replaces whatever is stored with a freshly constructed LocalClientData, so every field
        // takes its default from that class.
        reset(new LocalClientData());
    }

    /**
     * Clears the auth-related fields of the stored data and writes it back.
     */
    @Override
    public synchronized void resetAuth() {
        // Fields not cleared below, such as ddmHost, base_url, default_base_url and
        // ddm_file_svc_upload_url, keep their stored values after the write.
        LocalClientData data = get();
        data.client_id = -1L;
        data.user_id = -1L;
        data.mac_address = null;
        data.source_sga = null;
        data.url_sga = null;
        data.url_sgp = null;
        data.username_sgp = null;
        data.token_sga = null;
        data.tokenSgaTarget = null;
        data.upload_api_base_url = null;
        data.bar_api_base_url = null;
        set(data);
    }

    @Override
    public synchronized LocalClientData get() {
        // SGEx is caught first so domain errors raised by storage reach the caller as they are;
        // only other exceptions are wrapped, with the original kept as the cause.
        try {
            return FastAndRoughStorage
                    .get()
                    .data_read();
        } catch (final SGEx e) {
            throw e;
        } catch (final Exception e) {
            throw new SGEx_StorageIO("Unexpected error while reading client local data", e);
        }
    }

    @Override
    public synchronized LocalClientData get(Optional<Long> clientId) {
        try {
            // Reads the record kept for the given client id; how an empty Optional is resolved is
            // left to the storage.
            return FastAndRoughStorage.get().data_read(clientId);
        } catch (final SGEx e) {
            throw e;
        } catch (final Exception e) {
            throw new SGEx_StorageIO("Unexpected error while reading client local data", e);
        }
    }

    /**
     * Called from reset() while the lock is already held; Java monitors are reentrant, so the
     * nested synchronized does not block.
     */
    private synchronized void reset(final LocalClientData data) {
        try {
            FastAndRoughStorage
                    .get()
                    .reset(data);
        } catch (final SGEx e) {
            throw e;
        } catch (final Exception e) {
            throw new SGEx_StorageIO("Unexpected error while writing client local data", e);
        }
    }

    @Override
    public synchronized void set(final LocalClientData data) {
        try {
            FastAndRoughStorage
                    .get()
                    .data_write(data);
        } catch (final SGEx e) {
            throw e;
        } catch (final Exception e) {
            throw new SGEx_StorageIO("Unexpected error while writing client local data", e);
        }
    }

    @Override
    public void set(LocalClientData data, Optional<Long> clientId) {
        try {
            FastAndRoughStorage.get().data_write(data, clientId);
        } catch (final SGEx e) {
            throw e;
        } catch (final Exception e) {
            throw new SGEx_StorageIO("Unexpected error while writing client local data", e);
        }
    }

    @Override
    public synchronized void add_upload_data(final long barId, final String upload_data) {
        // This and the upload methods below call storage directly, so any exception it throws
        // reaches the caller without SGEx_StorageIO wrapping.
        FastAndRoughStorage
                .get()
                .upload_write(barId, upload_data);
    }

    @Override
    public synchronized String get_upload_data(final long barId) {
        return FastAndRoughStorage
                .get()
                .upload_read(barId);
    }

    @Override
    public synchronized long get_upload_barId(final String fileName) {
        return FastAndRoughStorage
                .get()
                .get_upload_bar_id(fileName);
    }

    @Override
    public synchronized List<String> get_upload_files() {
        return FastAndRoughStorage
                .get()
                .upload_files();
    }

    @Override
    public synchronized String[] get_upload_data() {
        return FastAndRoughStorage
                .get()
                .upload_read();
    }

    @Override
    public synchronized void removeUploadData() {
        FastAndRoughStorage
                .get()
                .upload_deleteAll();
    }

    @Override
    public synchronized void removeUploadData(final long barId) {
        FastAndRoughStorage
                .get()
                .upload_delete(barId);
    }

    @Override
    public synchronized String get_mac_address() {
        // Fills in the MAC address on first use: a null or whitespace-only stored value triggers a
        // lookup through MacAddress and a write-back, so later calls return the stored value
        // without another lookup.
        final LocalClientData data = get();

        String mac_address = data.mac_address;

        if (mac_address == null || mac_address.trim().length() == 0) {
            mac_address = MacAddress.get();
            data.mac_address = mac_address;
            set(data);
        }

        return mac_address;
    }

    @Override
    public String getBarApiBaseUrl() {
        // Not synchronized itself, but get() takes the lock for the read; the result is null when
        // resetAuth cleared the field or it was never set.
        return this.get().bar_api_base_url;
    }

    @Override
    public String getUploadApiBaseUrl() {
        return this.get().upload_api_base_url;
    }


    /**
     * Reads, changes and writes under this instance's lock, and writes straight to storage, so
     * storage errors are not wrapped in SGEx_StorageIO.
     */
    @Override
    public synchronized void setToken(String token) {
        LocalClientData data = get();
        data.token_sga = token;
        FastAndRoughStorage.get().data_write(data);
    }

    @Override
    public SampleSheetInfo getSampleSheetInfo(String sampleSheetFile) throws JsonProcessingException {

        String sampleSheetData =FastAndRoughStorage.get().getSampleSheetInfo(sampleSheetFile);

        // A null, empty or whitespace-only stored string yields null rather than an exception;
        // malformed JSON still throws JsonProcessingException from readValue.
        if (sampleSheetData != null && !sampleSheetData.trim().isEmpty())
            return mapper.readValue(sampleSheetData, SampleSheetInfo.class);
        else
            return null;

    }


    @Override
    public void persistSampleSheetInfo(String fileName, SampleSheetInfo sampleSheetInfo) throws JsonProcessingException {
        // The object is serialized before storage is called, so a JsonProcessingException is
        // thrown before anything is written.
        FastAndRoughStorage.get().writeSampleSheetInfo(Paths.get(fileName), mapper.writeValueAsString(sampleSheetInfo)) ;
    }

    @Override
    public void removeSampleSheetsCompletely(String fileName) {
        FastAndRoughStorage.get().removeSampleSheetInfo(fileName);
    }


}
