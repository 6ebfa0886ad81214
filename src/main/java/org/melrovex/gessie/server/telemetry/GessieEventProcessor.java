/*
 * Moves buffered events to GessieHttpClient by draining EventRingBuffer in byte-capped batches. A
 * one-shot timer is re-armed after every flush to give periodic flushing; requestFlush cancels the
 * pending timer, flushes on the scheduler and re-arms it. The volatile running flag stops new
 * timers and requests once stop begins. stop then drains what is left on the caller's thread with
 * sendOnce until a deadline, shuts the scheduler down and finally closes the HTTP client. Nothing
 * is flushed before start.
 */
package org.melrovex.gessie.server.telemetry;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flush scheduler: periodic base flush interval (default 60s) and opportunistic flush signaling.
 */
public class GessieEventProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(GessieEventProcessor.class);

  private final ScheduledExecutorService scheduler;
  private final EventRingBuffer buffer;
  private final GessieHttpClient httpClient;
  private final long shutdownTimeoutMs;
  private final long flushTimerIntervalMs;

  /**
   * Handle of the latest scheduled timed flush; replaced on each scheduleTimer so cancelTimer
   * targets the newest one.
   */
  private @Nullable ScheduledFuture<?> timer;
  private volatile boolean running;

  public GessieEventProcessor(EventRingBuffer buffer, GessieHttpClient httpClient) {
    this(buffer, httpClient, new GessieFlushSchedulerExecutor());
  }

  GessieEventProcessor(EventRingBuffer buffer, GessieHttpClient httpClient, ScheduledExecutorService scheduler) {
    this(buffer, httpClient, scheduler, GessieTelemetryConstants.SHUTDOWN_FLUSH_TIMEOUT_MS);
  }

  GessieEventProcessor(EventRingBuffer buffer, GessieHttpClient httpClient, ScheduledExecutorService scheduler,
    long shutdownTimeoutMs) {
    this(buffer, httpClient, scheduler, shutdownTimeoutMs, GessieTelemetryConstants.FLUSH_TIMER_INTERVAL_MS);
  }

  GessieEventProcessor(EventRingBuffer buffer, GessieHttpClient httpClient, ScheduledExecutorService scheduler,
    long shutdownTimeoutMs, long flushTimerIntervalMs) {
    this.buffer = buffer;
    this.httpClient = httpClient;
    this.scheduler = scheduler;
    this.shutdownTimeoutMs = shutdownTimeoutMs;
    this.flushTimerIntervalMs = flushTimerIntervalMs;
  }

  public void start() {
    running = true;
    scheduleTimer();
  }

  /**
   * Opportunistic flush signal. Hot path cost: one executor submit.
   */
  public void requestFlush() {
    if (!running) {
      return;
    }
    // cancel(false) lets a timed flush that is already running finish; the finally re-arms the
    // timer even if flush throws, so periodic flushing continues.
    scheduler.execute(() -> {
      cancelTimer();
      try {
        flush();
      } finally {
        scheduleTimer();
      }
    });
  }

  private void scheduleTimer() {
    if (!running) {
      return;
    }
    // A one-shot schedule means the next timed flush counts from the end of the previous flush,
    // not from a fixed start.
    timer = scheduler.schedule(this::timedFlush, flushTimerIntervalMs, TimeUnit.MILLISECONDS);
  }

  private void timedFlush() {
    try {
      flush();
    } finally {
      scheduleTimer();
    }
  }

  private void cancelTimer() {
    var current = timer;
    if (current != null) {
      current.cancel(false);
    }
  }

  /** Flush — drains buffer fully, one batch per http send. */
  private void flush() {
    // The empty-batch check ends the loop if another drain emptied the buffer after isEmpty
    // returned false. send only queues the batch, so batches rejected by a full sender pool are
    // counted as failed rather than blocking here.
    while (!buffer.isEmpty()) {
      var batch = buffer.drainBatch(GessieTelemetryConstants.BATCH_MAX_UNCOMPRESSED_BYTES);
      if (batch.isEmpty()) {
        break;
      }
      httpClient.send(batch);
    }
  }

  /** Shutdown flush via the fire-once path on the calling thread. */
  public void stop() {
    // Clearing running first stops requestFlush and scheduleTimer from adding work while the
    // buffer is drained.
    running = false;
    cancelTimer();
    // The deadline is checked only before each batch, so one slow sendOnce can run past it;
    // whatever remains after that is logged and discarded.
    long deadline = System.currentTimeMillis() + shutdownTimeoutMs;
    while (!buffer.isEmpty()) {
      if (System.currentTimeMillis() >= deadline) {
        LOG.debug("Shutdown flush deadline exceeded, discarding {} remaining buffered events", buffer.size());
        break;
      }
      var batch = buffer.drainBatch(GessieTelemetryConstants.BATCH_MAX_UNCOMPRESSED_BYTES);
      if (batch.isEmpty()) {
        break;
      }
      httpClient.sendOnce(batch);
    }
    // The scheduler is shut down only after draining, and the HTTP client is closed last, so its
    // sender pool is stopped after every shutdown send has returned.
    scheduler.shutdownNow();
    try {
      scheduler.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    httpClient.close();
  }
}
