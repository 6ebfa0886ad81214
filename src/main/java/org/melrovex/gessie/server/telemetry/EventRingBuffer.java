/*
 * Bounded FIFO of serialized events that is shared between producers calling add and a flusher
 * calling drainBatch, with every access under one ReentrantLock. A running byte total is kept
 * beside the deque. When the deque is full, add evicts the oldest event instead of rejecting the
 * new one.
 */
package org.melrovex.gessie.server.telemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class EventRingBuffer {

  private final ReentrantLock lock = new ReentrantLock();
  private final Deque<SerializedEvent> events = new ArrayDeque<>();
  private final int maxEvents;
  /**
   * Sum of size() over queued events, adjusted on every insert, eviction and drain.
   */
  private long totalBytes;

  public EventRingBuffer() {
    this(GessieTelemetryConstants.BUFFER_MAX_EVENTS);
  }

  EventRingBuffer(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * With maxEvents 2 and two events queued, a third add drops the first, subtracts its bytes and
   * returns true.
   */
  public boolean add(SerializedEvent event) {
    lock.lock();
    try {
      boolean evicted = false;
      if (events.size() >= maxEvents) {
        var oldest = events.pollFirst();
        if (oldest != null) {
          totalBytes -= oldest.size();
          evicted = true;
        }
      }
      events.addLast(event);
      totalBytes += event.size();
      return evicted;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Takes events from the head until the next one would exceed maxBytes. The first event is always
   * taken, so a single oversized event cannot block the queue. With sizes 40, 50, 30 and maxBytes
   * 100, it takes 40 and 50 (90 bytes) and stops, since 90 + 30 > 100.
   */
  public List<SerializedEvent> drainBatch(long maxBytes) {
    lock.lock();
    try {
      var batch = new ArrayList<SerializedEvent>();
      long batchBytes = 0;
      SerializedEvent head;
      while ((head = events.peekFirst()) != null) {
        if (!batch.isEmpty() && batchBytes + head.size() > maxBytes) {
          break;
        }
        events.pollFirst();
        batch.add(head);
        batchBytes += head.size();
        totalBytes -= head.size();
      }
      return batch;
    } finally {
      lock.unlock();
    }
  }

  public long totalBytes() {
    lock.lock();
    try {
      return totalBytes;
    } finally {
      lock.unlock();
    }
  }

  public boolean isEmpty() {
    lock.lock();
    try {
      return events.isEmpty();
    } finally {
      lock.unlock();
    }
  }

  int size() {
    lock.lock();
    try {
      return events.size();
    } finally {
      lock.unlock();
    }
  }
}
