package org.melrovex.gessie.server.telemetry;

public final class GessieTelemetryConstants {

  // ---- Buffering ----
  /** Maximum number of events held in the ring buffer at any time. */
  public static final int BUFFER_MAX_EVENTS = 20_000;

  // ---- Batching ----
  /** Target uncompressed batch size in bytes. */
  public static final int BATCH_MAX_UNCOMPRESSED_BYTES = 500_000;
  /** Periodic flush timer interval in milliseconds. */
  public static final long FLUSH_TIMER_INTERVAL_MS = 60_000L;

  // ---- Retry ----
  /** Maximum number of retry attempts before a batch is discarded. */
  public static final int MAX_RETRY_ATTEMPTS = 3;
  /** Exponential backoff base delay in milliseconds. */
  public static final long BACKOFF_BASE_DELAY_MS = 60_000L;
  /** Cap on backoff delay in milliseconds (30 minutes). */
  public static final long BACKOFF_MAX_DELAY_MS = 30 * 60_000L;
  /** Jitter factor applied to the backoff delay. */
  public static final double BACKOFF_JITTER_FACTOR = 0.15;

  // ---- HTTP ----
  public static final long HTTP_TIMEOUT_MS = 30_000L;

  // ---- Shutdown ----
  /** Maximum time to wait for a final buffer flush on server shutdown. */
  public static final long SHUTDOWN_FLUSH_TIMEOUT_MS = 5_000L;

  // ---- Deduplication ----

  /** Sliding window during which a re-ingested event ID is treated as a duplicate. */
  public static final long DEDUP_WINDOW_MS = 10 * 60 * 1_000L;

  // ---- Threading ----

  /** Consumer thread pool size — one thread per available processor. */
  public static final int CONSUMER_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
  /** HTTP sender thread pool size. */
  public static final int SENDER_POOL_SIZE = 3;

  // ---- Event-name allowlist ----

  /** How often the remote telemetry-event allowlist is refreshed (24 hours). */
  public static final long EVENT_NAME_ALLOWLIST_REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1_000L;

  /**
   * Bean name for the {@link EventNameAllowlistRefresher} bean. Handler beans carry a
   * {@code @DependsOn} on this name so the refresher is created before them.
   */
  public static final String EVENT_NAME_ALLOWLIST_REFRESHER_BEAN_NAME = "eventNameAllowlistRefresher";

  // ---- Platform ----

  /**
   * Gessie API key. Stored obfuscated rather than as a plain string constant; see
   * {@link ObfuscatedString}.
   */
  public static final String API_KEY = new ObfuscatedString(new long[]{
    0L, // placeholder seed
    0L, // placeholder
  }).toString();

  /** Boolean property key controlling Gessie telemetry. */
  public static final String SONAR_TELEMETRY_ENABLE = "sonar.telemetry.enable";

  // ---- Measures ----
  public static final String MEASURE_DAILY_PROCESSED = "gessie.daily_processed_count";
  /**
   * Logged alongside the buffer-full rejection counter.
   */
  public static final String MEASURE_BUFFER_FULL = "gessie.buffer_full_count";
  /**
   * Logged alongside the permanently failed retries counter.
   */
  public static final String MEASURE_FAILED_MESSAGES = "gessie.failed_messages_count";

  private GessieTelemetryConstants() {
    // Constants class
  }
}
