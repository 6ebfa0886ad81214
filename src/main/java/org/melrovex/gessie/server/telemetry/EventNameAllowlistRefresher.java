/*
 * Periodically downloads an event-name allowlist over HTTP and installs it into the shared
 * EventNameAllowlist. start schedules refreshSafely on a single daemon thread with no initial
 * delay. Each run calls refreshWithRetries, which loops over fetchAllowlist and sleeps with the
 * injected delay between transient failures. lifecycleLock guards started, stopped and activeCall,
 * so stop can cancel an in-flight request and no replacement is installed once stop has run. When
 * telemetry is disabled, or the configured URL is absent or invalid, endpoint is null and start
 * schedules nothing, so the existing allowlist stays in place.
 */
package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntToLongFunction;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;
import org.melrovex.gessie.server.GessieProperties;

/**
 * Fetches the server-side event-name allowlist at startup and every 24 hours.
 */
public final class EventNameAllowlistRefresher {

  /**
   * Upper bound in bytes for the allowlist body; readResponseBody checks it against both the
   * declared length and the bytes actually read.
   */
  static final int MAX_RESPONSE_BYTES = 1_000_000;

  private static final Logger LOG = LoggerFactory.getLogger(EventNameAllowlistRefresher.class);

  private final EventNameAllowlist allowlist;
  private final EventNameAllowlistParser parser;
  private final OkHttpClient httpClient;
  private final ScheduledExecutorService scheduler;
  /**
   * Maps a retry count (1, 2 or 3) to a sleep in milliseconds; the public constructor passes
   * GessieHttpClient::backoffDelayMs.
   */
  private final IntToLongFunction retryDelay;
  private final long refreshIntervalMs;
  /**
   * Guards started, stopped and activeCall, and makes the allowlist replacement mutually exclusive
   * with stop.
   */
  private final Object lifecycleLock = new Object();
  private final @Nullable URI endpoint;
  private final String apiKey;
  /**
   * The request currently executing, kept so stop can cancel it; fetchAllowlist clears it only if
   * it still refers to the same call.
   */
  private @Nullable Call activeCall;
  private boolean started;
  /**
   * Once set, start never schedules and fetchAllowlist refuses to begin a new call.
   */
  private boolean stopped;

  public EventNameAllowlistRefresher(EventNameAllowlist allowlist,
    ObjectMapper objectMapper,
    Configuration configuration,
    OkHttpClient httpClient,
    boolean telemetryEnabled) {
    // The copied client gets a call timeout and does not follow redirects, so a 3xx falls into the
    // permanent-failure branch; the interval is one day, 86,400,000 ms.
    this(allowlist,
      new EventNameAllowlistParser(objectMapper),
      resolveEndpoint(configuration, telemetryEnabled),
      resolveApiKey(configuration),
      httpClient.newBuilder()
        .callTimeout(Duration.ofMillis(GessieTelemetryConstants.HTTP_TIMEOUT_MS))
        .followRedirects(false)
        .build(),
      newScheduler(),
      GessieHttpClient::backoffDelayMs,
      TimeUnit.DAYS.toMillis(1));
  }

  EventNameAllowlistRefresher(EventNameAllowlist allowlist,
    EventNameAllowlistParser parser,
    @Nullable URI endpoint,
    String apiKey,
    OkHttpClient httpClient,
    ScheduledExecutorService scheduler,
    IntToLongFunction retryDelay,
    long refreshIntervalMs) {
    this.allowlist = allowlist;
    this.parser = parser;
    this.endpoint = endpoint;
    this.apiKey = apiKey;
    this.httpClient = httpClient;
    this.scheduler = scheduler;
    this.retryDelay = retryDelay;
    this.refreshIntervalMs = refreshIntervalMs;
  }

  public void start() {
    synchronized (lifecycleLock) {
      // A repeated start, a start after stop, or a null endpoint all return without scheduling.
      if (started || stopped || endpoint == null) {
        return;
      }
      started = true;
      // With a single scheduler thread a run never overlaps another; if retries make a run exceed
      // the interval, the next run starts late rather than concurrently.
      scheduler.scheduleAtFixedRate(this::refreshSafely, 0, refreshIntervalMs, TimeUnit.MILLISECONDS);
    }
  }

  public void stop() {
    synchronized (lifecycleLock) {
      if (stopped) {
        return;
      }
      // stopped is set under the lock before cancelling, and fetchAllowlist checks it under the
      // same lock before publishing its call, so no new call can slip past the cancellation.
      stopped = true;
      if (activeCall != null) {
        activeCall.cancel();
      }
    }
    // shutdownNow interrupts the scheduler thread, which makes a pending backoff sleep return
    // false and ends the retry loop; this runs outside the lock so the refresh thread can still
    // take it.
    scheduler.shutdownNow();
    try {
      scheduler.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * At most four attempts: after the first, second and third transient failures it sleeps
   * retryDelay(1), (2) and (3), and after the fourth retries is 3 and it gives up. SUCCESS or
   * PERMANENT_FAILURE return at once; an interrupted sleep ends the loop without another attempt.
   */
  void refreshWithRetries() {
    int retries = 0;
    do {
      Outcome outcome = fetchAllowlist();
      if (outcome != Outcome.TRANSIENT_FAILURE) {
        return;
      }
      if (retries >= 3) {
        LOG.debug("Event-name allowlist refresh failed after retries; keeping current allowlist");
        return;
      }
      retries++;
    } while (sleep(retryDelay.applyAsLong(retries)));
  }

  /**
   * Swallowing runtime exceptions matters because a scheduleAtFixedRate task that throws is never
   * run again.
   */
  private void refreshSafely() {
    try {
      refreshWithRetries();
    } catch (RuntimeException e) {
      LOG.debug("Unexpected event-name allowlist refresh failure; keeping current allowlist", e);
    }
  }

  private Outcome fetchAllowlist() {
    if (endpoint == null) {
      return Outcome.PERMANENT_FAILURE;
    }
    var request = new Request.Builder()
      .url(endpoint.toString())
      .header("Accept", "application/json")
      .header("x-api-key", apiKey)
      .get()
      .build();
    // The call is created outside the lock but registered under it; if stop already ran, it
    // returns without executing.
    var call = httpClient.newCall(request);
    synchronized (lifecycleLock) {
      if (stopped) {
        return Outcome.PERMANENT_FAILURE;
      }
      activeCall = call;
    }
    try (var response = call.execute()) {
      int status = response.code();
      // Only exactly 200 installs a list; other 2xx codes such as 204 fall through and are
      // retried. A missing, empty or oversized body throws IOException, which the catch below
      // treats as transient.
      if (status == 200) {
        var allowedEventNames = parser.parse(readResponseBody(response.body()));
        synchronized (lifecycleLock) {
          // Skipped when stop ran while the body was being read, so a stopped refresher never
          // changes the allowlist.
          if (!stopped) {
            allowlist.replaceAllowedEventNames(allowedEventNames);
          }
        }
        LOG.debug("Event-name allowlist endpoint returned success HTTP {}; allowed event names: {}", status, allowedEventNames);
        return Outcome.SUCCESS;
      }
      // Because && binds tighter than ||, the first clause is the 2xx range. For example, 503 or
      // 429 is transient and retried, while 404 is permanent.
      if (status >= 200 && status < 300
        || status == 408
        || status == 425
        || status == 429
        || status >= 500) {
        LOG.debug("Event-name allowlist endpoint returned HTTP {}", status);
        return Outcome.TRANSIENT_FAILURE;
      }
      LOG.debug("Event-name allowlist endpoint returned permanent error HTTP {}; keeping current allowlist", status);
      return Outcome.PERMANENT_FAILURE;
    } catch (IOException e) {
      // An interrupted thread, as after stop's shutdownNow, makes the failure permanent so the
      // loop returns instead of sleeping.
      if (Thread.currentThread().isInterrupted()) {
        return Outcome.PERMANENT_FAILURE;
      }
      LOG.debug("Event-name allowlist request failed; keeping current allowlist", e);
      return Outcome.TRANSIENT_FAILURE;
    } finally {
      // The identity check keeps a stale finally from clearing a call that is not this one.
      synchronized (lifecycleLock) {
        if (activeCall == call) {
          activeCall = null;
        }
      }
    }
  }

  /**
   * contentLength is -1 when unknown, so the first size check passes and the bounded read decides.
   * Reading MAX_RESPONSE_BYTES + 1 bytes tells apart a body of exactly 1,000,000 bytes, which is
   * accepted, from one of 1,000,001, which is rejected. The body is decoded as UTF-8.
   */
  private static String readResponseBody(@Nullable ResponseBody responseBody) throws IOException {
    if (responseBody == null) {
      throw new IOException("Event-name allowlist response has no body");
    }
    if (responseBody.contentLength() > MAX_RESPONSE_BYTES) {
      throw new IOException("Event-name allowlist response is too large");
    }
    try (var input = responseBody.byteStream()) {
      byte[] body = input.readNBytes(MAX_RESPONSE_BYTES + 1);
      if (body.length == 0) {
        throw new IOException("Event-name allowlist response has no body");
      }
      if (body.length > MAX_RESPONSE_BYTES) {
        throw new IOException("Event-name allowlist response is too large");
      }
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /**
   * A daemon thread does not keep the JVM alive if stop is never called.
   */
  private static ScheduledExecutorService newScheduler() {
    return Executors.newSingleThreadScheduledExecutor(runnable -> {
      var thread = new Thread(runnable, "gessie-event-name-allowlist");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Returns null when telemetry is off, the property is unset, or URI.create rejects the value; a
   * null from map yields an empty Optional, so orElse(null) covers all three cases.
   */
  static @Nullable URI resolveEndpoint(Configuration configuration, boolean telemetryEnabled) {
    if (!telemetryEnabled) {
      return null;
    }
    var propertyKey = GessieProperties.GESSIE_EVENT_NAMES_ALLOWLIST_URL.getKey();
    return configuration.get(propertyKey).map(value -> {
      try {
        return URI.create(value);
      } catch (IllegalArgumentException e) {
        LOG.debug("Ignoring invalid {} configuration; using the fallback event-name allowlist", propertyKey);
        return null;
      }
    }).orElse(null);
  }

  static String resolveApiKey(Configuration configuration) {
    return configuration.get(GessieProperties.GESSIE_API_KEY.getKey()).orElse(GessieTelemetryConstants.API_KEY);
  }

  @Nullable
  URI endpoint() {
    return endpoint;
  }

  /**
   * Returns false on interrupt and restores the flag, so the retry loop ends and later
   * isInterrupted checks still see it.
   */
  private static boolean sleep(long millis) {
    try {
      Thread.sleep(millis);
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Only TRANSIENT_FAILURE leads refreshWithRetries to sleep and try again.
   */
  private enum Outcome {
    SUCCESS,
    PERMANENT_FAILURE,
    TRANSIENT_FAILURE;
  }
}
