/*
 * Loads the current user from the DDM service over HTTP and turns the result into CLI-facing user
 * and pipeline data. requestUserInfo takes the account's client data and the tokens from injected
 * providers, sends a GET for that user id and parses the JSON into SVCUser. getUserInfo and
 * getUserPipelines each call it, so each of them makes a fresh request. getUserInfo merges the
 * response with locally stored client data, token values and a feature toggle, and
 * getUserPipelines maps the client's active pipelines to PipelineCharacteristics.
 */
package com.sg2.upload.cli.user;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.ddm.client.exceptions.SGEx_DdmSvcAuthError;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.ddm.client.to.svc.ClientPipeline;
import com.sg2.ddm.client.to.svc.Pipeline;
import com.sg2.ddm.client.to.svc.SVCUser;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.FastAndRoughStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoServiceImpl implements UserInfoService {

    private static final Logger logger = LoggerFactory.getLogger(UserInfoServiceImpl.class);

    /**
     * Shared by all calls; unknown JSON properties are ignored, so extra fields in the service
     * response do not fail parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AccountManager accountManager;

    private final TokenProvider tokenProvider;

    private final FeatureToggleService toggleService;

    @Inject
    public UserInfoServiceImpl(AccountManager accountManager, TokenProvider tokenProvider, FeatureToggleService toggleService) {
        this.accountManager = accountManager;
        this.tokenProvider = tokenProvider;
        this.toggleService = toggleService;
    }

    /**
     * Copies fields one-to-one and keeps input order; an empty list gives an empty list. If any
     * nested part (analysisType, kit, sequencer, experimentType) is null, the dereference throws
     * NullPointerException.
     */
    static List<PipelineCharacteristics> mapToCharacteristics(List<ClientPipeline> clientPipelines) {
        List<PipelineCharacteristics> pipelineCharacteristicsList = new ArrayList<>();
        for (ClientPipeline clientPipeline : clientPipelines) {
            PipelineCharacteristics pipelineCharacteristics = new PipelineCharacteristics();
            Pipeline pipeline = clientPipeline.pipeline;
            pipelineCharacteristics.pipelineId = pipeline.id;
            pipelineCharacteristics.pipelineName = pipeline.name;
            pipelineCharacteristics.analysisTypeCode = pipeline.analysisType.code;
            pipelineCharacteristics.kitCode = pipeline.kit.code;
            pipelineCharacteristics.sequencerId = pipeline.sequencer.id;
            pipelineCharacteristics.sequencerCode = pipeline.sequencer.code;
            pipelineCharacteristics.experimentTypeCode = pipeline.experimentType.code;
            pipelineCharacteristics.isPaired = pipeline.paired;
            pipelineCharacteristics.analysisTypeID = pipeline.analysisType.id;
            pipelineCharacteristicsList.add(pipelineCharacteristics);
        }
        return pipelineCharacteristicsList;
    }

    /*
    Retrieve information also from local client data.
     */
    @Override
    public UserInfo getUserInfo() {
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        SVCUser user = requestUserInfo();
        UserInfo userInfo = new UserInfo();
        userInfo.userId = user.id;
        userInfo.loginUsername = user.loginUsername;
        userInfo.clientId = user.client.id;
        // Reads client data from local storage rather than from the account used by
        // requestUserInfo.
        LocalClientData lcd = FastAndRoughStorage.get().data_read();
        if (lcd.bar_api_base_url != null) {
            // Keeps everything before "api/bar", e.g. "host/api/bar/v1" gives "host/". The URL
            // must contain "api/bar", otherwise indexOf returns -1 and substring throws. A null
            // URL leaves baseUrl unset.
            userInfo.baseUrl = lcd.bar_api_base_url.substring(0, lcd.bar_api_base_url.indexOf("api/bar"));
        }
        userInfo.fileServiceHost = lcd.ddm_file_svc_upload_url;
        userInfo.jwt = tokenInfo.getToken();
        userInfo.sgaSource = tokenInfo.getSource_sga();
        // Any failure of the toggle lookup is logged and read as false, so user info is still
        // returned.
        try {
            userInfo.usePlatformServices = toggleService.isGen2Activated();
        } catch (Exception e) {
            logger.error("Error while getting feature toggle activation status. Defaulting to false", e);
            userInfo.usePlatformServices = false;
        }
        return userInfo;
    }

    @Override
    public List<PipelineCharacteristics> getUserPipelines() {
        SVCUser svcUser = requestUserInfo();
        // Only active pipelines are kept, and their count is logged before mapping.
        List<ClientPipeline> activeClientPipelines = svcUser.client.activeClientPipelines();
        logger.info("{} activated pipelines", activeClientPipelines.size());
        return mapToCharacteristics(activeClientPipelines);
    }

    @Override
    public SVCUser requestUserInfo() {
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        // The admin token goes in X-Auth-Token, while the SGA target token and the stored MAC
        // address fill X-Auth-DDM and X-Auth-UUID.
        String jwt = tokenInfo.getTokenAdmin();
        long userId = tokenInfo.getUserId();
        String ddmHost = clientData.ddmHost;
        String macAddress = clientData.mac_address;
        String tokenSgaTarget = tokenInfo.getTokenSgaTarget();
        // ddmHost is used as given, so for userId 42 the URL is ddmHost followed by
        // /ddm/svc/user/42.
        String endpoint = ddmHost + "/ddm/svc/user/" + userId;
        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Accept", "application/json")
                .header("X-Auth-DDM", tokenSgaTarget)
                .header("X-Auth-Token", jwt)
                .header("X-Auth-UUID", macAddress)
                .get()
                .build();
        // Try-with-resources closes the response on every path, which releases the connection.
        try (
                Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()
        ) {
            logger.debug("headers: {}", request.headers().names());
            // Only status 200 is parsed; any other status skips the block and reaches the throw
            // below.
            if (response.code() == 200) {
                String json_output = response.body().string();
                logger.debug("JSON is = \n{}", json_output);
                SVCUser svcUser = MAPPER.readValue(json_output, SVCUser.class);
                logger.info("User {} successfully loaded from ddm", userId);
                return svcUser;
            }
        } catch (IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint, e);
        }
        // Reached on a non-200 status or an IOException, so callers get either a parsed user or
        // this exception, never null.
        throw new SGEx_DdmSvcAuthError("Could not load user DDM SVC service:" + endpoint);
    }
}
