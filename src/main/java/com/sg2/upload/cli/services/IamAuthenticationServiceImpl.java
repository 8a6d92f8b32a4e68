/*
 * Logs the user in through an IAM device login, then builds and stores the local client
 * configuration for the resulting client. loginWithIam resets local data, runs the device login
 * with a UserInteraction from getUX, and reads the client id from TokenProvider. It then fetches
 * SGP info from the DDM service with get_client_sgp_info and writes one LocalClientData both as
 * the default record and under a client id. The successful path and a token failure end the JVM
 * with System.exit; other exceptions are only logged and printed.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.tools.MacAddress;
import com.sg2.ddm.client.exceptions.SGEx_DdmSvcAuthError;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.ddm.client.to.DdmSgpInfoTO;
import com.sg2.ddm.iam.sdk.IAMClient;
import com.sg2.ddm.iam.sdk.IAMOptions;
import com.sg2.ddm.iam.sdk.UserInteraction;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.ServiceUrlLocator;

import io.micronaut.context.annotation.Value;

import java.awt.Desktop;
import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IamAuthenticationServiceImpl implements IamAuthenticationService {
    private static final Logger logger = LoggerFactory.getLogger(IamAuthenticationServiceImpl.class);

    /**
     * Unknown JSON properties in the DDM response are ignored, so extra server fields do not break
     * parsing into DdmSgpInfoTO.
     */
    private final ObjectMapper mapper =
            new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ClientLocalDataServices clientLocalDataServices;
    private final TokenProvider tokenProvider;
    private final ServiceUrlLocator serviceUrlLocator;
    private final IAMOptions iamOptions;

    /**
     * Injected from sg2-ddm.host; used as the host for the SGP info call and also stored as
     * ddmHost.
     */
    @Value("${sg2-ddm.host}")
    private String confDdmHost;

    @Inject
    public IamAuthenticationServiceImpl(ClientLocalDataServices clientLocalDataServices,
                                        TokenProvider tokenProvider,
                                        ServiceUrlLocator serviceUrlLocator,
                                        IAMOptions iamOptions) {
        this.clientLocalDataServices = clientLocalDataServices;
        this.tokenProvider = tokenProvider;
        this.serviceUrlLocator = serviceUrlLocator;
        this.iamOptions = iamOptions;
    }


    @Override
    public void loginWithIam(boolean forced, boolean headless, Optional<Long> clientId) {
        // The IAM client is opened for this call and closed when the block exits normally or by
        // exception.
        try (IAMClient iam = iamOptions.getIAMClient()) {

            // Without forced, an existing session is reused; with it, local data is cleared and a
            // new device login runs even when already logged in.
            if (iam.isLoggedIn() && !forced) {
                System.out.println("Already logged in with IAM");
            } else {
                logger.info("Logging in with IAM forced = {}, headless = {}, clientId = {}",
                            forced, headless, clientId);

                // Local data is cleared before the new login starts, so a failed login leaves the
                // store reset rather than holding the old session's data.
                this.clientLocalDataServices.reset();
                iam.deviceLogin(getUX(headless));
                System.out.println("Login successful");
            }

            //obtain info from the token decoded
            TokenInfo tokenInfo = null;
            try {
                // Any runtime failure here ends the process with status 1, so tokenInfo is
                // non-null on the lines after this block.
                tokenInfo = tokenProvider.getTokenInfo(clientId);
                System.out.println("You're logged to IAM with client id: " + tokenInfo.getClientId());
            } catch (RuntimeException e) {
                logger.error("Error getting token info", e);
                System.err.println("Login failed: " + e.getMessage());
                System.exit(1);
            }
            // Fetch the client's SGP info from DDM
            final DdmSgpInfoTO ddmSgpInfoTO = get_client_sgp_info(
                                                tokenInfo.getClientId(),
                                                tokenInfo.getTokenAdmin(),
                                                "DDM_SVC_" + tokenInfo.getSource_sga(),
                                                MacAddress.get(),
                                                confDdmHost);



            // A fresh object is filled rather than the stored one, so only the fields set below
            // carry values and the rest keep whatever defaults LocalClientData gives them.
            final LocalClientData localClientData = new LocalClientData();

            logger.info("Setting local client data ...");
            logger.info("Client ID: {}", tokenInfo.getClientId());
            localClientData.client_id = tokenInfo.getClientId();
            localClientData.ddmHost = confDdmHost;
            localClientData.bar_api_base_url = serviceUrlLocator.getBarApiBaseUrl(tokenInfo.getSource_sga());
            localClientData.upload_api_base_url = serviceUrlLocator.getUploadApiBaseUrl(tokenInfo.getSource_sga());
            localClientData.ddm_file_svc_upload_url = serviceUrlLocator.getFileServiceHost();
            localClientData.base_url = serviceUrlLocator.getApiBaseUrl(tokenInfo.getSource_sga());
            localClientData.default_base_url = serviceUrlLocator.getDefaultUrl();
            localClientData.mac_address = MacAddress.get();
            localClientData.username_sgp = ddmSgpInfoTO.username;
            // Writes the default record first; the per-client copy below is the same object.
            this.clientLocalDataServices.set(localClientData);
            //also persist the data for the requested client id, or for the token's client id if none was given
            if (clientId.isPresent()) {
                this.clientLocalDataServices.set(localClientData, clientId);
            } else {
                this.clientLocalDataServices.set(localClientData, Optional.of(tokenInfo.getClientId()));
            }
            // Ending the process here means a successful login never returns to the caller.
            System.exit(0);
        } catch (Exception e) {
            // Reached when, for instance, the device login or the SGP lookup throws; the method
            // then returns normally without exiting.
            logger.warn("Could not login", e);
            System.err.println(e);
        }


    }

    public DdmSgpInfoTO get_client_sgp_info(final long clientId, final String jwt, final String service, final String macaddress, final String ddmHost) {

        // For clientId 42 and a ddmHost of H this builds H/ddm/svc/client/42/sgpinfo.
        final String endpoint = ddmHost + "/ddm/svc/client/" + clientId + "/sgpinfo";

        final Request request = new Request.Builder()
                .url(endpoint)
                .header("Cache-Control", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-DDM", service)
                .header("X-Auth-Token", jwt)
                .header("X-Auth-UUID", macaddress)
                .get()
                .build();

        // The response is closed when the block ends, including on the early return.
        try (final Response loginResponse = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("TOKEN request Code = {}", loginResponse.code());

            // Only 200 is parsed; any other status falls through to the throw below.
            if (loginResponse.code() == 200) {
                final String jsonOutput = loginResponse.body().string();
                logger.debug("JSON is = \n{}", jsonOutput);

                final DdmSgpInfoTO to = mapper.readValue(jsonOutput, DdmSgpInfoTO.class);
                logger.debug(to.toString());

                return to;
            }
        } catch (final IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint);
        }

        throw new SGEx_DdmSvcAuthError("Could not obtain token from DDM SVC service");
    }

    /**
     * Generate a function that either tries to launch the user's web browser or, if that fails with an error,
     * falls back to an OS command; otherwise it prints a headless login message to the standard error.
     *
     * @param headless If true, assume a headless UX, skipping the attempt to launch a web browser.
     * @return A function to point the user to the IAM login URL.
     */
    private UserInteraction getUX(boolean headless) {
        return (url) -> {
            try {
                // When headless, or when the desktop cannot browse, nothing is thrown, so the OS
                // fallback is skipped and the message at the end is printed.
                if (!headless &&
                        Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(url);
                    return;
                }
            } catch (Throwable e) {
                // The OS command is tried only after the browser call throws; on systems whose
                // name contains none of mac, nix or nux, no command runs and the message is
                // printed.
                logger.debug("Error getting UX", e);

                //do an OS exec
                final Runtime runtime = Runtime.getRuntime();
                final String myOS = System.getProperty("os.name").toLowerCase();
                try {
                    if (myOS.contains("mac")) {
                        runtime.exec("open " + url);
                        return;
                    } else if (myOS.contains("nix") || myOS.contains("nux")) {
                        runtime.exec("xdg-open " + url);
                        return;
                    }
                } catch (IOException ioException) {
                    // A failed exec is printed, and the message below still gives the user the
                    // URL.
                    ioException.printStackTrace(System.err);
                }
            }

            //nothing could be opened: print the error and continue
            System.err.printf("Please open a browser to %s, on any desktop computer, to initiate login%n", url);
        };
    }

}
