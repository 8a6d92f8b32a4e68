/*
 * Answers whether two named toggles are on for the current client by asking a remote toggle
 * service over HTTP. Each public check goes through a retry wrapper around a single lookup. The
 * lookup takes the client id and region from the token provider and the base URL from the
 * account's client data, and sends the token, tenant and the client's MAC address as headers. The
 * lookup reports false for non-200 replies, I/O failures and unknown toggle names, and the wrapper
 * turns any exception that still escapes into false, so callers never see an error.
 */
package com.sg2.upload.cli.gen2.featuretoggle;

import com.sg2.commons.lib.tools.RetryUtils;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;

import io.micronaut.context.annotation.Value;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureToggleServiceImpl implements FeatureToggleService {

	private static final Logger logger = LoggerFactory.getLogger(FeatureToggleServiceImpl.class);

	private final AccountManager accountManager;

	public static final String PLATFORM_SERVICES_FEATURE_TOGGLE = "UPLV2";
	public static final String SERIAL_NUMBER_FEATURE_TOGGLE = "SERIAL_NO";

	@Value("${sg2-api.base-url}")
	String apiBaseUrl;

	@Value("${sg2-api.max-attempts}")
	int maxAttempts;

	/**
	 * Read as seconds, since the retry call passes TimeUnit.SECONDS with it.
	 */
	@Value("${sg2-api.initial-delay}")
	long initialDelay;

	private final TokenProvider tokenProvider;

	@Inject
	public FeatureToggleServiceImpl(AccountManager accountManager, TokenProvider tokenProvider) {
		this.accountManager = accountManager;
		this.tokenProvider = tokenProvider;
	}

	@Override
	public boolean isGen2Activated() {
		final var toggleActivated = isFeatureToggleActivatedWithRetry(PLATFORM_SERVICES_FEATURE_TOGGLE);
		logger.debug("Platform services feature toggle is activated: {}", toggleActivated);
		return toggleActivated;
	}

	@Override
	public boolean isSerialNumberFeatureToggleActivated() {
		return isFeatureToggleActivatedWithRetry(SERIAL_NUMBER_FEATURE_TOGGLE);
	}

	/**
	 * Exceptions thrown by the lookup, such as an IAM login failure from the token provider, are
	 * left to the retry helper; whatever still escapes it is logged and reported as false.
	 */
	private boolean isFeatureToggleActivatedWithRetry(String featureToggle) {
		try {
			return RetryUtils.retryWithBackoff(() -> isFeatureToggleActivated(featureToggle), maxAttempts, initialDelay, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("Error while getting feature toggle activation status. Defaulting to false", e);
			return false;
		}
	}

	private boolean isFeatureToggleActivated(String featureToggle) {
		final var userClientAccount = accountManager.currentAccount();
		final var clientData = userClientAccount.clientData;
		final var tokenInfo = tokenProvider.getTokenInfo();

		final var path = clientData.getBaseUrl();
		final var clientId = tokenInfo.getClientId();

		// The service is sent a three-letter region, so "FR" from the token becomes "FRA".
		final var regionCode = convertRegionCode(tokenInfo.getSource_sga());

		final String endpoint;
		// Only the two known toggle names build a URL; for instance UPLV2 with client 42 and
		// region FRA gives {base}/api/core/toggle-service/v1/toggle/activated/UPLV2/42/FRA.
		if (PLATFORM_SERVICES_FEATURE_TOGGLE.equals(featureToggle)) {
			endpoint = String.format("%s/api/core/toggle-service/v1/toggle/activated/UPLV2/%d/%s", path, clientId, regionCode);
		} else if (SERIAL_NUMBER_FEATURE_TOGGLE.equals(featureToggle)) {
			endpoint = String.format("%s/api/core/toggle-service/v1/toggle/activated/SERIAL_NO/%d/%s", path, clientId, regionCode);
		} else {
			logger.error("Unknown feature toggle: {}", featureToggle);
			return false;
		}

		logger.info("[CLIENT {}] Inquiry about {} feature toggle activation, endpoint: {}", clientId, featureToggle, endpoint);

		Request request = new Request.Builder().url(endpoint).header("no-cache", "no-cache").header("X-Auth-Token", tokenInfo.getToken()).header("X-Auth-Tenant", String.valueOf(clientId)).header("X-Auth-UUID", clientData.mac_address).get().build();

		// The try-with-resources closes the response, and with it the body, on every path
		// including the error branch.
		try (Response response = SG2HttpOkhttpHelper.getLongRunningHttpClient().newCall(request).execute()) {
			logger.info("http response code = {}", response.code());
			if (response.code() == 200) {
				String responseBody = response.body().string();
				logger.info("[CLIENT {}] Inquiry about {} feature toggle activation, response: {}", clientId, featureToggle, responseBody);
				// Only a body reading "true", ignoring case, counts as activated; any other text,
				// such as "yes" or "1", yields false.
				return Boolean.parseBoolean(responseBody);
			} else {
				logger.error("Error response from {} feature toggle activation endpoint: {}", featureToggle, response.body().string());
				return false;
			}
		} catch (IOException e) {
			logger.error("Error while getting or parsing the response from the {} feature toggle activation endpoint: {}", featureToggle, e.getMessage());
			logger.info("[CLIENT {}] Failed to get {} feature toggle activation status, defaulting to false", clientId, featureToggle );
		}
		return false;
	}

	/**
	 * Maps only "FR" to "FRA"; any other code, null included, is returned as is.
	 */
	String convertRegionCode(String regionCode) {
		if ("FR".equals(regionCode)) {
			return "FRA";
		}
		return regionCode;
	}
}
