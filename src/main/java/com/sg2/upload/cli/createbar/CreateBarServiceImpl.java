/*
 * Creates a run from a JSON request and prepares it for upload. create rejects read-only tokens,
 * detects whether the JSON uses the legacy or the ADE layout, and checks user reference lengths
 * before calling the matching analysis service. It then turns that service's result into an upload
 * descriptor sized by the client's upload limit, and stores the descriptor locally. The static
 * helpers parse the JSON into plain maps with one shared mapper.
 */
package com.sg2.upload.cli.createbar;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_Forbidden;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.services.ADEBarAnalysisService;
import com.sg2.upload.cli.services.BarAnalysisService;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.BarFormatterServices;
import com.sg2.upload.cli.services.BarFormatterServicesImpl;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.Console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateBarServiceImpl implements CreateBarService {
    private static final Logger logger = LoggerFactory.getLogger(CreateBarServiceImpl.class);
    /**
     * Shared by the static helpers and all instances; every read in this class targets Map.class.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final Pattern pattern = Pattern.compile("([^_]+?)(-([DRTN]))?_(S[1-9][0-9]*)_L\\d+_R\\d+_\\d+((\\.f(ast)?q\\.gz)|(\\.bam))$");

    private final AccountManager accountManager;
    private final BarAnalysisService barAnalysisService;
    private final ADEBarAnalysisService adeBarAnalysisService;
    private final BarFormatterServices barFormatterServices;
    private final BarApiServices barApiServices;
    private final TokenProvider tokenProvider;

    @Inject
    public CreateBarServiceImpl(AccountManager accountManager,
                                BarAnalysisService barAnalysisService,
                                ADEBarAnalysisService adeBarAnalysisService,
                                BarFormatterServices barFormatterServices,
                                BarApiServices barApiServices,
                                TokenProvider tokenProvider) {
        this.accountManager = accountManager;
        this.barAnalysisService = barAnalysisService;
        this.adeBarAnalysisService = adeBarAnalysisService;
        this.barFormatterServices = barFormatterServices;
        this.barApiServices = barApiServices;
        this.tokenProvider = tokenProvider;
    }

    /**
     * A reference of exactly 70 characters passes; one of 71 characters is rejected.
     */
    public static final int MAX_LENGTH_PATIENT_REF = 70;

    /**
     * Its message is the offending references joined with ", ".
     */
    public static class OversizedRefException extends Exception {
        public OversizedRefException(String message) {
            super(message);
        }
    }

    public static class NamingConventionException extends Exception {
        public NamingConventionException(String message) {
            super(message);
        }
    }

    /**
     * Legacy needs "v" equal to the integer 1 and no "protocolName"; ADE needs no "v" and a
     * protocolName of "ade" in any case. So {"v":1} is Legacy, {"protocolName":"ADE"} is ADE, and
     * both {"v":2} and {"v":1,"protocolName":"ade"} are Unknown. Malformed JSON raises IOException
     * from readValue.
     */
    public static BarJsonFormat getFormat(String json) throws IOException {
        Map<?, ?> bar = mapper.readValue(json, Map.class);
        Integer v = (Integer) bar.get("v");
        String protocolName = (String) bar.get("protocolName");
        if (Integer.valueOf(1).equals(v) && protocolName == null) return BarJsonFormat.Legacy;
        if (v == null && "ade".equalsIgnoreCase(protocolName)) return BarJsonFormat.ADE;
        return BarJsonFormat.Unknown;
    }

    /**
     * Expects protocolVersion as a string. Unreadable JSON returns -1, and so does a missing
     * value, because parseInt(null) throws NumberFormatException; "3" returns 3.
     */
    public static int getAdeProtocolVersion(String json) {
        Map<?, ?> bar;
        try {
            bar = mapper.readValue(json, Map.class);
        } catch (IOException e) {
            return -1;
        }
        String protocolVersion = (String) bar.get("protocolVersion");
        try {
            return Integer.parseInt(protocolVersion);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void verifyNamingConvention(List<String> filenames) throws NamingConventionException {
        // Currently accepts all filenames
    }

    @SuppressWarnings("unchecked")
    @Override
    public long create(String json, Console console) throws BarFormatterServicesImpl.SG_UploadLimitExceededException, OversizedRefException, NamingConventionException, IOException {
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        // The token is read before any JSON parsing, so read-only users are refused whatever the
        // payload.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        if (tokenInfo.isReadonly()) {
            logger.error("Read only user attempting to create new request");
            throw new SGEx_Forbidden("Read only user cannot create new request");
        }

        String barCreated = "";
        BarJsonFormat format = getFormat(json);

        if (format == BarJsonFormat.ADE) {
            int protocolVersion = getAdeProtocolVersion(json);

            // Only ADE versions above 1 are refused: "2" throws, while "1" and unreadable or
            // missing versions (-1) go on to creation.
            if (protocolVersion > 1) {
                throw new IllegalArgumentException("An error occurred: Platform services required.");
            }
        }

        // Unknown formats fail here, before any analysis service is called. For the two known
        // formats, the reference check runs first, so an oversized reference stops creation before
        // anything is created.
        switch (format) {
            case Legacy:
                verifyRefsAndFilenames(json, BarJsonFormat.Legacy);
                barCreated = barAnalysisService.create(json, clientData);
                break;
            case ADE:
                verifyRefsAndFilenames(json, BarJsonFormat.ADE);
                barCreated = adeBarAnalysisService.create(json, clientData);
                break;
            default:
                throw new IOException("Unknown Json format");
        }

        // The limit is looked up per client id after the run is created and is passed on to build
        // the upload descriptor.
        long uploadLimitBytes = barApiServices.getUploadLimit(tokenInfo.getClientId());
        logger.info("Upload limit check for user {} with client id {} returned {}", tokenInfo.getUserId(), tokenInfo.getClientId(), uploadLimitBytes);
        UploadBarTo uploadBar = barFormatterServices.createJsonForUpload(barCreated, uploadLimitBytes);
        // The upload API base URL is set before storing, so the locally saved record carries the
        // endpoint to upload to.
        uploadBar.uploadApiUrl = clientData.upload_api_base_url;
        accountManager.storeUploadBarDataLocally(uploadBar);

        console.info("Run successfully created with id " + uploadBar.id);
        return uploadBar.id;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void verifyRefsAndFilenames(String json, BarJsonFormat format) throws JsonProcessingException, OversizedRefException, NamingConventionException {
        Map<?, ?> bar = mapper.readValue(json, Map.class);
        List<String> refs;
        List<String> filenames = new ArrayList<>();

        try {
            switch (format) {
                case Legacy:
                    refs = ((ArrayList<?>) bar.get("analyses")).stream().map(m -> (String) ((LinkedHashMap<?, ?>) m).get("user_ref")).collect(Collectors.toList());
                    break;
                case ADE:
                    List<LinkedHashMap<?, ?>> anas = ((ArrayList<?>) ((LinkedHashMap<?, ?>) bar.get("request")).get("analyses")).stream().map(a -> (LinkedHashMap<?, ?>) a).collect(Collectors.toList());
                    refs = (List) anas.stream().map(a -> ((LinkedHashMap<?, ?>) a.get("definition")).get("userRef")).collect(Collectors.toList());

                    for (LinkedHashMap<?, ?> ana : anas) {
                        filenames.addAll(((List<?>) ana.get("files")).stream()
                                .map(a -> ((LinkedHashMap<?, ?>) a).get("definition"))
                                .map(a -> ((LinkedHashMap<?, ?>) a).get("name"))
                                .map(a -> (String) a).collect(Collectors.toList()));
                    }

                    verifyNamingConvention(filenames);
                    break;
                default:
                    // create only passes Legacy or ADE, so this branch leaves the list empty and
                    // nothing is rejected.
                    refs = new ArrayList<>();
                    break;
            }
        } catch (NamingConventionException n) {
            throw n;
        } catch (Exception ignored) {
            return;
        }

        // Every reference longer than the limit is collected, so one exception reports all
        // offenders, for example "refA, refB".
        List<String> oversizedRefs = refs.stream().filter(r -> r.length() > MAX_LENGTH_PATIENT_REF).collect(Collectors.toList());
        if (!oversizedRefs.isEmpty()) throw new OversizedRefException(String.join(", ", oversizedRefs));
    }
}
