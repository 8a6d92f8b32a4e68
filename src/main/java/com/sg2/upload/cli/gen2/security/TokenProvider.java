/*
 * Builds the TokenInfo that callers use to reach the platform for the current account. When the
 * IAM client reports a login, it takes an account-audience session for the requested client. From
 * that session's access token it reads the service endpoint, the service URLs and a read-only
 * role, and it fetches a separate admin-audience token. Otherwise it copies the stored values from
 * the account's local client data. Any failure on the IAM path is rethrown as an IAM login
 * exception rather than falling back to local data.
 */
package com.sg2.upload.cli.gen2.security;

import com.nimbusds.jose.shaded.json.JSONArray;
import com.nimbusds.jose.shaded.json.JSONObject;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.sg2.commons.lib.exceptions.SGEx_IAMLoginIssue;
import com.sg2.ddm.iam.sdk.IAMClient;
import com.sg2.ddm.iam.sdk.IAMOptions;
import com.sg2.ddm.iam.sdk.ServiceAudience;
import com.sg2.ddm.iam.sdk.ServiceSession;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.ServiceUrlLocator;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenProvider {
	public static final String IAM_CLIENT = "client";
	public static final String IAM_CLIENT_ID = "id";
	public static final String SGA = "SGA";

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenProvider.class);
	private final AccountManager accountManager;
	private final IAMOptions iamOptions;
	private final ServiceUrlLocator serviceUrlLocator;

	@Inject
	public TokenProvider(AccountManager accountManager, IAMOptions iamOptions, ServiceUrlLocator serviceUrlLocator) {
		this.accountManager = accountManager;
		this.iamOptions = iamOptions;
		this.serviceUrlLocator = serviceUrlLocator;
	}

	/**
	 * Returns the "id" field of the token's "client" claim as a Long, whether it is stored as a
	 * number or a digit string; a missing "client" claim or a malformed token gives null instead
	 * of an exception.
	 */
	static Long getClientIdFromClaims(String jwtToken) {
		try {
			JWT jwt = JWTParser.parse(jwtToken);
			final Map<String, Object> claims = jwt.getJWTClaimsSet().getClaims();

			if (!claims.containsKey(IAM_CLIENT)) {
				LOGGER.error("No client info in jwt token");
				return null;
			}

			JSONObject clientNode = (JSONObject) claims.get(IAM_CLIENT);

			return Long.valueOf(clientNode.get(IAM_CLIENT_ID).toString());
		} catch (ParseException e) {
			LOGGER.error("Error parsing jwt token", e);
			return null;
		}
	}

	/**
	 * A client id of 0, or no client data at all, means no particular client is asked for: 0
	 * becomes Optional.empty(), while 57 becomes Optional.of(57L).
	 */
	public TokenInfo getTokenInfo() {
		final long clientId = Optional.ofNullable(accountManager.currentAccount().clientData)
				.map(clientData -> clientData.client_id)
				.orElse(0L);

		return getTokenInfo(Optional.ofNullable(clientId != 0 ? clientId : null));
	}

	/**
	 * Retrieves the token information for the specified client ID.
	 *
	 * @param clientId Optional client ID.
	 * @return TokenInfo object containing the token information.
	 */
	public TokenInfo getTokenInfo(Optional<Long> clientId) {
		final var iamClient = iamOptions.getIAMClient();

		try {
			if (iamClient.isLoggedIn()) {
				LOGGER.info("Using IAM token");
				LOGGER.info("Requested client id: {}", clientId.orElse(null));
				// The requested client id, possibly empty, selects which client the account
				// session is issued for.
				final var serviceSession = iamClient.getServiceSession(ServiceAudience.WellKnown.account, clientId);
				final var accessToken = serviceSession.getTokens().getAccessToken();
				// The client id given by the session wins; the "client" claim in the access token
				// is the fallback, read only when the session has no id.
				final var clientIdFromToken = serviceSession.getClient().orElseGet(() -> getClientIdFromClaims(accessToken));
				final var userId = serviceSession.getUserId().orElse(null);
				LOGGER.debug("IAM access token acquired");

				// These stay null, and readonly stays true, when the access token's claims can't
				// be parsed; the SGP user name, BAR base URL and DDM host are never filled on this
				// path.
				String sgaTarget = null;
				String url_sga = null;
				String source_sga = null;
				String url_sgp = null;
				String username_sgp = null;
				String bar_api_base_url = null;
				String ddmHost = null;
				boolean readonly = true;
				String admintoken = null;

				final Map<String, Object> claims = getClaimsFromToken(accessToken);

				if (claims != null) {
					// The casts need the claims to carry a client object holding a serviceEndpoint
					// object; a missing or differently shaped node throws here and surfaces as the
					// login exception below.
					final JSONObject clientNode = (JSONObject) claims.get(IAM_CLIENT);
					final JSONObject serviceEndpointNode = (JSONObject) clientNode.get("serviceEndpoint");

					source_sga = serviceEndpointNode.get("source").toString();
					sgaTarget = source_sga;
					url_sga = serviceEndpointNode.get("url").toString();

					final var jsonArray = (JSONArray) claims.get("service_infos");

					url_sgp = getServiceUrl(jsonArray, "SGP");
					// The SGA URL read from serviceEndpoint is replaced by the SGA entry of
					// service_infos, and becomes null when that list has no such entry.
					url_sga = getServiceUrl(jsonArray, "SGA");

					final var rolesJsonArray = (List<String>) claims.get("roles");
					readonly = isReadOnly(rolesJsonArray);
					// The admin token comes from a second session for the admin audience,
					// requested with no client id.
					admintoken = iamOptions.getIAMClient().getServiceSession(ServiceAudience.WellKnown.admin, Optional.empty()).getTokens().getAccessToken();
				}

				return TokenInfo.createTokenInfo(accessToken, clientIdFromToken, userId, sgaTarget, url_sga, source_sga, url_sgp, username_sgp, bar_api_base_url, ddmHost, readonly, admintoken);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to verify login status", e);
			throw new SGEx_IAMLoginIssue("IAM Login Issue", e.getMessage());
		}

		// Reached only when the IAM client is not logged in.
		LOGGER.info("DDM auth token used");
		final var userClientAccount = accountManager.currentAccount();
		final var clientData = userClientAccount.clientData;

		// The stored SGA token fills both the access token slot and the admin token slot.
		return TokenInfo.createTokenInfo(clientData.token_sga,
				clientData.client_id,
				clientData.user_id,
				clientData.tokenSgaTarget,
				clientData.url_sga,
				clientData.source_sga,
				clientData.url_sgp,
				clientData.username_sgp,
				clientData.bar_api_base_url,
				clientData.ddmHost,
				clientData.readonly,
				clientData.token_sga);
	}

	/**
	 * Returns the URL of the first entry whose "type" matches the service name ignoring case, so
	 * "sgp" matches SGP; null when no entry matches.
	 */
	private String getServiceUrl(JSONArray jsonArray, String service) {
		for (var object : jsonArray) {
			var jsonObject = (JSONObject) object;
			if (jsonObject.containsKey("type") && jsonObject.get("type").toString().equalsIgnoreCase(service)) {
				return jsonObject.get("url").toString();
			}
		}
		return null;
	}

	/**
	 * A single "RO" role, in any case, makes the token read-only, even alongside other roles.
	 */
	private boolean isReadOnly(List<String> rolesJsonArray) {
		for (String role : rolesJsonArray) {
			if ("RO".equalsIgnoreCase(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param sga token de sga
	 */
	private Map<String, Object> getClaimsFromToken(String sga) {
		try {
			JWT jwt = JWTParser.parse(sga);
			return jwt.getJWTClaimsSet().getClaims();
		} catch (ParseException e) {
			LOGGER.error("Error parsing jwt token", e);
			return null;
		}
	}
}
