// Stand-in for the platform's outside web services, for local runs and tests: all the stand-in's state, in memory.
package com.sg2.standin;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything the stand-in knows: the seeded users, accounts, clients and product catalogue (from stubs/data.json),
 * DDM sessions and tokens, IAM device codes and refresh tokens, the key that signs IAM's JWTs, and the records
 * the platform services keep (runs, samples, patients, files, blobs...: see Records).
 */
public final class State {
    /** Where the initial data is: in the jar, else at this path (relative to the main project). */
    public static final String DATA_RESOURCE = "/standin/data.json";
    public static final Path DATA_FILE = Path.of("stubs", "data.json");

    public static final class User {
        public long id;
        public String loginUsername;
        public String password;
        public Map<String, String> gridCard;
        public List<Account> accounts = new ArrayList<>();

        /** The grid token for coords such as "B3D1E5": the card's cells in that order; null if a cell is unknown. */
        public String grid(String coords) {
            if (coords == null || coords.isEmpty() || coords.length() % 2 != 0) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < coords.length(); i += 2) {
                String cell = gridCard.get(coords.substring(i, i + 2).toUpperCase());
                if (cell == null) return null;
                sb.append(cell);
            }
            return sb.toString();
        }

        /** The first main account, or null. */
        public Account mainAccount() {
            return accounts.stream().filter(a -> a.main).findFirst().orElse(null);
        }

        /** The account on that client, or null. */
        public Account account(long clientId) {
            return accounts.stream().filter(a -> a.clientId == clientId).findFirst().orElse(null);
        }
    }

    public static final class Account {
        public long clientId;
        public boolean main;
        public boolean active;
        public boolean expired;
        public List<String> roles = new ArrayList<>();

        public boolean usable() {
            return active && !expired;
        }
    }

    public static final class Client {
        public long id;
        public String salesforceId;
        public String source;
        public boolean sequencingPartner;
        public String sgpUsername;
        public ConcurrentHashMap<String, Boolean> toggles = new ConcurrentHashMap<>();
        public List<Pipeline> pipelines = new ArrayList<>();
        /** What the BAR API answers for conf/uploader/upload-limit. */
        public long uploadLimitBytes = 171798691840L;
        /** DDM SIS purchase orders where this client is the sequencing partner. */
        public List<PurchaseOrder> purchaseOrders = new ArrayList<>();
        /** idispatch sample-upload metadata for this client (free-form objects, answered as they are). */
        public List<Map<String, Object>> dispatchSamples = new ArrayList<>();
    }

    public static final class PurchaseOrder {
        public long id;
        public String purchaseOrderNumber;
        /** A value of the client's SISPurchaseOrder.Status: created, inprogress, completed (once no item is left "created"), cancelled. */
        public volatile String status;
        public List<PurchaseOrderItem> purchaseOrderItems = new ArrayList<>();
    }

    public static final class PurchaseOrderItem {
        public long id;
        public String sisNumber;
        /** A value of the client's SISPurchaseOrderItem.Status: created (free), used (a sample has it), cancelled. */
        public volatile String status;
    }

    /** An entry of the product catalogue (sequencer, kit, experiment type). */
    public static final class Product {
        public long id;
        public String code;
        public String fullName;
    }

    /** A pipeline of the product catalogue ("sgapip"); sampleTypeId is the experiment type's id. */
    public static final class CatalogPipeline {
        public long id;
        public boolean active;
        public long kitId;
        public long analysisTypeId;
        public long sampleTypeId;
        public long sequencerId;
        public String dgName;
        public String genePanel;
        public boolean paired;
        public boolean ivdd;
    }

    public static final class Products {
        public List<Product> sequencers = new ArrayList<>();
        public List<Product> kits = new ArrayList<>();
        public List<Product> experimentTypes = new ArrayList<>();
        public List<CatalogPipeline> pipelines = new ArrayList<>();
    }

    public static final class Pipeline {
        public long id;
        public String name;
        public long analysisTypeId;
        public String analysisTypeCode;
        public String kitCode;
        public long sequencerId;
        public String sequencerCode;
        public String experimentTypeCode;
        public boolean paired;
        public boolean active;
        /** The id of the client-pipeline link ("sgaclt pipeline") in the accounts service. */
        public long sgacltPipelineId;
        /** The link's solution type: BUNDLE_SOLUTION (the one value the client's enum knows) or null. */
        public String solutionType;
    }

    /** The data file's shape. */
    public static final class Data {
        public List<User> users = new ArrayList<>();
        public List<Client> clients = new ArrayList<>();
        public Products products = new Products();
    }

    /** A token issued by DDM (token/create): whose it is and for which client. */
    public static final class DdmToken {
        public final long userId;
        public final long clientId;
        public final String service;
        public final List<String> roles;

        DdmToken(long userId, long clientId, String service, List<String> roles) {
            this.userId = userId;
            this.clientId = clientId;
            this.service = service;
            this.roles = roles;
        }
    }

    /** An IAM device-login code; userId is set once the login page was opened. */
    public static final class DeviceCode {
        public volatile Long userId;
    }

    /** What an IAM refresh token may be exchanged for. */
    public static final class Grant {
        public final long userId;
        public final String audience;
        public final Long clientId;
        public final long expiresAtMillis;

        Grant(long userId, String audience, Long clientId, long expiresAtMillis) {
            this.userId = userId;
            this.audience = audience;
            this.clientId = clientId;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /** Who presented a token: "ddm" for a DDM key, else the JWT's audience. clientId may be null. */
    public static final class Caller {
        public final long userId;
        public final Long clientId;
        public final String kind;

        Caller(long userId, Long clientId, String kind) {
            this.userId = userId;
            this.clientId = clientId;
            this.kind = kind;
        }
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Client> clients = new LinkedHashMap<>();
    /** DDMSESSION cookie value → user id. */
    public final Map<String, Long> ddmSessions = new ConcurrentHashMap<>();
    /** DDM token key → token. */
    public final Map<String, DdmToken> ddmTokens = new ConcurrentHashMap<>();
    public final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    /** IAM refresh token → grant; each is used once. */
    public final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    public final Products products;
    /** What the platform services keep: runs, samples, analyses, patients, orders, BARs, files and blobs. */
    public final Records records = new Records();

    private static final SecureRandom RANDOM = new SecureRandom();
    private final MACSigner signer;
    private final MACVerifier verifier;
    private volatile long accessTokenSeconds = 600;
    private volatile long refreshTokenSeconds = 8 * 3600;
    private volatile String baseUrl = "http://localhost:8090";

    public State(Data data) {
        data.users.forEach(u -> users.put(u.id, u));
        data.clients.forEach(c -> clients.put(c.id, c));
        products = data.products;
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        try {
            signer = new MACSigner(key);
            verifier = new MACVerifier(key);
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The initial data: from the classpath (the jar), else from stubs/data.json. */
    public static State load() throws IOException {
        InputStream in = State.class.getResourceAsStream(DATA_RESOURCE);
        if (in == null && Files.exists(DATA_FILE)) in = Files.newInputStream(DATA_FILE);
        if (in == null) throw new FileNotFoundException("stand-in data: neither " + DATA_RESOURCE + " nor " + DATA_FILE);
        try (InputStream data = in) {
            return new State(Call.JSON.readValue(data, Data.class));
        }
    }

    public static State load(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return new State(Call.JSON.readValue(in, Data.class));
        }
    }

    public static String newSecret() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- where the stand-in listens (replies carry URLs built from it)

    public String baseUrl() {
        return baseUrl;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String sgaUrl() {
        return baseUrl + "/sga";
    }

    public String sgpUrl() {
        return baseUrl + "/sgp";
    }

    // ---- seeded data

    public User user(long id) {
        return users.get(id);
    }

    public User userByLogin(String loginUsername) {
        return users.values().stream().filter(u -> u.loginUsername.equals(loginUsername)).findFirst().orElse(null);
    }

    /** The user that IAM's device-login page signs in. */
    public User seededUser() {
        return users.values().iterator().next();
    }

    public Client client(long id) {
        return clients.get(id);
    }

    public boolean toggle(long clientId, String name) {
        Client c = client(clientId);
        return c != null && c.toggles.getOrDefault(name, false);
    }

    public void setToggle(long clientId, String name, boolean on) {
        client(clientId).toggles.put(name, on);
    }

    // ---- tokens

    public long accessTokenSeconds() {
        return accessTokenSeconds;
    }

    /** Lifetime of the IAM access tokens issued from now on; negative gives already-expired tokens. */
    public void setAccessTokenSeconds(long seconds) {
        accessTokenSeconds = seconds;
    }

    public long refreshTokenSeconds() {
        return refreshTokenSeconds;
    }

    public void setRefreshTokenSeconds(long seconds) {
        refreshTokenSeconds = seconds;
    }

    public String sign(JWTClaimsSet claims) {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        try {
            jwt.sign(signer);
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
        return jwt.serialize();
    }

    /** The client a call acts for: the token's, which an X-Auth-Tenant header (when sent, "null" aside) must name. */
    public long tenant(Caller who, String header) {
        if (who == null) throw new Call.Fail(401, "invalid or expired token");
        Long tenant = who.clientId;
        if (header != null && !header.equals("null")) {
            long h;
            try {
                h = Long.parseLong(header);
            } catch (NumberFormatException e) {
                throw new Call.Fail(400, "X-Auth-Tenant must be a number");
            }
            if (tenant != null && tenant != h) throw new Call.Fail(403, "X-Auth-Tenant is not the token's client");
            tenant = h;
        }
        if (tenant == null || user(who.userId).account(tenant) == null) throw new Call.Fail(403, "no account on that client");
        return tenant;
    }

    /** The owner of a DDM key, or of an IAM JWT with one of these audiences; null if the token is not good. */
    public Caller caller(String token, String... jwtAudiences) {
        DdmToken t = token == null ? null : ddmTokens.get(token);
        if (t != null) return new Caller(t.userId, t.clientId, "ddm");
        return jwtCaller(token, jwtAudiences);
    }

    /** The owner of an IAM JWT signed here, not expired, with one of these audiences; else null. */
    public Caller jwtCaller(String token, String... audiences) {
        if (token == null) return null;
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            if (!jwt.verify(verifier)) return null;
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            Date exp = claims.getExpirationTime();
            if (exp == null || !exp.after(new Date())) return null;
            if (Collections.disjoint(claims.getAudience(), List.of(audiences))) return null;
            Long userId = claims.getLongClaim("user_id");
            if (userId == null || user(userId) == null) return null;
            Map<String, Object> client = claims.getJSONObjectClaim("client");
            Long clientId = client == null ? null : ((Number) client.get("id")).longValue();
            return new Caller(userId, clientId, claims.getAudience().get(0));
        } catch (Exception e) {
            return null;
        }
    }
}
