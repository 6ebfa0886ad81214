package org.melrovex.gessie.server.telemetry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds atomic counters for all Gessie pipeline measures and reports them every 24 hours.
 *
 * <p>A dedicated single-thread daemon scheduler drives the reporting timer.
 */
public class TelemetryMeasures {

  private static final Logger LOG = LoggerFactory.getLogger(TelemetryMeasures.class);

  /**
   * Counters are atomic so any pipeline thread may increment them without locking.
   */
  private final AtomicLong dailyProcessed = new AtomicLong();
  private final AtomicLong bufferFull = new AtomicLong();
  private final AtomicLong failedRetries = new AtomicLong();
  private final AtomicLong failedEnrichment = new AtomicLong();

  /**
   * Daemon thread so a pending timer never keeps the JVM alive.
   */
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "gessie-measures");
    t.setDaemon(true);
    return t;
  });

  // ---- Increment methods ----

  /** Increments the total count of successfully processed telemetry events. */
  public void incrementDailyProcessed() {
    dailyProcessed.incrementAndGet();
  }

  /** Increments the buffer-full rejection counter (one per rejected message). */
  public void incrementBufferFull() {
    bufferFull.incrementAndGet();
  }

  /** Adds {@code count} permanently-failed messages. */
  public void addFailedRetries(int count) {
    failedRetries.addAndGet(count);
  }

  /** Adds {@code count} events whose metadata enrichment failed. */
  public void addFailedEnrichment(int count) {
    failedEnrichment.addAndGet(count);
  }

  // ---- Package-private reads ----

  long dailyProcessedCount() {
    return dailyProcessed.get();
  }

  long bufferFullCount() {
    return bufferFull.get();
  }

  long failedRetriesCount() {
    return failedRetries.get();
  }

  long failedEnrichmentCount() {
    return failedEnrichment.get();
  }

  // ---- Lifecycle ----

  /**
   * Starts the daily reporting timer.
   * The scheduler is created eagerly in the field initializer; only the timer task is registered here.
   */
  public void start() {
    // The first report runs one day after start, not at start.
    scheduler.scheduleAtFixedRate(this::reportAndReset, 1, 1, TimeUnit.DAYS);
  }

  /** Cancels the timer and shuts down the scheduler thread, waiting up to 5 seconds. */
  public void stop() {
    // Interrupts a report in progress; counts not yet logged are dropped.
    scheduler.shutdownNow();
    try {
      scheduler.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Reads and atomically resets all counters, then logs the summary at DEBUG level.
   */
  void reportAndReset() {
    // Each counter is swapped to zero on its own; an increment racing with the report lands in
    // this summary or the next and is not lost.
    long processed = dailyProcessed.getAndSet(0);
    long buffFull = bufferFull.getAndSet(0);
    long retries = failedRetries.getAndSet(0);
    long enrichFail = failedEnrichment.getAndSet(0);

    LOG.debug("Gessie measures \u2014 {}={}, {}={}, {}={}, enrichment_failures={}",
      GessieTelemetryConstants.MEASURE_DAILY_PROCESSED, processed,
      GessieTelemetryConstants.MEASURE_BUFFER_FULL, buffFull,
      GessieTelemetryConstants.MEASURE_FAILED_MESSAGES, retries,
      enrichFail);
  }
}
