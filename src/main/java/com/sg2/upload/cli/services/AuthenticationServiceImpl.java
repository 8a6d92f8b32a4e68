package com.sg2.upload.cli.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.commons.lib.tools.MacAddress;
import com.sg2.ddm.client.exceptions.SGEx_DdmSvcAuthError;
import com.sg2.ddm.client.services.DdmLoginServices;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.ddm.client.to.DdmAuth;
import com.sg2.ddm.client.to.DdmSgpInfoTO;
import com.sg2.ddm.client.to.Token;
import com.sg2.ddm.client.to.TokenKind;
import com.sg2.ddm.client.to.svc.Account;
import com.sg2.ddm.client.to.svc.Client;
import com.sg2.ddm.client.to.svc.Role;
import com.sg2.ddm.client.to.svc.SVCUser;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.ServiceUrlLocator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S2068")
public class AuthenticationServiceImpl implements AuthenticationService {
	private static final Logger logger = LoggerFactory.getLogger(AuthenticationServiceImpl.class);
	public static final String JSON_IS = "JSON is = \n{}";
	public static final String TOKEN_REQUEST_CODE = "TOKEN request Code = {}";
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final DdmLoginServices ddmLoginServices;
	private final ClientLocalDataServices clientLocalDataServices;
	private final ServiceUrlLocator serviceUrlLocator;

	@Inject
	public AuthenticationServiceImpl(final DdmLoginServices ddmLoginServices, final ClientLocalDataServices clientLocalDataServices, ServiceUrlLocator serviceUrlLocator) {
		this.ddmLoginServices = ddmLoginServices;
		this.serviceUrlLocator = serviceUrlLocator;
		this.clientLocalDataServices = clientLocalDataServices;
	}

	/**
	 * Picks the first account flagged main that is active and not expired; throws
	 * SGEx_Unauthorized when none matches, including on an empty list.
	 */
	private static Client getMainAccountClient(final List<Account> accounts) {
		return accounts.stream()
				.filter(account -> account.main && !account.isExpired() && account.isActive())
				.findFirst()
				.orElseThrow(() -> new SGEx_Unauthorized("No activated main account found"))
				.client;
	}

	/**
	 * Matches the salesforceId by its decimal string form, so 42 only matches a client whose
	 * salesforceId is exactly "42" (no leading zeros); throws SGEx_Unauthorized when no active,
	 * unexpired account matches.
	 */
	private static Client getClient(final List<Account> accounts, final long salesforceId) {
		return accounts.stream()
				.filter(account -> account.client.salesforceId.equals(String.valueOf(salesforceId)) && !account.isExpired() && account.isActive())
				.findFirst()
				.orElseThrow(() -> new SGEx_Unauthorized("No active account found related to the client " + salesforceId))
				.client;
	}

	/**
	 * True if any account of the given client carries a role coded "RO", case ignored; an account
	 * list with no such account gives false.
	 */
	static boolean isReadOnly(final long clientId, final List<Account> accounts) {
		boolean readonly = false;
		for (final Account account : accounts) {
			if (account.client.id == clientId) {
				for (final Role role : account.roles) {
					if ("RO".equalsIgnoreCase(role.code)) {
						readonly = true;
						break;
					}
				}
			}
		}
		return readonly;
	}

	/**
	 * Attempt to log a user into SG2 DDM with the following credentials
	 * and store a session, with the valid sga token associated to it
	 * @param user the user's name to log in with
	 * @param password the user's password to log in with
	 * @param grid the grid code to validate the password
	 * @param coords the coordinates from the grid referred to earlier
	 * @param ddmUrl the DDM Url to log to
	 */
	@Override
	public void loginMainAccount(final String user, final String password, final String grid, final char[] coords, final String ddmUrl) {
		final DdmAuth ddmAuth = ddmLoginServices.login(user, password, coords, grid, ddmUrl);
		// Local auth data is cleared only after the DDM login call returns, so a failed login
		// throws before anything stored is touched; from here on the stored session stays reset if
		// token creation or session lookup fails.
		this.clientLocalDataServices.resetAuth();
		// The token requests service "SGA" with these four roles; its key and target service
		// become the credentials for the following DDM user and SGP info calls.
		final Token appToken = createApplicationToken("SGA", ddmAuth.cookie, new String[]{"SGA_UPLOAD", "DDM", "ROLE_DDM", "TK_REVOKE"}, ddmUrl);

		// Builds the session for the main account; throws SGEx_Unauthorized if the user has no
		// active main account.
		final Map<String, String> toStore = getSession(ddmAuth.user_id, this.clientLocalDataServices.get_mac_address(), appToken.key, appToken.target.service, ddmUrl);
		setupLocalMainClientData(ddmAuth.user_id, appToken, toStore);
		for (final Map.Entry<String, String> entry : toStore.entrySet()) {
			logger.debug("Storing {} = {}", entry.getKey(), entry.getValue());
		}
	}

	@Override
	public LocalClientData loginAndConnect(final String username, final String password, final String gridToken, final char[] coords, final long salesforceId, final String ddmHost) {
		final DdmAuth ddmAuth = ddmLoginServices.login(username, password, coords, gridToken, ddmHost);

		// Reuses the SGA token and target already stored by loginMainAccount, so the main account
		// must have logged in first; the lookup then picks the account whose client salesforceId
		// matches, not the main one.
		final Map<String, String> toStore = getSession(ddmAuth.user_id, salesforceId, this.clientLocalDataServices.get_mac_address(), this.clientLocalDataServices.get().token_sga, this.clientLocalDataServices.get().tokenSgaTarget, ddmHost);
		// baseLocalClientData is only returned, never stored
		final LocalClientData baseLocalClientData = getBaseLocalClientData(ddmAuth.user_id, toStore);
		// The SGA token is requested for the selected client id, so it differs from the main
		// account token even though the stored target is reused below.
		baseLocalClientData.token_sga = ddmLoginServices.getToken(baseLocalClientData.client_id, ddmAuth.cookie, this.clientLocalDataServices.get_mac_address(), "SGA", ddmHost);
		baseLocalClientData.mac_address = this.clientLocalDataServices.get_mac_address();
		baseLocalClientData.tokenSgaTarget = this.clientLocalDataServices.get().tokenSgaTarget;
		return baseLocalClientData;
	}

	/**
	 * Called when the user logged in successfully, collect all the data for the session and store it
	 * @param userId the user Id as sent from the server at login
	 * @param appToken the application token created from the service at login
	 * @param toStore a list of attributes to store in the data file
	 */
	public void setupLocalMainClientData(final long userId, final Token appToken, final Map<String, String> toStore) {
		// Overwrites the stored client data as a whole, so fields not set here are not carried
		// over from earlier data.
		LocalClientData mainClientData = getBaseLocalClientData(userId, toStore);
		mainClientData.token_sga = appToken.key;
		mainClientData.tokenSgaTarget = appToken.target.service;
		this.clientLocalDataServices.set(mainClientData);
	}

	public LocalClientData getBaseLocalClientData(final long userId, final Map<String, String> toStore) {
		LocalClientData clientData = new LocalClientData();
		clientData.user_id = userId;
		// Throws NumberFormatException if "client_id" is missing or not numeric; the maps built by
		// getSession always set it.
		clientData.client_id = Long.parseLong(toStore.get("client_id"));
		// The MAC address is read from the host here, independent of the value passed to the DDM
		// calls.
		clientData.mac_address = MacAddress.get();
		String sgaOriginSource = toStore.get("sga_origin_source");
		clientData.bar_api_base_url = this.serviceUrlLocator.getBarApiBaseUrl(sgaOriginSource);
		clientData.upload_api_base_url = this.serviceUrlLocator.getUploadApiBaseUrl(sgaOriginSource);
		clientData.ddm_file_svc_upload_url = this.serviceUrlLocator.getFileServiceHost();
		clientData.base_url = this.serviceUrlLocator.getApiBaseUrl(sgaOriginSource);
		clientData.default_base_url = this.serviceUrlLocator.getDefaultUrl();
		clientData.url_sga = toStore.get("sga_url");
		clientData.source_sga = sgaOriginSource;
		clientData.url_sgp = toStore.get("sgp_url");
		clientData.username_sgp = toStore.get("sgp_username");
		clientData.ddmHost = toStore.get("ddm_host");
		// Boolean.valueOf yields false for a missing key or any text other than "true" in any
		// case.
		clientData.readonly = Boolean.valueOf(toStore.get("readonly"));
		return clientData;
	}

	@Override
	public Map<String, String> getSession(final long userId, final String macAddress, final String jwt, final String service, final String ddmUrl) {
		final SVCUser user = getUser(userId, jwt, macAddress, service, ddmUrl);
		final Client sgaInfo = getMainAccountClient(user.accounts);
		return getSession(sgaInfo, macAddress, jwt, service, ddmUrl, user.accounts);
	}

	@Override
	public Map<String, String> getSession(final long userId, final long salesforceId, final String macAddress, final String jwt, final String service, final String ddmUrl) {
		final SVCUser user = getUser(userId, jwt, macAddress, service, ddmUrl);
		final Client sgaInfo = getClient(user.accounts, salesforceId);
		return getSession(sgaInfo, macAddress, jwt, service, ddmUrl, user.accounts);
	}

	/**
	 * Shared by both public getSession variants; the SGP info call runs first so a DDM failure
	 * throws before any entry is built.
	 */
	private Map<String, String> getSession(final Client sgaInfo, final String macAddress, final String jwt, final String service, final String ddmHost, final List<Account> accounts) {
		// Keys written here are the ones getBaseLocalClientData reads back, so both must be
		// renamed together.
		final Map<String, String> toStore = new HashMap<>(10);
		final long clientId = sgaInfo.id;
		final DdmSgpInfoTO sgpInfo = get_client_sgp_info(clientId, jwt, service, macAddress, ddmHost);

		toStore.put("client_id", String.valueOf(clientId));
		toStore.put("sga_url", sgaInfo.origin.url);
		toStore.put("sga_origin_source", sgaInfo.origin.source);
		// String.valueOf turns a null url or username into the text "null" rather than leaving the
		// entry null.
		toStore.put("sgp_url", String.valueOf(sgpInfo.url));
		toStore.put("sgp_username", String.valueOf(sgpInfo.username));
		toStore.put("ddm_host", String.valueOf(ddmHost));
		toStore.put("readonly", String.valueOf(isReadOnly(clientId, accounts)));
		return toStore;
	}

	/**
	 * Get the SGP information of the given client from the DDM service
	 * @param clientId the client Id to get the information for
	 * @param jwt the authenticated session JWT
	 * @param service the name of the SG2 service
	 * @param macaddress the MAC address of the originating host
	 * @param ddmHost the DDM host to connect to
	 * @return the SGPInfo POJO, throws an exception if any error occurs while retrieving
	 */
	@Override
	public DdmSgpInfoTO get_client_sgp_info(final long clientId, final String jwt, final String service, final String macaddress, final String ddmHost) {
		final String endpoint = ddmHost + "/ddm/svc/client/" + clientId + "/sgpinfo";

		Request request = new Request.Builder()
				.url(endpoint)
				.header("Cache-Control", "no-cache")
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.header("X-Auth-DDM", service)
				.header("X-Auth-Token", jwt)
				.header("X-Auth-UUID", macaddress)
				.get()
				.build();
		// Any status other than 200, or an IO or JSON mapping failure, ends in
		// SGEx_DdmSvcAuthError below; the try-with-resources closes the response in every case.
		try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
			logger.debug(TOKEN_REQUEST_CODE, response.code());
			if (response.code() == 200) {
				final String jsonOutput = response.body().string();
				logger.debug(JSON_IS, jsonOutput);
				// Unknown JSON properties are ignored because the mapper disables
				// FAIL_ON_UNKNOWN_PROPERTIES.
				final DdmSgpInfoTO sgpInfo = mapper.readValue(jsonOutput, DdmSgpInfoTO.class);
				logger.debug(sgpInfo.toString());
				return sgpInfo;
			}
		} catch (IOException ioe) {
			logger.warn("Could not reach endpoint : {}", endpoint);
		}
		throw new SGEx_DdmSvcAuthError("Could not obtain token from DDM SVC service");
	}

	/**
	 * Get the DDM user from DDM user service for the authenticated user in SG2
	 * @param userId the user Id to get
	 * @param jwt the authenticated session JWT
	 * @param macaddress the MAC address of the originating host
	 * @param service the name of the SG2 service
	 * @param ddmHost the DDM host to connect to
	 * @return the SVCUser POJO, throws an exception if any error occurs while retrieving
	 */
	@SuppressWarnings("squid:S3655")
	public SVCUser getUser(final long userId, final String jwt, final String macaddress, final String service, final String ddmHost) {
		final String endpoint = ddmHost + "/ddm/svc/user/" + userId;

		Request request = new Request.Builder()
				.url(endpoint)
				.header("no-cache", "no-cache")
				.header("Accept", "application/json")
				.header("X-Auth-DDM", service)
				.header("X-Auth-Token", jwt)
				.header("X-Auth-UUID", macaddress)
				.get()
				.build();

		// A non-200 status falls through the try block to the exception thrown after it.
		try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
			logger.debug("headers: {}", request.headers().names());
			if (response.code() == 200) {
				final String jsonOutput = response.body().string();
				logger.debug(JSON_IS, jsonOutput);
				final SVCUser user = mapper.readValue(jsonOutput, SVCUser.class);
				logger.info("User {} successfully loaded from ddm", userId);
				return user;
			}
		} catch (IOException ioe) {
			logger.warn("Could not reach endpoint : {}", endpoint, ioe);
		}
		throw new SGEx_DdmSvcAuthError("Could not load user DDM SVC service:" + endpoint);
	}

	/**
	 * To get a JWT token for a specific service from the DDM admin service
	 * @param service the service one wants to get the token for
	 * @param cookie the cookie returned from the login from DDM
	 * @param roles the authorized roles one demands the token for
	 * @param ddmHost the DDM host to connect to
	 * @return the associated Token
	 */
	@SuppressWarnings("squid:S3655")
	private Token createApplicationToken(final String service, String cookie, String[] roles, final String ddmHost) {
		final String endpoint = ddmHost + "/ddm/admin/json/token/create";
		TokenKind token_kind = new TokenKind();
		token_kind.service = service;
		token_kind.roles = Arrays.asList(roles);

		RequestBody requestBody;
		try {
			// Serialization happens before the request is built, so a mapping failure surfaces as
			// SGEx_InternalError rather than a DDM error.
			requestBody = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"),
					mapper.writeValueAsString(token_kind));
		} catch (JsonProcessingException e) {
			throw new SGEx_InternalError("JSON parsing error before creating application token", e);
		}

		Request request = new Request.Builder()
				.url(endpoint)
				.header("Cache-Control", "no-cache")
				.header("Content-Type", "application/json")
				.header("Cookie", cookie)
				.post(requestBody)
				.build();
		// Only status 200 yields a Token; anything else, including IO failure, throws
		// SGEx_DdmSvcAuthError.
		try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
			logger.debug(TOKEN_REQUEST_CODE, response.code());
			if (response.code() == 200) {
				final String jwt = response.body().string();
				logger.debug("Application token received");
				return mapper.readValue(jwt, Token.class);
			}
		} catch (IOException ioe) {
			logger.warn("Could not reach endpoint : {}", endpoint);
		}
		throw new SGEx_DdmSvcAuthError("Could not obtain application token from DDM ADMIN service");
	}
}
