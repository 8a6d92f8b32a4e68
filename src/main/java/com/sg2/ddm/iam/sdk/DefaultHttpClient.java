/*
 * Sends GET and form-POST requests to the IAM service through one OkHttp client and returns the
 * reply as a string or as ServiceTokens. Both calls append the given path to the configured base
 * URI. Any status other than 200 becomes an IAMHttpClientException carrying that status, and an
 * I/O failure becomes the same exception with status 500. IAMClient branches on those status codes
 * when it decides between refreshing, re-acquiring and logging out.
 */
package com.sg2.ddm.iam.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micronaut.context.annotation.Value;
import io.micronaut.http.HttpStatus;
import io.micronaut.http.client.RxHttpClient;
import io.micronaut.http.client.annotation.Client;
import io.micronaut.http.uri.UriBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls go to the OkHttpClient built in the constructor with this client's timeouts, redirect and
 * proxy settings.
 */
@Singleton
public class DefaultHttpClient implements IAMHttpClient {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultHttpClient.class);
  private final OkHttpClient httpClient;
  private final String baseUri;

  public DefaultHttpClient(@Client("iam") RxHttpClient client, @Value("${micronaut.http.services.iam.url}") String baseUri) {
    // Redirects are not followed, so a 3xx reply reaches the status check as a non-200 and throws.
    // A pool that keeps zero idle connections closes each connection after its call, and the 300
    // second read timeout applies to each socket read.
    this.httpClient = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(Duration.ofSeconds(30)).readTimeout(Duration.ofSeconds(300)).retryOnConnectionFailure(true).connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES))
        .proxySelector(new PropertiesProxySelector())
        .proxyAuthenticator(PropertiesProxyAuthenticator.buildAuthenticator()).build();
    this.baseUri = baseUri;
  }

  @Override
  public String get(String accessToken, String url) {
    // The path is appended as plain text, so url must bring its own leading slash, as in
    // /device_login/init; the error message below builds the URI with UriBuilder instead.
    Request.Builder builder = new Request.Builder().url(baseUri + url);
    // With a null token the request carries no Authorization header, which is how the device-login
    // calls are made.
    if (accessToken != null) {
      builder.header("Authorization", "Bearer " + accessToken);
    }
    Request request = builder.get().build();

    try (Response response = httpClient.newCall(request).execute()) {

      // Only exactly 200 succeeds, so a 201 or 204 is thrown with its own code. This exception is
      // unchecked, so the IOException catch below does not rewrap it.
      if (response.code() != 200) {
        String msg = String.format("Got %s %s while querying %s", response.code(), response.message(),
            UriBuilder.of(baseUri).path(url).build());
        LOG.error(msg);
        throw new IAMHttpClientException(msg, response.code(), new Throwable());
      }

      LOG.info("Successfully retrieved data from url : " + url);

      return response.body().string();

    } catch (IOException e) {
      LOG.error("Error making the request to url : " + url, e);
      // Connection, timeout and body-read failures all surface as status 500, which IAMClient does
      // not treat as a logout case.
      throw new IAMHttpClientException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.getCode(), e);
    }
  }

  @Override
  public String getBaseUri() {
    return baseUri;
  }

  @Override
  public ServiceTokens post(String data, String url) {
    RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data);
    Request request = new Request.Builder().url(baseUri + url).post(requestBody).build();

    try (Response response = httpClient.newCall(request).execute()) {

      if (response.code() != 200) {
        String msg = String.format("Got %s %s while posting %s", response.code(), response.message(),
            UriBuilder.of(baseUri).path(url).build());
        LOG.error(msg);
        throw new IAMHttpClientException(msg, response.code(), new Throwable());
      }

      String jwt = null;
      String refreshJwt = null;
      // Cookies are parsed against the URL of the request that produced this response; if a name
      // repeats, the loop keeps the last value.
      List<Cookie> cookies = Cookie.parseAll(response.request().url(), response.headers());
      for (Cookie cookie : cookies) {
        if("JWT".equals(cookie.name())) {
          jwt = cookie.value();
        }
        if("JWT_REFRESH_TOKEN".equals(cookie.name())) {
          refreshJwt = cookie.value();
        }
      }
      // Tokens are taken from the cookies only when both are present; with one cookie or none, the
      // JSON body must map to ServiceTokens.
      if (jwt != null && refreshJwt != null) {
        return new ServiceTokens(jwt, refreshJwt, "Bearer");
      } else {
        // A new ObjectMapper with default settings is used, so an unknown JSON field makes
        // readValue fail, and that IOException becomes a 500 below.
        return new ObjectMapper().readValue(response.body().string(), ServiceTokens.class);
      }
    } catch (IOException e) {
      String msg = String.format("Got %s while posting %s", e.getMessage(), UriBuilder.of(baseUri).path(url).build());
      LOG.error(msg);
      throw new IAMHttpClientException(msg, HttpStatus.INTERNAL_SERVER_ERROR.getCode(), e);
    }
  }

  /**
   * Nothing is released here because the HTTP client is shared by every IAMClient built over this
   * singleton.
   */
  @Override
  public void close() {
  }
}
