package org.melrovex.gessie.server.telemetry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * Sliding-window deduplication cache keyed by {@code eventId}. The window defaults to ten minutes. State is kept in
 * memory only, so a restart loses it.
 *
 * <p>{@link ConcurrentHashMap} doesn't expire entries, so the entry count is bounded by removing entries whose expiry
 * has passed every {@code sweepEveryOps} calls.
 */
public class DeduplicationWindow {
  private static final int SWEEP_EVERY_OPS = 5000;

  private final ConcurrentHashMap<String, Long> expiryById = new ConcurrentHashMap<>();
  private final long windowMs;
  private final LongSupplier clock;
  private final int sweepEveryOps;
  private final AtomicInteger opsSinceSweep = new AtomicInteger();

  public DeduplicationWindow() {
    this(GessieTelemetryConstants.DEDUP_WINDOW_MS, System::currentTimeMillis);
  }

  DeduplicationWindow(long windowMs, LongSupplier clock) {
    this(windowMs, clock, SWEEP_EVERY_OPS);
  }

  DeduplicationWindow(long windowMs, LongSupplier clock, int sweepEveryOps) {
    this.windowMs = windowMs;
    this.clock = clock;
    this.sweepEveryOps = sweepEveryOps;
  }

  /**
   * Returns true if {@code eventId} was already seen within the window (a duplicate to discard), false on the first
   * occurrence (recorded, accepted). Every call restarts the window for {@code eventId}.
   */
  public boolean isDuplicate(String eventId) {
    // The clock is injectable, so tests can drive expiry without waiting.
    long now = clock.getAsLong();
    // put is atomic: of concurrent first calls for one id, only one sees null. Every call renews
    // expiry, so a steady stream of one id stays duplicate.
    Long previousExpiry = expiryById.put(eventId, now + windowMs);
    // Strictly greater: with the 600_000 ms default, a first call at t=0 stores 600_000. A repeat
    // at 599_999 is a duplicate; one at exactly 600_000 is accepted.
    boolean duplicate = previousExpiry != null && previousExpiry > now;
    // Every 5000 calls by default, the caller that crosses the threshold does the sweep inline.
    if (opsSinceSweep.incrementAndGet() >= sweepEveryOps) {
      sweep();
    }
    return duplicate;
  }

  /** Opportunistically drops entries whose window has expired. Racy under concurrent writers; that is acceptable. */
  void sweep() {
    // Reset before scanning so calls made during the sweep count toward the next one.
    opsSinceSweep.set(0);
    long now = clock.getAsLong();
    // Uses <= now, matching the > now duplicate test, so only entries that no longer count as
    // duplicates are removed.
    expiryById.values().removeIf(expiry -> expiry <= now);
  }

  int size() {
    return expiryById.size();
  }
}
