package org.melrovex.gessie.server.telemetry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntToLongFunction;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;
import org.melrovex.gessie.server.GessieProperties;

/**
 * HTTP POST to Gessie ingestion endpoint with a 3-thread sender pool, retries with
 * backoff, and split-and-retry of oversized (413) or malformed (400) batches.
 */
public class GessieHttpClient {

  private static final Logger LOG = LoggerFactory.getLogger(GessieHttpClient.class);
  private static final MediaType JSON = MediaType.parse("application/json");

  private final OkHttpClient httpClient;
  private final TelemetryMeasures measures;
  private final ObjectMapper objectMapper;
  private final ExecutorService sender;
  private final IntToLongFunction retryDelayFn;
  private final @Nullable URI endpoint;
  private final String apiKey;

  public GessieHttpClient(TelemetryMeasures measures, ObjectMapper objectMapper,
    Configuration configuration, OkHttpClient httpClient) {
    // If GESSIE_URL is unset the endpoint is null and every send is a no-op. An invalid value
    // makes URI.create throw, which fails construction.
    this(
      measures,
      objectMapper,
      configuration.get(GessieProperties.GESSIE_URL.getKey()).map(URI::create).orElse(null),
      configuration.get(GessieProperties.GESSIE_API_KEY.getKey()).orElse(GessieTelemetryConstants.API_KEY),
      httpClient.newBuilder()
        .callTimeout(Duration.ofMillis(GessieTelemetryConstants.HTTP_TIMEOUT_MS))
        .followRedirects(false)
        .build(),
      buildSenderPool(GessieTelemetryConstants.SENDER_POOL_SIZE, measures),
      GessieHttpClient::backoffDelayMs);
  }

  GessieHttpClient(TelemetryMeasures measures, ObjectMapper objectMapper, @Nullable URI endpoint,
    String apiKey, OkHttpClient httpClient, ExecutorService sender, IntToLongFunction retryDelayFn) {
    this.measures = measures;
    this.objectMapper = objectMapper;
    this.endpoint = endpoint;
    this.apiKey = apiKey;
    this.httpClient = httpClient;
    this.sender = sender;
    this.retryDelayFn = retryDelayFn;
    if (endpoint == null) {
      LOG.debug("{} is not set; telemetry for events is disabled and no events will be sent.", GessieProperties.GESSIE_URL.getKey());
    }
  }

  static ExecutorService buildSenderPool(int poolSize, TelemetryMeasures measures) {
    // At most poolSize batches may be queued; beyond that, drop immediately and
    // count the events so the data loss stays observable.
    return new ThreadPoolExecutor(
      poolSize,
      poolSize,
      0L,
      TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(poolSize),
      runnable -> {
        var thread = new Thread(runnable, "gessie-http-sender");
        thread.setDaemon(true);
        return thread;
      },
      (runnable, executor) -> {
        // Only batch tasks carry a size to account for; other runnables are skipped.
        if (runnable instanceof BatchSendTask task) {
          measures.addFailedRetries(task.batchSize());
          LOG.debug("Sender queue full, dropping {} telemetry events", task.batchSize());
        }
      });
  }

  /**
   * Runnable that remembers its batch size so a rejected task can be counted.
   */
  private record BatchSendTask(List<SerializedEvent> batch, Runnable delegate) implements Runnable {
    int batchSize() {
      return batch.size();
    }

    @Override
    public void run() {
      delegate.run();
    }
  }

  /** Queue a batch for sending and return immediately. The flush thread never blocks here. */
  public void send(List<SerializedEvent> batch) {
    if (endpoint == null || batch.isEmpty()) {
      return;
    }
    // A rejection runs the handler on the calling flush thread instead of throwing. After close(),
    // every batch is rejected and counted this way.
    sender.execute(new BatchSendTask(batch, () -> sendWithRetries(batch)));
  }

  /** Fire-once path for process shutdown: runs on the calling thread, no retries, no splits. */
  public void sendOnce(List<SerializedEvent> batch) {
    if (endpoint == null || batch.isEmpty()) {
      return;
    }
    // Any failure, including 400 and 413, drops the whole batch.
    if (attemptPost(batch) != Outcome.SUCCESS) {
      drop(batch, "shutdown flush");
    }
  }

  /**
   * For transient outcomes it posts at most 4 times. On 400 or 413 the batch is halved, and each
   * half gets its own retry budget.
   */
  private void sendWithRetries(List<SerializedEvent> batch) {
    int retries = 0;
    do {
      var outcome = attemptPost(batch);
      if (outcome == Outcome.SUCCESS) {
        return;
      }
      if (outcome == Outcome.BAD_REQUEST) {
        splitAndRetry(batch);
        return;
      }
      if (outcome == Outcome.PERMANENT) {
        // 4xx other than 400 and 413: splitting would not help. Drop immediately.
        drop(batch, "permanent HTTP error");
        return;
      }
      if (retries >= GessieTelemetryConstants.MAX_RETRY_ATTEMPTS) {
        drop(batch, "retries exhausted");
        return;
      }
      retries++;
    } while (sleep(retryDelayFn.applyAsLong(retries)));
    // Interrupted before the backoff elapsed.
    drop(batch, "shutdown during backoff");
  }

  private void splitAndRetry(List<SerializedEvent> batch) {
    if (batch.size() <= 1) {
      drop(batch, "single malformed event cannot be split");
      return;
    }
    // Recursion bottoms out at single events: 8 becomes 4+4, then 2+2, then 1+1. A single event
    // that is still rejected is dropped.
    int mid = batch.size() / 2;
    sendWithRetries(List.copyOf(batch.subList(0, mid)));
    sendWithRetries(List.copyOf(batch.subList(mid, batch.size())));
  }

  private Outcome attemptPost(List<SerializedEvent> batch) {
    try {
      byte[] body = gzip(objectMapper.writeValueAsBytes(EventBatch.of(batch)));
      var request = new Request.Builder()
        .url(endpoint.toString())
        .header("Content-Encoding", "gzip")
        .header("x-api-key", apiKey)
        .post(RequestBody.create(body, JSON))
        .build();
      try (var response = httpClient.newCall(request).execute()) {
        int status = response.code();
        if (status >= 200 && status < 300) {
          return Outcome.SUCCESS;
        }
        if (status == 400 || status == 413) {
          // 400 can be a malformed event, 413 a batch too large on wire: split-and-retry.
          return Outcome.BAD_REQUEST;
        }
        // Other 4xx are permanent; everything else is retried with backoff.
        if (status > 400 && status < 500) {
          LOG.debug("Gessie ingestion returned permanent error HTTP {}, dropping batch", status);
          return Outcome.PERMANENT;
        }
        // 3xx responses (redirects are not followed) and 5xx land here as transient.
        LOG.debug("Gessie ingestion returned HTTP {}", status);
        return Outcome.TRANSIENT;
      }
    } catch (IOException e) {
      if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)
        && !"timeout".equals(e.getMessage())) {
        // A thread interrupt surfaces as InterruptedIOException; restore the flag.
        // SocketTimeoutException and OkHttp's call timeout ("timeout") are also
        // InterruptedIOExceptions but signal a timeout, which is retried.
        Thread.currentThread().interrupt();
      }
      LOG.debug("Gessie ingestion request failed", e);
      return Outcome.TRANSIENT;
    }
  }

  private void drop(List<SerializedEvent> batch, String reason) {
    measures.addFailedRetries(batch.size());
    LOG.debug("Dropping {} telemetry events: {}", batch.size(), reason);
  }

  /** Exponential backoff base 60s, 2x growth, 30min cap, ±15% jitter. */
  static long backoffDelayMs(int attempt) {
    // attempt must be at least 1. 1 gives 60 000 ms, 2 gives 120 000, 3 gives 240 000. The 1 800
    // 000 cap applies from attempt 6 onward.
    long exponential = GessieTelemetryConstants.BACKOFF_BASE_DELAY_MS * (1L << (attempt - 1));
    long capped = Math.min(exponential, GessieTelemetryConstants.BACKOFF_MAX_DELAY_MS);
    // Scales by 0.85 to 1.15; attempt 2 yields 102 000 to 138 000 ms.
    double jitter = (ThreadLocalRandom.current().nextDouble() * 2 - 1) * GessieTelemetryConstants.BACKOFF_JITTER_FACTOR;
    return Math.round(capped * (1 + jitter));
  }

  private static byte[] gzip(byte[] data) {
    var out = new ByteArrayOutputStream();
    try (var gzip = new GZIPOutputStream(out)) {
      gzip.write(data);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  /** Returns false when interrupted before the full duration elapsed. */
  private static boolean sleep(long millis) {
    try {
      Thread.sleep(millis);
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  @Nullable
  URI endpoint() {
    return endpoint;
  }

  String apiKey() {
    return apiKey;
  }

  public void close() {
    // Interrupted sends in backoff are dropped and counted. Tasks still queued are discarded
    // without being counted.
    sender.shutdownNow();
    try {
      sender.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private enum Outcome {
    SUCCESS,
    BAD_REQUEST,
    PERMANENT,
    TRANSIENT
  }
}
